/*
 * Fills the bookmarks of a piezometer's model file, on top of the shared steps of
 * StationBookmarkBuilder. getMarkers writes everything into the MapOfBookmarks it is given and
 * returns nothing. The implicit constructor parameters also supply the base class's own implicit
 * parameters.
 */
package model.bookmark

import javax.inject.Inject

import dao.itf._
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rpc.file.FileRPC
import fr.aquasys.utils.StationTypeUtil

class PiezoBookmarkBuilder @Inject()(implicit cityDao: CityDao, FileRPC: FileRPC, sandreCodeDao: SandreCodeDao,
                                     contactDao: ContactDao, watershedDao: WatershedDao, linkedStationDao: LinkedStationDao,
                                     altimetryDao: AltimetryDao, aquifereDao: AquifereDao,
                                     contributorLinkDao: ContributorLinkDao, localisationDao: LocalisationDao,
                                     measurementModeDao: MeasurementModeDao, networkDao: NetworkDao,
                                     piezometerGeoInfoDao: PiezometerGeoInfoDao,
                                     piezometerNetworkLinkDao: PiezometerNetworkLinkDao, watermassDao: WatermassDao,
                                     bookmarksExportSpecificDao: BookmarksExportSpecificDao) extends StationBookmarkBuilder {

  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport): Unit = {
    addPictures(mapOfBookmarks, s)
    addStation(mapOfBookmarks, s, BookmarksEnum.CODE_PIEZO, BookmarksEnum.NOM_PIEZO)
    // For a piezometer, the linked station looked up is the quality one, which is written under
    // CODE_QUALITO and NOM_QUALITO.
    addLinkedStation(mapOfBookmarks, s, StationTypeUtil.QUALITY, BookmarksEnum.CODE_QUALITO, BookmarksEnum.NOM_QUALITO)

    // s.id is a Double. These DAOs take it as it is, while measurementModeDao,
    // piezometerNetworkLinkDao and contributorLinkDao below get s.id.toInt, which drops any
    // fraction.
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Z, localisationDao.getPiezoZAxis(s.id))
    mapOfBookmarks.add(BookmarksEnum.NIVELLEMENT, altimetryDao.getPiezoAltitude(s.id))

    // Each block runs once per result found and writes the same keys each time; with no result,
    // its keys are not written.
    aquifereDao.getByStation(s.id).foreach { a =>
      mapOfBookmarks.add(BookmarksEnum.C_AQUIFERE, a.id)
      mapOfBookmarks.add(BookmarksEnum.AQUIFERE, a.name)
    }
    watermassDao.getByStationPiezo(s.id).foreach { w =>
      mapOfBookmarks.add(BookmarksEnum.CODE_MASSE_EAU, w.code)
      mapOfBookmarks.add(BookmarksEnum.LIBELLE_MASSE_EAU, w.label)
      mapOfBookmarks.add(BookmarksEnum.CODE_MASSE_EAU_EU, w.euCode)
    }
    piezometerGeoInfoDao.get(s.id).foreach { g =>
      mapOfBookmarks.add(BookmarksEnum.CARTE_IGN, g.ignMap)
      mapOfBookmarks.add(BookmarksEnum.CARTE_GEOLOGIQUE, g.geoMap)
      mapOfBookmarks.add(BookmarksEnum.PARCELLE, g.parcel)
      mapOfBookmarks.add(BookmarksEnum.SECTION, g.section)
    }
    // The layers, one a line, in their order
    piezometerGeoInfoDao.getLithology(s.id).foreach(l => mapOfBookmarks.concat(BookmarksEnum.LITHOLOGIE, bookmarksExportSpecificDao.getMatKeyName(l.id)))

    // The current (latest) measurement mode
    measurementModeDao.getByStation(s.id.toInt).lastOption.foreach { mode =>
      // labels fetches the Sandre list of the given field and keeps the name of the entry whose
      // code equals the given one. It gives None when there is no code or no match, and it fetches
      // the list again on each call.
      val labels = (field: String, code: Option[Int]) => code.flatMap(c => sandreCodeDao.getSandreList(field).find(_.code == c).map(_.name))
      // toInt turns the method into the Option[Int] that labels takes, so it can be compared with
      // the Sandre codes.
      val method = mode.method.map(_.toInt)
      mapOfBookmarks.add(BookmarksEnum.C_METHODE, method)
      mapOfBookmarks.add(BookmarksEnum.METHODE, labels("PIEZOMETRES.METHODE", method))
      mapOfBookmarks.add(BookmarksEnum.C_PERIODICITE, mode.periodicity)
      mapOfBookmarks.add(BookmarksEnum.PERIODICITE, labels("PIEZOMETRES.PERIODICITE", mode.periodicity))
      mapOfBookmarks.addDate(BookmarksEnum.DEB_MESURE, mode.startDate)
      mapOfBookmarks.addDate(BookmarksEnum.FIN_MESURE, mode.endDate)
      mapOfBookmarks.add(BookmarksEnum.COM_MESURE, mode.comment)
    }

    // Links whose network is not found are dropped. Each kept link is paired with its network so
    // that the history can show the link's own period.
    val networkLinks = piezometerNetworkLinkDao.getByStation(s.id.toInt).flatMap(l => networkDao.find(l.idNetwork).map(l -> _))
    addNetworks(mapOfBookmarks, networkLinks.map(_._2))
    networkLinks.foreach { case (l, n) =>
      // Missing dates become empty text. With only a start date the period reads "dd/MM/yyyy - ",
      // and with neither it reads " - ". A network without a name shows its id as a whole number,
      // so id 12.0 gives "12 ( - )".
      val period = Seq(l.startDate, l.endDate).map(_.map(_.toString("dd/MM/yyyy")).getOrElse("")).mkString(" - ")
      mapOfBookmarks.concat(BookmarksEnum.HISTO_RESEAUX, s"${n.name.getOrElse(n.id.toLong)} ($period)")
    }

    // Contributor keys are built from each link's role code by the shared addContributors.
    addContributors(mapOfBookmarks, contributorLinkDao.getByStationPiezo(s.id.toInt))
  }
}
