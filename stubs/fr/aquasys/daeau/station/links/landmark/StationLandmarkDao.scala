// Stand-in for the maker's private data library: the landmarks of the stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.landmark

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// A landmark (height above the ground) over its period; its altimetric system is the one of that nature and start date.
case class Landmark(startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double], comment: Option[String],
                    altimetrySystemNature: Option[Int], altimetrySystemDate: Option[DateTime])

object Landmark {
  val parser: RowParser[Landmark] = Macro.parser[Landmark]("datedebut", "datefin", "hauteur", "commentaire",
    "naturesystalti", "datesystalti")
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getLandmarks(stationType: String, id: Int): Seq[Landmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {

  def getLandmarks(stationType: String, id: Int): Seq[Landmark] = database.withConnection { implicit c =>
    SQL"""select datedebut, datefin, hauteur, commentaire, naturesystalti, datesystalti from stations_reperes
          where typestation = $stationType and codestation = $id order by datedebut""".as(Landmark.parser.*)
  }
}
