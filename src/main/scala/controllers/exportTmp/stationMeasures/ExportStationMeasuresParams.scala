/*
 * Parameters for exporting a station's measures, read from JSON by a macro-derived reader.
 */
package controllers.exportTmp.stationMeasures

import fr.aquasys.daeau.station.model.StationLight
import play.api.libs.json.Json

case class ExportStationMeasuresParams(station: StationLight, exportType: Option[String], filename: Option[String])

object ExportStationMeasuresParams {
  /**
   * A missing or null exportType or filename reads as None.
   */
  implicit val reads = Json.reads[ExportStationMeasuresParams]
}
