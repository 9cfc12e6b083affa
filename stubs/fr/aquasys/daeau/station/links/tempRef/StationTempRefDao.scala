// Stand-in for the maker's private data library: the time references of a station's measures (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.tempRef

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// tempRef 1 is UTC, 3 UTC+2, 4 UTC+1, over the period and, when typeId is set, for that measure type only.
case class StationTempRef(startDate: Option[DateTime], endDate: Option[DateTime], tempRef: Option[Int], typeId: Option[Int])

object StationTempRef {
  val parser: RowParser[StationTempRef] = Macro.parser[StationTempRef]("datedebut", "datefin", "reftemporelle", "typeid")
}

@ImplementedBy(classOf[AnormStationTempRefDao])
trait StationTempRefDao {
  def getTempRefs(stationType: String, id: Double): Seq[StationTempRef]
}

class AnormStationTempRefDao @Inject()(database: Database) extends StationTempRefDao {

  def getTempRefs(stationType: String, id: Double): Seq[StationTempRef] = database.withConnection { implicit c =>
    SQL"""select datedebut, datefin, reftemporelle, typeid from stations_references_temporelles
          where typestation = $stationType and codestation = ${id.toInt} order by datedebut""".as(StationTempRef.parser.*)
  }
}
