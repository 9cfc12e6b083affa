// Stand-in for the maker's private data library: the landmarks of the stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.landmark

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// The NGF altitude of a piezometer's last landmark and of the ground under it (its altimetric system).
case class ChartLandmark(id: Int, lastlandmark: Option[Double], groundRefAlti: Option[Double])

object ChartLandmark {
  val parser: RowParser[ChartLandmark] = Macro.parser[ChartLandmark]("codestation", "lastlandmark", "groundrefalti")
}

// A landmark (height above the ground) over its period; its altimetric system is the one of that nature and start date.
case class Landmark(startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double], comment: Option[String],
                    altimetrySystemNature: Option[Int], altimetrySystemDate: Option[DateTime])

object Landmark {
  val parser: RowParser[Landmark] = Macro.parser[Landmark]("datedebut", "datefin", "hauteur", "commentaire",
    "naturesystalti", "datesystalti")
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark]
  def getLandmarks(stationType: String, id: Int): Seq[Landmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {

  // The landmark of latest start of each piezometer; its altimetric system is the one of its nature and date.
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark] =
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""select distinct on (r.codestation) r.codestation, s.altitude + r.hauteur as lastlandmark, s.altitude as groundrefalti
            from stations_reperes r left join stations_systemes_altimetriques s on s.typestation = r.typestation
              and s.codestation = r.codestation and s.nature = r.naturesystalti and s.datedebut = r.datesystalti
            where r.typestation = 'piezometry' and r.codestation in ($ids)
            order by r.codestation, r.datedebut desc""".as(ChartLandmark.parser.*)
    }

  def getLandmarks(stationType: String, id: Int): Seq[Landmark] = database.withConnection { implicit c =>
    SQL"""select datedebut, datefin, hauteur, commentaire, naturesystalti, datesystalti from stations_reperes
          where typestation = $stationType and codestation = $id order by datedebut""".as(Landmark.parser.*)
  }
}
