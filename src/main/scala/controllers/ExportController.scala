/*
 * Answers RPC messages on the export topic. It finds the handler for the message's routing key in
 * handlers and sends the handler's string back through reply. Every handler takes the same four
 * arguments: the JSON body, the AMQP headers as a Scala map, and the "module" and "user" header
 * values. An unknown key gives a 404 JSON error and an exception thrown by a handler gives a 500
 * JSON error, so execute makes one reply call per message whatever the handler does.
 */
package controllers

import javax.inject.{Inject, Singleton}

import alnebex.controller.ExportALNEBEXController
import controllers.fileExport.{AEPExportController, ModelFileExportController}

import com.rabbitmq.client.AMQP
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.libs.json.{JsError, JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The RPC entry of the service: each RPC routing key has its handler, whose answer goes back to the
 * caller's reply queue.
 */
@Singleton
class ExportController @Inject()(exportFileController: ExportFileController,
                                 exportALNEBEXController: ExportALNEBEXController,
                                 exportAgriController: ExportAgriController,
                                 editionController: EditionController,
                                 modelFileExportController: ModelFileExportController,
                                 exportModelController: ExportModelController,
                                 aepExportController: AEPExportController) extends Model {

  /**
   * The arguments are the message body, all headers, the "module" header and the "user" header, in
   * that order; execute passes "" for a missing header. The returned string is the whole reply
   * body.
   */
  type Handler = (JsValue, Map[String, Any], String, String) => String

  /**
   * Each routing key maps to one method of Handler shape. A key missing here is answered with 404
   * by execute, so adding a route only needs an entry in this map.
   */
  val handlers: Map[String, Handler] = Map(
    ExportRouting.EXPORT_TO_FILE -> exportFileController.exportToFile,
    ExportRouting.EXPORT_PLANNING -> exportALNEBEXController.exportPlanning,
    ExportRouting.GET_EXPLOITATIONS_SERVICES -> exportAgriController.getExploitationsServices,
    ExportRouting.EXPORT_CONTACTS_SURVEY -> exportAgriController.exportContactsSurvey,
    ExportRouting.EXPORT_CONSOS_EXPLOITATIONS -> exportAgriController.exportConsosExploitations,
    ExportRouting.EXPORT_CONSOS_SURVEY -> exportAgriController.exportConsosSurvey,
    ExportRouting.EXPORT_CONSOS_ALL_SURVEY -> exportAgriController.exportConsosAllSurvey,
    ExportRouting.GET_EXPORT_AGENCY_SURVEY -> exportAgriController.getExportAgencySurvey,
    ExportRouting.GET_EXPORT_SURVEY_USAGES_REAL -> exportAgriController.getExportSurveyUsagesReal,
    ExportRouting.GET_EXPORT_SURVEY_NO_USES -> exportAgriController.getExportSurveyNoUses,
    ExportRouting.EXPORT_PAR_FULL -> exportAgriController.exportPARFull,
    ExportRouting.GET_EXPORT_VOLUMES_HISTO -> exportAgriController.getExportVolumesHisto,
    ExportRouting.GET_EMPTY_DECLARATION_EDITION -> editionController.getEmptyDeclarationEdition,
    ExportRouting.GET_EMPTY_DECLARATION_EDITION_JSON -> editionController.getEmptyDeclarationEditionJson,
    ExportRouting.GET_SYNTHESE_EDITION -> editionController.getSyntheseEdition,
    ExportRouting.GET_FULL_DECLARATION_EDITION_JSON -> editionController.getFullDeclarationEditionJson,
    ExportRouting.GET_NOTIFICATION_EDITION -> editionController.getNotificationEdition,
    ExportRouting.EXPORT_STATE_PARCELS -> editionController.exportStateParcels,
    ExportRouting.EXPORT_STATE_PERIMETER -> editionController.exportStatePerimeter,
    ExportRouting.CREATE_INSTALLATION_EDITION -> createInstallationEdition,
    ExportRouting.MODEL_FILE_EXPORT -> modelFileExportController.export,
    ExportRouting.GET_MODEL_FILES_BY_TYPE -> exportModelController.getModelFilesByType,
    ExportRouting.GENERATE_MODEL_PDF -> exportModelController.generateModelPdf,
    ExportRouting.AEP_EXPORT -> aepExportController.export
  )

  // The installation visit edition: {"campaignCode", "idInstallation", "user"} gives the PDF path under
  // UPLOAD_DIRECTORY and the edition.
  private def createInstallationEdition(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // A body that fails the reads becomes a 400 JSON error holding JsError's JSON. The visit user
    // comes from the body; the headers, module and header user are ignored.
    message.validate(editionController.installationVisitCampaignReads).fold(
      error => ErrorUtil.jsonError(JsError.toJson(error).toString, 400),
      { case (campaignCode, idInstallation, visitUser) =>
        // Exceptions thrown by the edition are not caught here; they reach the Try in execute and
        // become a 500 answer.
        val (edition, targetName) = editionController.createInstallationEdition(campaignCode, idInstallation, visitUser)
        Json.obj("targetPath" -> targetName, "edition" -> Json.toJson(edition)).toString
      })

  override def getRoutingKey(): String = ExportRouting.EXPORT_RPC_TOPIC

  override def execute(routingKey: String, message: JsValue, properties: AMQP.BasicProperties): Unit = {
    // AMQP gives null when a message has no headers, so Option turns that into an empty map; the
    // Java map is converted to an immutable Scala map.
    val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap).getOrElse(Map())
    // Any header value is turned into text with toString, and an absent header gives "".
    def header(name: String) = headers.get(name).map(_.toString).getOrElse("")

    val answer = handlers.get(routingKey) match {
      case None => ErrorUtil.jsonError("Unknown routing key " + routingKey, 404)
      // Try catches non-fatal exceptions thrown by the handler so that one failing message still
      // gets an answer.
      case Some(handler) => Try(handler(message, headers, header("module"), header("user"))) match {
        case Success(result) => result
        case Failure(e) =>
          logUtil.printError(e)
          // String.valueOf writes "null" for an exception that has no message, instead of failing
          // while building the error.
          ErrorUtil.jsonError(String.valueOf(e.getMessage), 500)
      }
    }
    // The request's own properties are passed so that the answer can be routed back to the caller.
    reply(properties, answer)
  }
}
