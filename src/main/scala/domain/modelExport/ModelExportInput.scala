package domain.modelExport

import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * A station (its id, as text or number, and its type) and the model file to fill for it; resultFileName names
 * the result file (without extension).
 */
case class ModelExportInput(stationId: String, stationType: String, filenameModelExport: String,
                            resultFileName: Option[String])

object ModelExportInput {
  implicit val reads: Reads[ModelExportInput] = (
    (__ \ "stationId").read[String].orElse((__ \ "stationId").read[BigDecimal].map(_.bigDecimal.toPlainString)) and
      (__ \ "stationType").read[String] and
      (__ \ "filenameModelExport").read[String] and
      (__ \ "resultFileName").readNullable[String]
    )(ModelExportInput.apply _)

  def toModelExportInput(params: ExportStationModelFileParams, model: String): ModelExportInput =
    ModelExportInput(params.station.id.toString, params.station.stationType, model, params.filename)
}
