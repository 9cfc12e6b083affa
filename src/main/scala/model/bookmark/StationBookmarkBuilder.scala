package model.bookmark

import dao.itf.{CityDao, ContactDao, LinkedStationDao, WatershedDao}
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rpc.file.FileRPC
import model.{ContributorLink, Network}

import scala.util.Try

/**
 * What the piezometer and qualitometer bookmark builders share: the station's pictures, identity, town, contact,
 * watershed, linked stations, networks and contributors.
 */
abstract class StationBookmarkBuilder(implicit cityDao: CityDao, FileRPC: FileRPC, sandreCodeDao: SandreCodeDao,
                                      contactDao: ContactDao, watershedDao: WatershedDao,
                                      linkedStationDao: LinkedStationDao) {

  /**
   * Pictures as the hydrometric and pluviometric builders take them: "<code>_<type>_<active>" names, one picture
   * per TYPE_PHOTO code (the latest active one when several), under PHOTO_<code> and PHOTO_<NAME>.
   */
  protected def addPictures(m: MapOfBookmarks, s: StationModelExport): Unit = {
    val pictures = FileRPC.getStationPictures(s.code).map { pic =>
      val splitted = pic.name.replace(s"${s.code.toLowerCase}_", "").split("_", 1000)
      (pic, splitted(0), splitted.lift(1).getOrElse(""))
    }
    if (pictures.nonEmpty) sandreCodeDao.getSandreList("TYPE_PHOTO").foreach { picType =>
      val withType = pictures.filter { case (_, t, _) => t.toUpperCase == picType.name.toUpperCase || Try(t.toInt).toOption.contains(picType.code) }
      if (withType.nonEmpty) {
        val actives = withType.filter(_._3 == "1")
        val pic = (if (actives.nonEmpty) actives else withType).maxBy(_._1.updateDate)
        m.addMulti(Seq("PHOTO_" + picType.code, "PHOTO_" + picType.name.toUpperCase), pic._1.url)
      }
    }
  }

  // Code, name, coordinates, town and department of the station, its contact and its watershed.
  protected def addStation(m: MapOfBookmarks, s: StationModelExport, codeKey: BookmarksEnum.Value, nameKey: BookmarksEnum.Value): Unit = {
    m.add(Seq(BookmarksEnum.CODE_BSS, BookmarksEnum.CODE_STATION, codeKey), s.code)
    m.add(Seq(BookmarksEnum.NOM_STATION, nameKey), s.name)
    m.add(BookmarksEnum.C_COMMUNE, s.townCode)
    m.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    m.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)
    s.townCode.foreach { townCode =>
      m.add(BookmarksEnum.DEPARTEMENT, townCode.take(2))
      m.add(BookmarksEnum.COMMUNE, cityDao.getCityName(Some(townCode)))
    }
    s.contact.flatMap(contactDao.get).foreach { c =>
      m.add(BookmarksEnum.C_CONTACT, c.id)
      m.add(BookmarksEnum.NOM_CONTACT, c.name)
      m.add(BookmarksEnum.ADRESSE_CONTACT, c.address)
      m.add(BookmarksEnum.CP_CONTACT, c.postalBox)
      m.add(BookmarksEnum.CODE_INSEE_CONTACT, c.cityCode)
      m.add(BookmarksEnum.VILLE_CONTACT, cityDao.getCityName(c.cityCode))
      m.add(BookmarksEnum.TEL_CONTACT, c.phoneTel)
      m.add(BookmarksEnum.PORTABLE_CONTACT, c.mobile)
      m.add(BookmarksEnum.FAX_CONTACT, c.fax)
      m.add(BookmarksEnum.EMAIL_CONTACT, c.email)
    }
    s.watershed.flatMap(w => watershedDao.get(w.toDouble)).foreach { w =>
      m.add(BookmarksEnum.C_BASSIN_VERSANT, w.id)
      m.add(BookmarksEnum.L_BASSIN_VERSANT, w.name)
    }
  }

  // The code and name of the first station of that type linked to this one.
  protected def addLinkedStation(m: MapOfBookmarks, s: StationModelExport, stationType: String,
                                 codeKey: BookmarksEnum.Value, nameKey: BookmarksEnum.Value): Unit =
    linkedStationDao.getLinkedStations(s.code).find(_.stationType == stationType).foreach { l =>
      m.add(codeKey, l.code)
      m.add(nameKey, l.name)
    }

  // The first network under the singular keys, all of them (one a line) under the plural ones.
  protected def addNetworks(m: MapOfBookmarks, networks: Seq[Network]): Unit = {
    networks.headOption.foreach { n =>
      m.add(BookmarksEnum.C_RESEAU, n.id.toLong)
      m.add(Seq(BookmarksEnum.RESEAU, BookmarksEnum.L_RESEAU), n.name)
      m.add(BookmarksEnum.M_RESEAU, n.mnemonic)
    }
    networks.foreach { n =>
      m.concat(BookmarksEnum.C_RESEAUX, n.id.toLong)
      m.concat(BookmarksEnum.L_RESEAUX, n.name)
      m.concat(BookmarksEnum.LISTE_RESEAUX, n.name)
      m.concat(BookmarksEnum.M_RESEAUX, n.mnemonic)
    }
  }

  /**
   * Each contributor under the keys suffixed with its role (INTER_NOM_1, SIRET_1, C_1, DEB_1...), the latest
   * of a role last; the owner (1), operator (2), manager (3) and project owner (4) also under their own keys.
   */
  protected def addContributors(m: MapOfBookmarks, links: Seq[ContributorLink]): Unit = links.foreach { l =>
    val role = l.contributorType.map(_.toString).getOrElse("")
    m.add("C_" + role, l.idContributor)
    m.addDate("DEB_" + role, l.startDate)
    m.addDate("FIN_" + role, l.endDate)
    m.add("SIRET_" + role, l.siret)
    m.add("INTER_NOM_" + role, l.name)
    m.add("INTER_ADD_" + role, l.address)
    m.add("INTER_CP_" + role, l.postalCode)
    m.add("INTER_INSEE_" + role, l.cityCode)
    val city = cityDao.getCityName(l.cityCode)
    m.add("INTER_VILLE_" + role, city)
    m.add("INTER_COMMUNE_" + role, city)
    m.add("INTER_TEL_" + role, l.phone)
    m.add("INTER_TEL2_" + role, l.phone2)
    m.add("INTER_MOB_" + role, l.mobile)
    m.add("INTER_FAX_" + role, l.fax)
    m.add("INTER_EMAIL_" + role, l.email)
    l.contributorType match {
      case Some(1) => m.add(BookmarksEnum.PROPRIETAIRE_NOM, l.name); m.add(BookmarksEnum.PROPRIETAIRE_SIRET, l.siret)
      case Some(2) => m.add(Seq(BookmarksEnum.EXPLOITANT, BookmarksEnum.EXPLOITANT_NOM), l.name); m.add(BookmarksEnum.EXPLOITANT_SIRET, l.siret)
      case Some(3) => m.add(BookmarksEnum.C_GESTIONNAIRE, l.idContributor); m.add(BookmarksEnum.GESTIONNAIRE, l.name)
      case Some(4) => m.add(BookmarksEnum.MAITRE_OUVRAGE_NOM, l.name); m.add(BookmarksEnum.MAITRE_OUVRAGE_SIRET, l.siret)
      case _ =>
    }
  }
}
