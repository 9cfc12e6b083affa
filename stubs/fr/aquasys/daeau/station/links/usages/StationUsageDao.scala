// Stand-in for the maker's private data library: the uses of a station's water over time (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.usages

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class Usage(usageCode: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

object Usage {
  val parser: RowParser[Usage] = Macro.parser[Usage]("codeusage", "datedebut", "datefin")
}

@ImplementedBy(classOf[AnormStationUsageDao])
trait StationUsageDao {
  def getUsages(stationType: String, id: Int): Seq[Usage]
}

class AnormStationUsageDao @Inject()(database: Database) extends StationUsageDao {
  def getUsages(stationType: String, id: Int): Seq[Usage] = database.withConnection { implicit c =>
    SQL"""select codeusage, datedebut, datefin from stations_usages where typestation = $stationType
          and codestation = $id order by datedebut""".as(Usage.parser.*)
  }
}
