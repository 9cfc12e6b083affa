// Stand-in for the maker's private data library: the functions of a station over time (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.functions

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

case class StationFunction(functionCode: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

object StationFunction {
  val parser: RowParser[StationFunction] = Macro.parser[StationFunction]("codefonction", "datedebut", "datefin")
}

@ImplementedBy(classOf[AnormStationFunctionDao])
trait StationFunctionDao {
  def getFunctions(stationType: String, id: Int): Seq[StationFunction]
}

class AnormStationFunctionDao @Inject()(database: Database) extends StationFunctionDao {
  def getFunctions(stationType: String, id: Int): Seq[StationFunction] = database.withConnection { implicit c =>
    SQL"""select codefonction, datedebut, datefin from stations_fonctions where typestation = $stationType
          and codestation = $id order by datedebut""".as(StationFunction.parser.*)
  }
}
