/*
 * Runs a job that writes one model file per station of an export. It reads the JSON parameters of
 * the ExportTmp and makes a folder named after the station type and the current time. The folder
 * goes under a subdirectory of UPLOAD_DIRECTORY or under the temporary export directory. Each
 * station's file is filled by ModelFileExportController.prepareExportFile, and progress and job
 * logs are updated as each file is written. At the end the files are either moved up beside the
 * folder or zipped. Any failure is logged and rethrown, so the job stops at the first error.
 */
package controllers.exportTmp.stationModelFile

import java.io.{File, FileOutputStream}
import javax.inject.Inject

import controllers.fileExport.ModelFileExportController
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, MathUtil}
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.util.{Failure, Success, Try}

/**
 * The model file (Word or Excel model filled with the bookmarks of the station) of each station of an export,
 * written in a folder that is zipped; returns the path of the zip, or NOFILE with noZip.
 */
class ExportStationModelFileController @Inject() (implicit logUtil: LogUtil,
                                                  ModelFileExportController: ModelFileExportController,
                                                  ExportTmpDao: ExportTmpDao) {

  /**
   * Throws on missing or invalid params, on a directory outside UPLOAD_DIRECTORY, on empty
   * exportData and on the first station that fails. Files written before a failure stay on disk.
   */
  def exportStationsModelFileZip(exportTmp: ExportTmp, jobExecutionId: Long, user: String): String = {
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[StationModelsGlobalParams]
      .fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString(), "")
          logUtil.error(error.toString())
          throw new Exception("Bad input")
        },
        params => {
          // The station type, or "Station inconnue", is followed by the day, month, year and time
          // down to the second, so two runs in the same second share one folder.
          val dirName = exportTmp.stationType.getOrElse("Station inconnue") + "_" + new DateTime().toString("ddMMYYYY_HHmmss")
          val exportDir =
            // An exportDir that is missing or only spaces falls back to the temporary export
            // directory.
            if (params.exportDir.exists(_.trim.nonEmpty)) {
              val ftp = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in .env")))
              val targetDir = FileUtil.toPath(ftp + "/" + params.exportDir.get)
              // The canonical path check rejects an exportDir that resolves outside
              // UPLOAD_DIRECTORY, for example one containing "..".
              if (!isInsideDir(ftp, targetDir)) {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : invalid export directory", "")
                throw new Exception("Bad input")
              }
              targetDir
            } else ExportFileUtils.getTmpExportDirectoryName
          // A folder left with the same name is removed first, so its files cannot end up in this
          // zip.
          if (new File(exportDir + "/" + dirName).exists()) FileUtil.rmFiles(exportDir + "/" + dirName)
          FileUtil.runCMDInScript(exportDir, List("mkdir " + dirName), logUtil)

          if (params.exportData.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
            throw new Exception("Nothing to export")
          }
          // The extension is the text after the last dot of the model name; a name with no dot
          // gives the whole name.
          val extension = params.model.split("\\.").last

          params.exportData.zipWithIndex.foreach { case (stationParams, index) =>
            val code = stationParams.station.code.getOrElse("")
            Try {
              // The file name is the given filename if there is one, else the station code, else
              // the station id, each followed by the model's extension.
              val fileName = stationParams.filename.getOrElse(stationParams.station.code.getOrElse(stationParams.station.id.toString)) + "." + extension
              // A name that resolves outside the export folder, through separators or "..", is
              // rejected before any content is built.
              if (!isInsideDir(s"$exportDir/$dirName", s"$exportDir/$dirName/$fileName")) {
                throw new Exception("Invalid file name : " + fileName)
              }
              val content = ModelFileExportController.prepareExportFile(stationParams, params.model, params.startDate, params.endDate)
              val out = new FileOutputStream(ExportFileUtils.getFile(s"$exportDir/$dirName", fileName).get)
              // The stream is closed in finally even when the write fails.
              try out.write(content) finally out.close()
            } match {
              case Success(_) =>
                // Progress is the share of stations done, rounded to 2 decimals: after the first
                // of 3 stations it is 33.33.
                ExportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100.0 * (index + 1) / params.exportData.length))
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + code, code)
              case Failure(err) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for station : " + code, code)
                logUtil.printError(err)
                // Rethrowing ends the foreach, so the remaining stations get no file and the
                // folder is neither zipped nor moved.
                throw err
            }
          }

          if (params.noZip.contains(true)) {
            // Moves the files up into exportDir and leaves the emptied folder behind; the caller
            // gets "NOFILE" instead of a path.
            FileUtil.runCMDInScript(exportDir, List("mv " + dirName + "/* ./"), logUtil)
            "NOFILE"
          } else {
            // The -j option stores entries without their folder path, and the folder is removed
            // after zipping.
            FileUtil.runCMDInScript(exportDir, List("zip -rj " + dirName + ".zip " + dirName, "rm -r " + dirName), logUtil)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
            // The returned path is built from the exportDir parameter, or "EXPORT/tmp", rather
            // than the absolute directory. The first character of FileUtil.toPath's result is
            // dropped before the zip name is appended.
            FileUtil.toPath(params.exportDir.getOrElse("EXPORT/tmp")).drop(1) + dirName + ".zip"
          }
        }
      )
  }

  /**
   * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name elements,
   * so "/a/bc" does not count as inside "/a/b".
   */
  private def isInsideDir(baseDir: String, path: String): Boolean =
    new File(path).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath)
}
