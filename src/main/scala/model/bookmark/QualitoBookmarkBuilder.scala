/*
 * Fills the bookmarks of a qualitometer's model file. It follows the piezometer builder but takes
 * the water mass, hydrological entity and networks from the qualitometer tables. Pictures,
 * identity, the linked piezometer and contributors come from the shared StationBookmarkBuilder
 * steps, and no network history is written.
 */
package model.bookmark

import javax.inject.Inject

import dao.itf._
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rpc.file.FileRPC
import fr.aquasys.utils.StationTypeUtil

class QualitoBookmarkBuilder @Inject()(implicit cityDao: CityDao, FileRPC: FileRPC, sandreCodeDao: SandreCodeDao,
                                       contactDao: ContactDao, watershedDao: WatershedDao,
                                       linkedStationDao: LinkedStationDao, altimetryDao: AltimetryDao,
                                       contributorLinkDao: ContributorLinkDao, localisationDao: LocalisationDao,
                                       networkDao: NetworkDao, watermassDao: WatermassDao,
                                       qualitometerHydrologicalEntityDao: QualitometerHydrologicalEntityDao)
  extends StationBookmarkBuilder {

  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport): Unit = {
    addPictures(mapOfBookmarks, s)
    addStation(mapOfBookmarks, s, BookmarksEnum.CODE_QUALITO, BookmarksEnum.NOM_QUALITO)
    // For a qualitometer, the linked station looked up is the piezometry one, which is written
    // under CODE_PIEZO and NOM_PIEZO.
    addLinkedStation(mapOfBookmarks, s, StationTypeUtil.PIEZOMETRY, BookmarksEnum.CODE_PIEZO, BookmarksEnum.NOM_PIEZO)

    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Z, localisationDao.getQualitoZAxis(s.id))
    mapOfBookmarks.add(BookmarksEnum.NIVELLEMENT, altimetryDao.getQualitoAltitude(s.id))

    watermassDao.getByStationQualito(s.id).foreach { w =>
      mapOfBookmarks.add(BookmarksEnum.CODE_MASSE_EAU, w.code)
      mapOfBookmarks.add(BookmarksEnum.LIBELLE_MASSE_EAU, w.label)
      mapOfBookmarks.add(BookmarksEnum.CODE_MASSE_EAU_EU, w.euCode)
    }
    // Only the first hydrological entity is used. Its code goes under both C_CODE_HYDRO and
    // CODE_HYDRO, and its name under both ENTITE_HYDRO and RIVIERE.
    qualitometerHydrologicalEntityDao.find(s.id).headOption.foreach { e =>
      mapOfBookmarks.add(Seq(BookmarksEnum.C_CODE_HYDRO, BookmarksEnum.CODE_HYDRO), e.code)
      mapOfBookmarks.add(Seq(BookmarksEnum.ENTITE_HYDRO, BookmarksEnum.RIVIERE), e.name)
      mapOfBookmarks.add(BookmarksEnum.PK, e.pk)
    }

    // findNetworksByStation is given the link table, the network table and the station column
    // names. Each link is then resolved with find, and links whose network is missing are dropped.
    addNetworks(mapOfBookmarks, networkDao.findNetworksByStation(s.id, "lien_qualito_reseaux", "reseaux", "codequalitometre")
      .flatMap(l => networkDao.find(l.idNetwork)))
    // s.id is turned into an Int with toInt for the contributor lookup, which drops any fraction.
    addContributors(mapOfBookmarks, contributorLinkDao.getByStationQualito(s.id.toInt))
  }
}
