// Stand-in for the maker's private data library: how the measures of a station are reduced to a day (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.despoliationMode

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// despoliationMode: a Sandre code (6 the day's average, 8 its lowest level, otherwise its highest).
case class DespoliationMode(startDate: DateTime, endDate: Option[DateTime], despoliationMode: Option[String], comment: Option[String])

object DespoliationMode {
  val parser: RowParser[DespoliationMode] = Macro.parser[DespoliationMode]("datedebut", "datefin", "mode", "commentaire")
}

@ImplementedBy(classOf[AnormStationDespoliationModeDao])
trait StationDespoliationModeDao {
  def getDespoliationModes(stationType: String, id: Int): Seq[DespoliationMode]
}

class AnormStationDespoliationModeDao @Inject()(database: Database) extends StationDespoliationModeDao {
  def getDespoliationModes(stationType: String, id: Int): Seq[DespoliationMode] = database.withConnection { implicit c =>
    SQL"""select datedebut, datefin, mode, commentaire from stations_modes_depouillement
          where typestation = $stationType and codestation = $id order by datedebut""".as(DespoliationMode.parser.*)
  }
}
