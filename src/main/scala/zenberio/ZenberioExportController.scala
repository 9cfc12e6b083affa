/*
 * Finishes a zenbeRio export job. The JSON job parameters are validated and stale temporary
 * exports are purged. Then, for each pending export, the user's temporary export files are
 * gathered into a folder named after the selection and renamed. Quality files are pruned for
 * stations that wsAdesQualito job logs report as having no samples. The folder is zipped into a
 * random directory, the archive path is recorded and a download link is mailed. All file work runs
 * as shell commands inside the temporary export directory, and exportFileExist checks names
 * relative to that same directory. Each export has its own try block, so a failure marks only that
 * export and the loop continues.
 */
package zenberio

import java.io.File
import java.security.SecureRandom
import java.text.Normalizer

import fr.aquasys.rabbitmq.api.Model
import com.google.inject.Inject
import fr.aquasys.rabbitmq.api.constant.{ExportRouting, MailRouting}
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import _root_.util.ExportFileUtils

import scala.io.Source
import scala.util.Random

class ZenberioExportController @Inject() (implicit LogUtil : LogUtil, database : Database, jobDao: JobDao,
        jobLogsDao: JobLogsDao, exportTmpDao: ExportTmpDao, jobExecutionDao: JobExecutionDao, zenberioDao: ExportZenberioDao) extends Model {

  override def getRoutingKey(): String = ExportRouting.EXPORT_ZENBERIO_FINISH
  /**
   * Any routing key other than the finish key is only logged, and no exception is raised.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case ExportRouting.EXPORT_ZENBERIO_FINISH =>
        executeZenberioExport(message)
      case rk =>
        logUtil.error("Bad routing key => " + rk)
    }
  }

  def executeZenberioExport(message: JsValue): Unit = {
    // On invalid JSON there is no jobExecutionId to log against, so the errors are only printed
    // and logged and no export is processed.
    message.validate[JobParameters].fold(
      errors => {
        print(errors)
        logUtil.error("Error validate Json :\n" + JsError.toJson(errors).toString())
      },
      jobParameters => {
        // Every export in the loop writes its success or error entry under this single execution
        // id.
        val jobExecutionId: Long = jobParameters.jobExecutionId

        // Purge temporary exports older than 7 days that no job schedules
        exportTmpDao.getAll.filter(exp => exp.creationDate.plusDays(7).getMillis < new DateTime().getMillis && exp.scheduledOnJob.isEmpty)
          .foreach(exp => exportTmpDao.delete(exp.id))
        // The login is used three ways: as the mail recipient, to look up the temporary exports,
        // and as the user passed when jobs are deleted.
        zenberioDao.getExports().foreach { case (selectionId, exportZenberioId, login, selectionName) =>
            try {
              val params = zenberioDao.getExportParameters(exportZenberioId)
              val jobs: Seq[Int] = params.jobs
              val exportsTmpIds: Seq[Int] = params.exportsIds
              val url = params.url

              // NFD splits accented letters into base letter plus combining mark, and spaces and
              // slashes are replaced so the name stays one path segment, e.g. "Zone A/B" becomes
              // "Zone_A-B".
              val selecName = Normalizer.normalize(selectionName, Normalizer.Form.NFD).replaceAll(" ", "_").replaceAll("/", "-")

              val directoryName = getRandomFileName()
              val fileName = "Export_" + selecName

              // Existing folders of the same name are removed first so mkdir succeeds and no older
              // files mix into this export.
              if (exportFileExist(directoryName))
                FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("rm -r " + directoryName),LogUtil)
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("mkdir " + directoryName),LogUtil)

              if (exportFileExist(fileName))
                FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("rm -r " + shellQuote(fileName)),LogUtil)
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("mkdir " + shellQuote(fileName)),LogUtil)

              // Only exports of these four station types for this login are searched, so an id in
              // exportsTmpIds that is not among them throws and sends this export to the catch
              // block.
              val exportTmps = exportTmpDao.get(StationTypeUtil.PIEZOMETRY, login) ++ exportTmpDao.get(StationTypeUtil.PLUVIOMETRY, login) ++
                exportTmpDao.get(StationTypeUtil.HYDROMETRY, login) ++ exportTmpDao.get(StationTypeUtil.QUALITY, login)
              // Move each temporary export file (unzipped if needed) into the export directory
              exportsTmpIds.foreach(e => {
                val exportTmp = exportTmps.find(exp => exp.id == e)
                  .getOrElse(throw new Exception("Export ID not defined"))
                // Temporary files missing on disk are skipped without error.
                if (exportFileExist(exportTmp.filePath.get)) {
                  val filePath = exportTmp.filePath.get
                  // A path counts as a zip if ".zip" appears anywhere in it, and dropRight(4)
                  // takes the extracted name from it, e.g. "PIEZO_12.zip" is unzipped, deleted,
                  // and "PIEZO_12" moves into the export folder.
                  val isZipFile = filePath.contains(".zip")
                  val filePathSplitted = filePath.split("_")
                  val scripts = isZipFile match {
                    case false => Seq("mv " + shellQuote(filePath) + " " + shellQuote(fileName + "/" + filePath))
                    case true =>  Seq("unzip " + shellQuote(filePath), "rm " + shellQuote(filePath),
                      "mv " + shellQuote(filePath.dropRight(4)) + " " + shellQuote(fileName + "/" + filePath.dropRight(4)))
                  }

                  FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, scripts,LogUtil)

                  // Files whose name contains "description" in any case become
                  // Description_stations.csv. Otherwise the text before the first underscore is
                  // used, e.g. "QUALITY_42.csv" becomes "QUALITY". A name with no underscore
                  // splits to itself and is not renamed. A leading underscore gives an empty first
                  // part, so the name is kept.
                  val finalFilePath = filePath match {
                    case s if s.toLowerCase.contains("description") => "Description_stations.csv"
                    case s if filePathSplitted(0) != "" => filePathSplitted(0)
                    case _ => filePath
                  }

                  if (filePath != finalFilePath) {
                    // For zips the item inside the folder carries the extracted name, so the
                    // source of the rename drops the ".zip" suffix.
                    isZipFile match {
                      case false => FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName,
                        Seq("mv " + shellQuote(fileName + "/" + filePath) + " " + shellQuote(fileName + "/" + finalFilePath)), LogUtil)
                      case true => FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName,
                        Seq("mv " + shellQuote(fileName + "/" + filePath.dropRight(4)) + " " + shellQuote(fileName + "/" + finalFilePath)), LogUtil)
                    }
                  }
                }
              })

              // Remove quality files of stations without samples, then delete the jobs
              jobs.foreach(j => {
                val job = jobDao.find(j)
                // Only wsAdesQualito jobs have their logs inspected. A found job with no type
                // makes jobType.get throw, which fails this export.
                if (job.isDefined && job.get.jobType.get == "wsAdesQualito") {
                  // Only the logs of the last execution returned for the job are read.
                  val logs = jobLogsDao.getByJobExecutionId(jobExecutionDao.getByJobId(j).last.id)
                  if (logs.nonEmpty) {
                    logs.foreach(l => {
                      val log = l.value.get
                      if (log.contains("No samples found for bss")) {
                        val logSplitted = log.split(" ")
                        // The station code is the last space-separated word, e.g. "No samples
                        // found for bss ABC" yields "ABC".
                        val stationCode = logSplitted.lastOption.get
                        val qualityFileName: Option[String] = getQualityDirectory(exportsTmpIds, exportTmps)
                        if (qualityFileName.isDefined) {
                          // find deletes every file under the renamed quality folder whose name
                          // contains the station code. The pattern is quoted so the shell passes
                          // the glob to find instead of expanding it.
                          FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName,
                            Seq(s"""find ${shellQuote(fileName + "/" + qualityFileName.get)} -type f -name ${shellQuote("*" + stationCode + "*")} -exec rm {} \\;"""),LogUtil)
                        }
                        // The station is removed from the selection even when no quality folder
                        // exists.
                        zenberioDao.deleteUnknownStation(selectionId, stationCode, exportZenberioId)
                      }
                    })
                  }
                }
                // Every listed job is deleted, whatever its type and whether or not it was found.
                jobDao.delete(j, login)
              })

              exportsTmpIds.foreach(e => exportTmpDao.delete(e))

              // Stores the final archive path before the zip exists; it must match the mv target
              // below and the download link.
              zenberioDao.updateExportAndHistory(3, selectionId, exportZenberioId,
                ExportFileUtils.getTmpExportDirectoryName + "/" + directoryName + "/" + fileName + ".zip")

              // The zip is built beside the folder, the folder is removed, and the archive is then
              // moved into the random directory, giving the same path that was stored above.
              if (exportFileExist(fileName + ".zip"))
                FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("rm " + shellQuote(fileName + ".zip")),LogUtil)
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("zip -r " + shellQuote(fileName + ".zip") + " " + shellQuote(fileName)),LogUtil)
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("rm -r " + shellQuote(fileName)),LogUtil)
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("mv " + shellQuote(fileName + ".zip") + " " + shellQuote(directoryName + "/" + fileName + ".zip")),LogUtil)

              val defaultResource = getClass.getResource("/export-zenberio.html").toURI
              // A template at MODELS_DIRECTORY/MAIL overrides the bundled resource only when the
              // file exists.
              val resource = sys.env.get("MODELS_DIRECTORY") match {
                case Some(directory) =>
                  val path: String = directory + File.separator + "MAIL" + File.separator + "/export-zenberio.html"
                  val file = new File(path)
                  if(file.exists()){
                    file.toURI
                  }else{
                    defaultResource
                  }
                case None =>
                  defaultResource
              }
              val source = Source.fromFile(resource)
              // Lines are joined with no separator. {selection} gets the raw selection name, not
              // the normalized one. {download} appends to url without adding a slash.
              val message: String = try source.getLines.mkString("")
              .replace("{selection}", selectionName)
              .replace("{download}", url + "contents/EXPORT/tmp/" + directoryName + "/" +
                fileName + ".zip") finally source.close()

              val body = play.api.libs.json.Json.obj(
                "message" -> message,
                "subject" -> "zenbeRio - Exportation",
                "from" -> "support@vendor.example",
                "to" -> login,
                "isHtml" -> true
              )
              // The mail is not sent here; it is published as a JSON message on the mail routing
              // key.
              sendTopic(MailRouting.MAIL_SEND, body.toString())

              JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
                s"Export on selection $selectionId successfully completed", "")

            } catch {
              case e: Exception =>
                // On any exception, files and folders already created stay on disk, and the export
                // is updated with 4 and no archive path.
                JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during export selection ID : $selectionId", "")
                zenberioDao.updateExportAndHistory(4, selectionId, exportZenberioId)
            }
        }
      })
  }

  def getRandomFileName(): String = {
    val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
    // Wrapping a SecureRandom in scala.util.Random makes every nextInt draw come from the secure
    // generator.
    val random = new Random(new SecureRandom)

    val sb = new StringBuilder
    // Twenty picks from 36 characters produce a name that is hard to guess, and that name ends up
    // in the download URL.
    for (_ <- 1 to 20) {
      val randomNum = random.nextInt(chars.length)
      sb.append(chars(randomNum))
    }

    sb.toString
  }

  /**
   * Each single quote closes the quoted string, adds a double-quoted quote and reopens it, e.g.
   * l'eau becomes 'l'"'"'eau'.
   */
  private def shellQuote(s: String): String =
    "'" + s.replace("'", "'\"'\"'") + "'"

  def exportFileExist(file: String): Boolean = {
    new File(ExportFileUtils.getTmpExportDirectoryName + "/" + file).exists()
  }

  /**
   * Returns the folder of the first QUALITY_ export as it was renamed in the export folder (the text before the
   * first underscore), or None; an unknown id throws.
   */
  def getQualityDirectory(exportsTmpIds: Seq[Int], exportTmps: Seq[fr.aquasys.daeau.export.exportTmp.ExportTmp]): Option[String] = {
    exportsTmpIds.find { e =>
      val exportTmp = exportTmps.find(exp => exp.id == e).getOrElse(throw new Exception("Export ID not defined"))
      exportTmp.filePath.get.contains("QUALITY_")
    }.map{id =>
      val exportTmp = exportTmps.find(exp => exp.id == id)
      // Uses the same first-underscore split as the rename step, so the result names the folder
      // the quality export was moved to.
      exportTmp.get.filePath.get.split("_")(0)
    }
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    // Only the exception message is logged, under the given execution.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
