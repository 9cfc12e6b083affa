/*
 * Turns JSON request messages into exported files of agricultural data, returned as JSON strings.
 * Each handler first validates the message, using either an implicit Reads or one of the tuple
 * Reads declared at the top of the class. If validation fails, it logs the error and returns
 * {"error":400} as text. Otherwise it fetches rows from AgriDao, usually puts a header row on top,
 * and passes the rows and the file type to XLSorCSVExportController.exportFile. The resulting
 * bytes are Base64-encoded inside a "file" object with filename, extension and content. The
 * handlers share no mutable state, only the injected collaborators, so they can be called in any
 * order.
 */
package controllers

import java.util.Base64
import javax.inject.Inject

import controllers.fileExport.XLSorCSVExportController
import dao.itf.AgriDao
import domain.agence.ExportAgencySurvey
import domain.agri._
import domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, JsValue, Json, Reads}

/**
 * The implicit keyword opens the whole parameter list, so all four injected collaborators, not
 * only database, are implicit values inside the class.
 */
class ExportAgriController @Inject()(
  implicit database: Database,
  logUtil: LogUtil,
  xLSorCSVExportController: XLSorCSVExportController,
  agriDao: AgriDao) {

  /**
   * Reads a message shaped as {"id": Long, "params": {...}} into a pair; params is decoded with
   * ExportContactsSurveyParams.format, and a missing or mistyped field makes the whole validation
   * fail.
   */
  val surveyAndIds: Reads[(Long, ExportContactsSurveyParams)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "params").read[ExportContactsSurveyParams](ExportContactsSurveyParams.format)
    ).tupled

  /**
   * Pairs the exploitation parameters with the top-level "typeFile" string; the type travels
   * outside params, unlike the contacts export, where it sits inside params.
   */
  val exploitationsdAndType: Reads[(ExportConsoExploitationParams, String)] = (
    (JsPath \ "params").read[ExportConsoExploitationParams](ExportConsoExploitationParams.format) and
      (JsPath \ "typeFile").read[String]
    ).tupled

  /**
   * Reads {"id": Long, "typeFile": String}; six handlers below reuse it, and in exportPARFull the
   * id is read as a PAR id instead of a survey id.
   */
  val idAndType: Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "typeFile").read[String]
    ).tupled

  /**
   * Reads two integer years and a file type into a triple in that order, so read._1 is startYear
   * and read._2 is endYear.
   */
  val yearsAndType: Reads[(Int, Int, String)] =
    ((JsPath \ "startYear").read[Int] and
    (JsPath \ "endYear").read[Int] and
    (JsPath \ "typeFile").read[String]
      ).tupled

  /**
   * Validates with the implicit Reads for ServicesParameter, which must be in scope through the
   * domain.agri import; exportType both picks the file format and becomes the file extension.
   */
  def getExploitationsServices(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // fold takes the failure branch first; a failure is answered with a JSON error string instead
    // of an exception, so callers must inspect the returned text.
    message.validate[ServicesParameter].fold(
      error => {logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString()
      },
      params => {
        val servicesData = agriDao.getExploitationsServices(params)

        // Only the exact string "csv" skips the header row; any other exportType, such as "xlsx",
        // gets ExportServiceData headers as its first row.
        val data = if(params.exportType == "csv"){
          xLSorCSVExportController.exportFile(params.exportType, servicesData)
        } else{
          // Wraps each header name in ExportedData(Some(name)) so the header row has the same cell
          // type as the data rows.
          val header: Seq[ExportedData] = ExportServiceData.getHeaders.map(header => ExportedData(Some(header))) // Add header
          val dataWithHeader: Seq[Seq[ExportedData]] = header +: servicesData
          xLSorCSVExportController.exportFile(params.exportType, dataWithHeader)
        }

        // The file name is "FACTEST_" plus calculationDate rendered with the pattern
        // YYYYMMddHHmmss, then a dot and exportType; the Base64 output is ASCII, so turning it
        // into a String keeps it intact.
        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"FACTEST_${params.calculationDate.toString("YYYYMMddHHmmss")}.${params.exportType}",
            "extension"-> params.exportType,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Unlike the other handlers, the file type is read from inside params (params.typeFile) rather
   * than from a top-level field.
   */
  def exportContactsSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, ExportContactsSurveyParams)](surveyAndIds).fold(
      error => {logUtil.error(s"Error validate id survey or params : $error"); Json.obj("error" -> 400).toString()},
      read => {
        val idSurvey = read._1
        val params = read._2

        // The calling user is passed to the DAO along with the survey id and the selected
        // exploitation ids, so the rows may depend on who asks.
        val contactsSurveyData = agriDao.getContactsSurvey(idSurvey, params.idsExploitations, user)

        val header: Seq[ExportedData] = ExportContactsSurveyData.getHeaders.map(header => ExportedData(Some(header))) // Add header
        // +: prepends, so the header row always comes first, even when the DAO returns no rows; an
        // empty result still gives a file with one header line.
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: contactsSurveyData

        val data = xLSorCSVExportController.exportFile(params.typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_Contacts_.${params.typeFile}",
            "extension"-> params.typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Exports consumption rows for the chosen exploitations over a date range; both the range and
   * the ids come from params.
   */
  def exportConsosExploitations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(ExportConsoExploitationParams, String)](exploitationsdAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      read => {
        val params = read._1
        val typeFile = read._2

        // startDate and endDate are passed to the DAO exactly as received, without any check in
        // this method.
        val consosExploitationsData = agriDao.getExploitationsConsos(params.idsExploitations, params.startDate, params.endDate)

        val header: Seq[ExportedData] = ExportConsumptionExploitation.getHeaders().map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: consosExploitationsData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_Exploitations_Consos_.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Exports consumption data for one survey, identified by the id in the message.
   */
  def exportConsosSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idSurvey = params._1
        val typeFile = params._2

        val consosSurveyData = agriDao.getExportSurveyConso(idSurvey)

        val header: Seq[ExportedData] = ExportSurveyConsoData.getHeaders().map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: consosSurveyData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_Survey_Conso_.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Same flow as exportConsosSurvey, but it calls getExportSurveyConsosAll and uses
   * ExportConsumptionSurvey headers, so the two exports have different columns.
   */
  def exportConsosAllSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idSurvey = params._1
        val typeFile = params._2

        val allConsosSurveyData = agriDao.getExportSurveyConsosAll(idSurvey)

        val header: Seq[ExportedData] = ExportConsumptionSurvey.getHeaders().map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: allConsosSurveyData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_Survey_Conso_All_.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Builds the agency export for one survey.
   */
  def getExportAgencySurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idSurvey = params._1
        val typeFile = params._2

        val agencySurveyData = agriDao.getExportAgencySurvey(idSurvey)

        val header: Seq[ExportedData] = ExportAgencySurvey.getHeaders.map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: agencySurveyData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        // The file name is fixed and does not include the survey id, so exports of different
        // surveys get the same name.
        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Suivi - Export Agence de l'Eau (redevances).$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Exports the real-usage summary rows for one survey, with ExportSurveyUsagesReal headers.
   */
  def getExportSurveyUsagesReal(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idSurvey = params._1
        val typeFile = params._2

        val usagesSurveyData = agriDao.getExportSurveyUsagesReal(idSurvey)

        val header: Seq[ExportedData] = ExportSurveyUsagesReal.getHeaders.map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: usagesSurveyData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Suivi - Export usages réels bilan.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Exports the survey's points that have no usages, with ExportSurveyNoUses headers.
   */
  def getExportSurveyNoUses(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id survey or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idSurvey = params._1
        val typeFile = params._2

        val usagesSurveyData = agriDao.getExportSurveyNoUses(idSurvey)

        val header: Seq[ExportedData] = ExportSurveyNoUses.getHeaders.map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: usagesSurveyData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Suivi - Export Bilan Points Sans Usages.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }
  /**
   * The id read by idAndType is treated here as a PAR identifier; the error message names PAR for
   * that reason.
   */
  def exportPARFull(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Long, String)](idAndType).fold(
      error => {logUtil.error(s"Error validate id PAR or type: $error"); Json.obj("error" -> 400).toString()},
      params => {
        val idPAR = params._1
        val typeFile = params._2

        val parFullData = agriDao.getExportPARFull(idPAR)

        val header: Seq[ExportedData] = ExportPARFullData.getHeaders.map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: parFullData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_PAR_Complet_.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }

  /**
   * Exports historical volumes over a year range instead of for one survey or exploitation list.
   */
  def getExportVolumesHisto(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Int, Int, String)](yearsAndType).fold(
      error => {logUtil.error(s"Error validate : $error"); Json.obj("error" -> 400).toString()},
      read => {

        val startYear = read._1
        val endYear = read._2
        val typeFile = read._3

        val histoData = agriDao.getExportVolumesHisto(startYear, endYear)

        // This is the only header that takes arguments: it is built from the same startYear and
        // endYear that were sent to the DAO.
        val header: Seq[ExportedData] = ExportVolumesHistoFormatted.getHeaders(startYear, endYear).map(header => ExportedData(Some(header))) // Add header
        val dataWithHeader: Seq[Seq[ExportedData]] = header +: histoData

        val data = xLSorCSVExportController.exportFile(typeFile, dataWithHeader)

        // Both years go into the name; for example, startYear 1, endYear 3 and typeFile "csv" give
        // "Export_Volumes_Histo_1_3.csv".
        Json.obj(
          "file"-> Json.obj(
            "filename"-> s"Export_Volumes_Histo_${startYear}_$endYear.$typeFile",
            "extension"-> typeFile,
            "content"-> new String(Base64.getEncoder.encode(data))
          )
        ).toString()
      }
    )
  }
}
