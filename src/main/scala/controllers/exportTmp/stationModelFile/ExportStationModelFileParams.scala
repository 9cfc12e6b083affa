/*
 * Parses the JSON body of a station model file export into a list of station entries, an optional
 * date range and a model name.
 */
package controllers.exportTmp.stationModelFile

import fr.aquasys.daeau.station.model.StationLight
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

case class ExportStationModelFileParams(station: StationLight, exportType: Option[String], filename: Option[String])
object ExportStationModelFileParams {
  /**
   * Macro-derived from the field names, so absent or null exportType and filename become None.
   */
  implicit val reads: Reads[ExportStationModelFileParams] = Json.reads[ExportStationModelFileParams]

  /**
   * Missing exportData or model fails the read, while absent dates stay None; the tuple order is
   * exportData, startDate, endDate, model.
   */
  val defaultReads: Reads[(Seq[ExportStationModelFileParams], Option[DateTime], Option[DateTime], String)] = (
    (__ \ "exportData").read[Seq[ExportStationModelFileParams]] and
      (__ \ "startDate").readNullable[DateTime] and
      (__ \ "endDate").readNullable[DateTime] and
      (__ \ "model").read[String]
    ).tupled
}
