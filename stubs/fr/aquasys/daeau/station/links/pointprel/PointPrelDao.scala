// Stand-in for the maker's private data library: the sampling points (sensors) of a station (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.pointprel

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

// typePoint 1 is the main point, 2 a secondary one; typeId is the measure type the point gives.
case class PointPrel(point: Int, code: String, typePoint: Int, typeId: Int)

object PointPrel {
  val parser: RowParser[PointPrel] = Macro.parser[PointPrel]("codepoint", "code", "typepoint", "typeid")
}

@ImplementedBy(classOf[AnormPointPrelDao])
trait PointPrelDao {
  def getPoints(stationType: String, id: Int): Seq[PointPrel]
}

class AnormPointPrelDao @Inject()(database: Database) extends PointPrelDao {

  def getPoints(stationType: String, id: Int): Seq[PointPrel] = database.withConnection { implicit c =>
    SQL"""select codepoint, code, typepoint, typeid from stations_points_prelevement
          where typestation = $stationType and codestation = $id order by codepoint""".as(PointPrel.parser.*)
  }
}
