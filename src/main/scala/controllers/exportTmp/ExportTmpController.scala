/*
 * Runs pending temporary exports for a job that arrives as a RabbitMQ message. The message is
 * validated into job parameters, and then each pass does two things. First it purges unscheduled
 * export rows older than seven days and temp files older than thirty days. Then it picks the
 * exports with status 1 that belong to this job and sends each one, by its exportType, to a
 * dedicated controller. Each export's status moves to 2 while it runs, then to 3 with its file
 * path and progress 100, or to 4 on failure. After any non-empty batch the pass repeats, until no
 * pending export remains.
 */
package controllers.exportTmp

import java.io.File
import javax.inject.Inject

import anorm._
import fr.aquasys.rabbitmq.api.Model
import controllers.exportTmp.STEPFlow.STEPFlowController
import controllers.exportTmp.cemagref.CEMAGREF_ExportTmp
import controllers.EditionController
import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import controllers.exportTmp.stationModelFile.ExportStationModelFileController
import controllers.exportTmp.stationsList.ExportStationsListController
import controllers.fileExport.researchExport.ResearchExportController
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import fr.aquasys.daeau.job.itf.JobDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}

import scala.util.{Failure, Try}

class ExportTmpController @Inject() (implicit LogUtil: LogUtil,
                                     ExportTmpDao: ExportTmpDao,
                                     ExportStationMeasuresController: ExportStationMeasuresController,
                                     ExportStationModelFileController: ExportStationModelFileController,
                                     ExportStationsListController: ExportStationsListController,
                                     ResearchExportController: ResearchExportController,
                                     STEPFlowController: STEPFlowController,
                                     CEMAGREF_ExportTmp: CEMAGREF_ExportTmp,
                                     db: Database,
                                     jobDao: JobDao, JobLogUtil: JobLogUtil, editionController: EditionController)
  extends Model {
  /**
   * Topic this consumer listens on.
   */
  override def getRoutingKey(): String = ExportRouting.EXPORT_TMP_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    // An invalid payload is printed and logged, and no export is launched for it.
    message.validate[JobParameters].fold(
      err => {
        print(err)
        logUtil.error("Error validate job input :\n" + JsError.toJson(err).toString())
      },
      jobParameters => {
        // For the scheduled-job routing, every row flagged calculautojob is reset to pending
        // (statut 1), so the selection in launchExport picks it up.
        if(routingKey == ExportRouting.EXPORT_TMP_SCHEDULEDJOB){
          db.withConnection { implicit c =>
            SQL"update export_tmp set statut = 1 where calculautojob = true".executeUpdate()
          }
        }
        launchExport(routingKey, jobParameters)
      }
    )
  }

  def launchExport(routingKey: String, jobParameters: JobParameters): Unit = {
    val jobExecutionId = jobParameters.jobExecutionId
    // Throws when EXPORT_DIRECTORY is unset; every export file path is resolved relative to this
    // tmp directory.
    val dirTmp = FileUtil.toPath(sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in env")) + "/tmp/")
    FileUtil.createDir(dirTmp)
    //clean files and line older than one week
    ExportTmpDao.getAll.filter(export => export.creationDate.plusDays(7).getMillis < new DateTime().getMillis && export.scheduledOnJob.isEmpty).foreach( exp =>{
      // The Try ignores a file that is already gone; the row is deleted either way.
      if (exp.filePath.isDefined)
        Try {
          new File(dirTmp + exp.filePath.getOrElse("")).delete() //use Try if file is manually delete before
        }.toOption
      ExportTmpDao.delete(exp.id)
    } )
    //clean tmp files older than one month
    FileUtil.runCMDInScript(dirTmp, List("find . -maxdepth 1 -mtime +30 -exec rm -rf {} +"))
    // Throws if no job matches the execution id, which stops the whole pass.
    val jobId = jobDao.findByExecution(jobExecutionId).getOrElse(throw new Exception("job not found via jobexecutionid !??")).id

    // An export without a jobId is treated as -20 for the scheduled routing and -2 otherwise. For
    // example, an unbound pending export is taken only when the job's id is -20 (scheduled
    // routing) or -2 (any other routing).
    val exports = ExportTmpDao.getAll.filter(exp => exp.status == 1 &&
      exp.jobId.getOrElse( if(routingKey == ExportRouting.EXPORT_TMP_SCHEDULEDJOB) -20 else -2) == jobId)
    // An empty selection logs NOTHING_TO_DO, and it is the only way the recursion ends.
    if(exports.isEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No export to do.", "")
    } else {
      exports.foreach(exp => {
        // The abort check runs between exports, so an abort takes effect before the next export
        // starts.
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Starting export n° ${exp.id}", "")
        Try {
          // Setting status 2 up front removes the row from later status-1 selections, including
          // the recursive pass.
          ExportTmpDao.update(exp.copy(jobId = Some(jobExecutionId), status = 2))
          val filePath = exp.exportType match {
            case "exportEmpty" => editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType)
            case "stationsMeasures" => ExportStationMeasuresController.exportStationsMeasuresZip(exp, jobExecutionId)
            case "cemagref" => CEMAGREF_ExportTmp.exportCEMAGREF_Model(exp, jobExecutionId)
            case "stationsList" => ExportStationsListController.exportStationsList(exp, jobExecutionId)
            case "notification" => editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType)
            case "synthesis" => editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType)
            case "norraTor" => ResearchExportController.exportNorraTorFromExportTmp(exp, jobExecutionId)
            case "stepFlow" => STEPFlowController.calculateSTEPFlow(exp, jobExecutionId)
            case "stationsModels" => ExportStationModelFileController.exportStationsModelFileZip(exp, jobExecutionId, jobParameters.user.getOrElse("JOB_USER"))
            // An unknown type is marked 4 and logged here, and then it is thrown. The Failure
            // branch below logs it again and sets status 4 again.
            case _ => {
              ExportTmpDao.update(exp.copy(jobId = Some(jobExecutionId), status = 4))
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unkwnown exportType : ${exp.exportType}", "")
              throw new Exception(s"Unkwnown exportType : ${exp.exportType}")
            }
          }
          ExportTmpDao.update(exp.copy(status = 3, progress = Some(100), filePath = Some(filePath)))
        } match {
          // A failure is contained to its own export, so the loop goes on with the remaining ones.
          case Failure(e) =>
            e.printStackTrace()
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during export ${e.getMessage}", "")
            logUtil.printError(e)
            ExportTmpDao.update(exp.copy(status = 4))
          case _ =>
        }
        // Fixed two-second pause between consecutive exports.
        Thread.sleep(2000)
      })
      // Another full pass, which repeats the cleanup and catches any exports queued while this
      // batch ran.
      launchExport(routingKey, jobParameters)
    }
  }

  /**
   * Errors raised outside the per-export Try are only written to the job log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

}
