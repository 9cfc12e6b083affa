/*
 * Fills a bookmark map in place with values for one exported station. For each photo type in the
 * Sandre list named TYPE_PHOTO, it picks one of the station's pictures from FileRPC and stores its
 * URL. It then adds the station's code, town code, name and coordinates. When a town code is
 * present, it also adds the department and, if cityDao finds one, the town name.
 */
package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rpc.file.FileRPC

class PluvioBookmarkBuilder @Inject()(implicit cityDao : CityDao, FileRPC : FileRPC,
                                      sandreCodeDao : SandreCodeDao){

  def getMarkers(mapOfBookmarks : MapOfBookmarks, s : StationModelExport): Unit = {
    // Photos
    val pictures = FileRPC.getStationPictures(s.code)
    if(pictures.nonEmpty){
      val picturesFormated = pictures.map(pic => {
        // The name has the lowercase station code plus "_" removed, then is split on "_". Part 1
        // is the photo type and part 2 the active flag. A name with fewer than two parts has an
        // empty flag.
        val splitted = pic.name.replace(s.code.toLowerCase + "_", "").split("_", 1000)
        (pic, splitted(0), splitted.lift(1).getOrElse(""))
      })
      for(picType <- sandreCodeDao.getSandreList("TYPE_PHOTO")){
        // A picture matches when its type part equals the type name ignoring case, or parses as an
        // integer equal to the type code; for example, part "2" matches code 2.
        val picturesWithType = picturesFormated.filter(t => t._2.toUpperCase == picType.name.toUpperCase || scala.util.Try(t._2.toInt).toOption.contains(picType.code))
        if(picturesWithType.nonEmpty){
          val picture = {
            if(picturesWithType.length == 1) picturesWithType.head
            else {
              // With several matches, the most recently updated picture flagged "1" wins; if none
              // is flagged, the most recently updated of all matches wins.
              val actives = picturesWithType.filter(_._3 == "1")
              if(actives.nonEmpty)
                actives.maxBy(_._1.updateDate)
              else
                picturesWithType.maxBy(_._1.updateDate)
            }
          }

          // The URL goes under two keys, PHOTO_ plus the code and PHOTO_ plus the upper-cased
          // name, so a template may use either.
          mapOfBookmarks.addMulti(Seq("PHOTO_" + picType.code, "PHOTO_" + picType.name.toUpperCase), picture._1.url)
        }
      }
    }

    mapOfBookmarks.add(BookmarksEnum.CODE_BSS, s.code)
    mapOfBookmarks.add(BookmarksEnum.CODE_STATION, s.code)
    mapOfBookmarks.add(BookmarksEnum.C_COMMUNE, s.townCode)
    mapOfBookmarks.add(BookmarksEnum.NOM_PLUVIO, s.name)
    mapOfBookmarks.add(BookmarksEnum.NOM_STATION, s.name)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)

    if(s.townCode.isDefined){
      // The department is the first two characters of the town code, so 33063 gives 33; town codes
      // need at least two characters.
      val dep = s.townCode.get.substring(0,2)
      mapOfBookmarks.add(BookmarksEnum.DEPARTEMENT, dep)

      // If no town name is found, COMMUNE is not added.
      cityDao.getCityName(s.townCode) match {
        case Some(c) =>
          mapOfBookmarks.add(BookmarksEnum.COMMUNE, c)
        case None =>
      }
    }
  }
}
