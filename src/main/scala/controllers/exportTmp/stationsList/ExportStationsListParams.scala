package controllers.exportTmp.stationsList

import controllers.exportTmp.stationMeasures.ExportStationMeasuresParams
import play.api.libs.json.{Json, Reads}

/**
 * @param exportData the stations to describe, as in the station measures export
 * @param exportType csv (by default) or xlsx
 */
case class ExportStationsListParams(exportData: Seq[ExportStationMeasuresParams], exportType: Option[String])

object ExportStationsListParams {
  implicit val reads: Reads[ExportStationsListParams] = Json.reads[ExportStationsListParams]
}
