package controllers.exportTmp.stationModelFile

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Json

/**
  * The global export station model files parameters.
  *
  * @param exportData     the stations to export
  * @param model          a name of a model to export
  * @param startDate      the starting date of the data to export
  * @param endDate        the ending date of the data to export
  * @param exportDir      an export directory path
  * @param noZip          whether to skip zipping the files
  * @param selectionCode  the model selection code
  * @param parameters     the names of the parameters
  * @param threshold      the threshold
  * @param producers      the producers ids
  * @param campaign       a campaign id
  */
case class StationModelsGlobalParams(exportData: Seq[ExportStationModelFileParams],
                                      model: String,
                                      startDate: Option[DateTime],
                                      endDate: Option[DateTime],
                                      exportDir: Option[String],
                                      noZip: Option[Boolean] = None,
                                      selectionCode: Option[String],
                                      parameters: Option[Seq[String]],
                                      threshold : Option[Int],
                                      producers: Option[Seq[Int]],
                                      campaign: Option[Double])
{
}

object StationModelsGlobalParams
{
  /**
   * The macro reads every Option field as optional, so a missing or null key becomes None, while a
   * missing exportData or model fails the whole read. It compiles only with an implicit Reads for
   * DateTime in scope, which must come from the wildcard import.
   */
  implicit val reads = Json.reads[StationModelsGlobalParams]
}
