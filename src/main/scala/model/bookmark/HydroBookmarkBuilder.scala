package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rpc.file.FileRPC

import scala.util.Try

class HydroBookmarkBuilder @Inject()(implicit cityDao: CityDao, FileRPC: FileRPC,
                                     sandreCodeDao: SandreCodeDao) {

  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport): Unit = {

    // Get photos with type
    val pictures = FileRPC.getStationPictures(s.code)
    if(pictures.nonEmpty) {
      // Picture name without the station code prefix, split into (picture, type, active flag)
      val picturesFormated = pictures.map { pic =>
        // Removes every "<lowercase code>_" occurrence, then splits on "_". With code "ABC",
        // "abc_2_1" gives type "2" and flag "1". A name with no "_" left has an empty flag.
        val splitted = pic.name.replace(s"${s.code.toLowerCase}_", "").split("_", 1000)
        (pic, splitted(0), splitted.lift(1).getOrElse(""))
      }
      sandreCodeDao.getSandreList("TYPE_PHOTO").foreach { picType =>
        // A type matches either its name, ignoring case, or its numeric code.
        val picturesWithType = picturesFormated.filter { case (_, t, _) => t.toUpperCase == picType.name.toUpperCase || Try(t.toInt).toOption.contains(picType.code) }
        if(picturesWithType.nonEmpty) {
          // With several candidates, the most recently updated active one ("1") wins, falling back
          // to the most recent overall.
          val pic = if(picturesWithType.length == 1 )
            picturesWithType.head
          else {
            val actives = picturesWithType.filter { case (_, _, active) => active == "1" }
            if(actives.nonEmpty)
              actives.maxBy(_._1.updateDate)
            else
              picturesWithType.maxBy(_._1.updateDate)
          }
          // Both the code key and the name key point to the same URL.
          mapOfBookmarks.addMulti(List("PHOTO_" + picType.code, "PHOTO_" + picType.name.toUpperCase), pic._1.url)
        }
      }
    }

    // The station code fills both the BSS and the station bookmarks.
    mapOfBookmarks.add(BookmarksEnum.CODE_BSS, s.code)
    mapOfBookmarks.add(BookmarksEnum.CODE_STATION, s.code)
    mapOfBookmarks.add(BookmarksEnum.C_COMMUNE, s.townCode)
    mapOfBookmarks.add(BookmarksEnum.NOM_HYDRO, s.name)
    mapOfBookmarks.add(BookmarksEnum.NOM_STATION, s.name)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)

    // Data from Town code
    if(s.townCode.isDefined) {
      // Get department
      val dep = s.townCode.get.substring(0, 2)
      mapOfBookmarks.add(BookmarksEnum.DEPARTEMENT, dep)
      // Get town
      cityDao.getCityName(s.townCode) match {
        case Some(c) => mapOfBookmarks.add(BookmarksEnum.COMMUNE, c)
        case None =>
      }
    }
  }

}
