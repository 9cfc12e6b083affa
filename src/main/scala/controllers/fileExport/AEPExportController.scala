package controllers.fileExport

import java.util.Base64
import javax.inject.Inject
import dao.itf.AEPDao
import domain.modelExport.ModelExportInput
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import model.AEPModel
import model.bookmark.AepExcelBuilder
import play.api.Environment
import play.api.libs.json.{JsValue, Json}

/**
  * Controller for export models in file (.excel)
  */
class AEPExportController @Inject() ()(implicit logUtil: LogUtil, aepDaoExport: AEPDao, environment: Environment) extends Producer {

  /**
    * Exports the AEP data as an Excel file encoded in base64
    * @param message Received message
    * @param headers HashMap with headers
    * @param module Module
    * @param user User
    * @return Return the response for the message
    */
  def export (message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Failures come back as a JSON error code in the returned string rather than as an exception,
    // so the caller always gets a reply.
    message.validate[ModelExportInput].fold(
      error => { logUtil.error(s"Error validate message for export with file model : °$error")
        Json.obj("error" -> 400).toString},
      modelExportInput => {
        getAEP() match {
          case Some(aep) =>
            val aepExcelBuilder: AepExcelBuilder = new AepExcelBuilder()
            val result: Array[Byte] = aepExcelBuilder.buildDocument(aep, "aep_export.xls")(environment)
            // Base64 output is pure ASCII, so building the String with the platform default
            // charset keeps it unchanged.
            val encodedContent = new String(Base64.getEncoder.encode(result))
            Json.obj("file" -> Json.obj("filename" -> "aep_export.xlsx", "content" -> encodedContent)).toString
          case _ => logUtil.error(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
   * Option(...) turns a null DAO result into None, which export answers with a 404; an empty list
   * is still Some and produces a file.
   */
  def getAEP(): Option[Seq[AEPModel]] = Option(aepDaoExport.getAEP())

}
