package controllers.exportTmp.stationMeasures

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
  * @param group file names precision : year | month | day | hour
  * @param noZip Flag that, if it is true, indicates that files should not be zipped
  * @param selectionCode Stations selection code
  * @param parameters List of parameters to add to file name
  * @param threshold import if ratio (nb available m / nb expected m ) > threshold
  * @param producers list of producers
  */

case class StationMeasuresGlobalParams (
  exportData: Seq[ExportStationMeasuresParams],
  startDate: Option[DateTime],  // export From
  endDate: Option[DateTime],    // export To
  group: Option[String],
  status: Option[List[Int]],      // filtre on measure status
  qualifications: Option[List[Int]],      // filtre on measure qualification
  displayCote: Option[Int],

  dataTypes: Seq[DataTypeInput],

  //extra params
  withStatusQualificationCodes: Option[Boolean],
  exportDir: Option[String],      // option to export file on server

           // additional dto params (to set to default)
  noZip: Option[Boolean] = None,
  selectionCode: Option[String] = None,
  parameters: Option[Seq[String]] = None,
  threshold: Option[Int] = None,
  producers: Option[Seq[Int]] = None,
    campaign: Option[Double] = None
)

object StationMeasuresGlobalParams {

  /**
   * The macro needs implicit Reads for DateTime, ExportStationMeasuresParams and DataTypeInput in
   * scope. exportData and dataTypes are required, so JSON missing either fails with a JsError.
   * Option fields that are absent or null read as None, so the declared defaults are never
   * consulted.
   */
  implicit val reads: Reads[StationMeasuresGlobalParams] = Json.reads[StationMeasuresGlobalParams]

}
