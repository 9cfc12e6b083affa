/*
 * Runs quality-research exports requested over the message bus. execute sends the export stats
 * routing key to exportNorraTor and only logs any other key. exportNorraTor reads JobParameters,
 * parses each parameter string as an ExportResearchParam, loads the saved research's name and
 * quality filter, queries the results, and passes them to the builder for the requested format.
 * Progress and outcome are written to the job log under the job execution id.
 */
package norraTor

import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.itf.SavedResearchDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil}
import javax.inject.Inject
import play.api.libs.json.JsValue
import norraTor.anorm.ResearchExportDao
import norraTor.builder.{BuilderCSV, BuilderJSON, BuilderXLSX}
import norraTor.domain.ExportResearchParam

class NorraTorExportControler @Inject() (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                                researchExportDao: ResearchExportDao,
                                                builderXLSX: BuilderXLSX, builderCSV: BuilderCSV,
                                                builderJSON: BuilderJSON, SavedResearchDao: SavedResearchDao) extends Model {

  override def getRoutingKey(): String = ExportRouting.QUALITY_RESEARCH_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case ExportRouting.EXPORT_QUALITY_RESEARCH_STATS => exportNorraTor(message)
      // Unknown keys only reach the application log; no job log entry is written, since no job id
      // is known here.
      case key: String => LogUtil.error("Bad routing key: " + key)
    }
  }

  private def exportNorraTor (message: JsValue) {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error(s"Can't parse json on quality research export stats: ${error}")
      },
      jobParameters => {
        val jobExecId = jobParameters.jobExecutionId
        // Absent parameters behave like an empty list, so nothing is exported or logged. Each
        // parameter is handled on its own, so one that fails to parse does not stop the others.
        jobParameters.parameters.getOrElse(List.empty).foreach(param => {
          play.api.libs.json.Json.parse(param).validate[ExportResearchParam].fold(
            error => {
              JobLogUtil.log(jobExecId, JobState.ERROR, "Can't read parameter: " + error, "")
              LogUtil.error("Can't read parameter: " + error)
            },
            researchParam => {
              JobLogUtil.log(jobExecId, JobState.INFO, "Début de l'export", "")
              // A research with no name is saved under the default base name before sanitizing.
              val researchName: String = SavedResearchDao.getName(researchParam.researchId).getOrElse("Recherche_qualite")
              val fileName = FileUtil.sanitizeFileName(researchName)

              SavedResearchDao.getQualityFilter(researchParam.researchId) match {
                case Some(qualityFilter) =>
                  val results = researchExportDao.waterResearch(qualityFilter, researchParam, jobExecId)

                  researchParam.format match {
                    // An absent repository is passed to the builder as an empty string.
                    case "XLSX" => builderXLSX.buildXLSX(results, fileName, researchParam.repository.getOrElse(""), jobExecId)
                    case "CSV" => builderCSV.buildCSV(results, fileName, researchParam.repository.getOrElse(""), jobExecId)
                    case "JSON" => builderJSON.buildJSON(results, fileName, researchParam.repository.getOrElse(""), jobExecId)
                    case _ => JobLogUtil.log(jobExecId, JobState.ERROR, "Format inconnu", "")
                  }
                  // SUCCESS is logged only for the three handled formats and only once the builder
                  // returns, so an unknown format ends with just the ERROR entry.
                  if (Seq("XLSX", "CSV", "JSON").contains(researchParam.format))
                    JobLogUtil.log(jobExecId, JobState.SUCCESS, "Export terminé", "")
                case None =>
                  JobLogUtil.log(jobExecId, JobState.ERROR, "La recherche qualité sélectionné n'existe plus", "")
                  LogUtil.error("La recherche qualité sélectionné n'existe plus")
              }
            }
          )
        })
      }
    )
  }

  /**
   * Only the exception message reaches the job log, with an empty final argument.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
