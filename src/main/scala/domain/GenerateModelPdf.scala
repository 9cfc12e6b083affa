package domain

import play.api.libs.json.{Json, Reads}

/**
 * A PDF to write at outFile from the Jasper model fileNameJasper, filled with the JSON data pdfJsonString.
 */
case class GenerateModelPdf(pdfJsonString: String, outFile: String, fileNameJasper: String, jobExecutionId: Option[Long])

object GenerateModelPdf {
  implicit val reads: Reads[GenerateModelPdf] = Json.reads[GenerateModelPdf]
}
