/*
 * Answers two JSON requests: listing the model files for a station type, and filling a Jasper
 * template into a PDF. Listing maps the station type to a subfolder of MODELS_DIRECTORY and
 * returns the file names as a JSON array string, or an empty array on bad input or a missing
 * folder. PDF generation first checks that the output path lies under UPLOAD_DIRECTORY. It then
 * fills either a .jasper file already inside MODELS_DIRECTORY or one unzipped from a bulletins
 * archive into a timestamped temporary folder, which is deleted afterwards.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import javax.inject.Inject

import constants.StationTypeConstants._
import domain.GenerateModelPdf
import domain.GenerateModelPdf._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil}
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager}
import org.joda.time.DateTime
import play.api.libs.json._
import _root_.util.ExportFileUtils

class ExportModelController @Inject()(implicit logUtil : LogUtil, JobLogUtil : JobLogUtil) {

  /**
   * Reads only the stationType string field, so a missing or non-string field fails validation and
   * yields the empty list.
   */
  val stationTypeReads: Reads[String] = (JsPath \ "stationType").read[String]

  /**
   * Method to retrieve files from models directory
   * @param message a json containing the station type of wanted files.
   * @return a list of file names corresponding to the station type.
   */
  def getModelFilesByType(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(stationTypeReads).fold(
      error => {
        logUtil.error(s"Can't parse json on getting Model Files by type: $error")
        Json.toJson(Seq.empty[String]).toString
      },
      stationType => {
        sys.env.get("MODELS_DIRECTORY") match {
          case Some(directory) => {
            val modelsDirectory =
              // Plain concatenation means MODELS_DIRECTORY must end with "/". For example,
              // "/models/" with the piezometer type gives "/models/PIEZOMETRIE/". Unknown types
              // list the root folder itself.
              if(stationType.equals(STATION_TYPE_PIEZOMETER)) directory + "PIEZOMETRIE/"
              else if(stationType.equals(STATION_TYPE_QUALITOMETER)) directory + "QUALITE/"
              else if(stationType.equals(STATION_TYPE_HYDROMETER)) directory + "HYDROMETRIE/"
              else if(stationType.equals(STATION_TYPE_PLUVIOMETER)) directory + "PLUVIOMETRIE/"
              else if(stationType.equals(STATION_TYPE_QUALITOMETER_RESEARCH)) directory + "QUALITE/BILANS/"
              else directory
            val file = new File(modelsDirectory)

            if (file.exists && file.isDirectory) {
              // Subfolders are skipped, and only bare names are returned, not paths.
              Json.toJson(file.listFiles.filter(_.isFile).map(_.getName).toList).toString
            } else {
              Json.toJson(Seq.empty[String]).toString
            }
          }
          case None => Json.toJson(Seq.empty[String]).toString
        }
      }
    )
  }

  /**
   * Canonical paths resolve ".." and symlinks, so "/up/../etc/x" is not inside "/up".
   * Path.startsWith compares whole components, so "/upload2/f" is not inside "/upload".
   */
  private def isInsideDir(baseDir: String, path: String): Boolean =
    new File(path).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath)

  /**
   * Wraps the value in single quotes and rewrites each embedded quote as close, double-quoted
   * quote, reopen. For example, a'b becomes 'a'"'"'b'.
   */
  private def shellQuote(value: String): String =
    "'" + value.replace("'", "'\"'\"'") + "'"

  /**
   * Returns the zip's folder, the main .jasper path and the extraction folder, which the caller
   * must delete.
   */
  private def extractJasperFiles(modelFileName: String) = {
    val modelFile = ExportFileUtils.getModelFile(modelFileName + ".zip", "bulletins").getOrElse {
      throw new Exception("Can't find Jasper zip project on FTP : " + modelFileName)
    }

    // Strips the file name to get the zip's folder; unzip runs there, so the relative archive name
    // resolves.
    val zipDir = modelFile.getAbsolutePath.replace(modelFile.getName, "")
    val exportTmpDir = sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in .env")) + "tmp/"
    // The millisecond suffix gives each extraction of the same model its own folder.
    val jasperDir = exportTmpDir + modelFile.getName.replace(".zip","") + "_" + new DateTime().getMillis

    val zipCMD = "unzip -d " + shellQuote(jasperDir) + " " + shellQuote(modelFile.getName) + " "
    logUtil.debug(s"Extract jasper cmd : $zipCMD in dir $zipDir")
    FileUtil.runCMDInScript(zipDir, zipCMD::Nil, logUtil)

    // Only the top level of the extracted folder is searched for the main template.
    val mainJasperFile = new File(jasperDir).listFiles
                            .find(_.getName.equals(modelFileName + ".jasper"))
                            .getOrElse(throw new Exception("Unable to find the file " + modelFileName + ".jasper on zip archive"))

    logUtil.debug(s"path mainJapserFile : ${mainJasperFile.getAbsolutePath}, jasperDir : $jasperDir")

    (zipDir, mainJasperFile.getAbsolutePath, jasperDir)
  }

  /**
    * Method to generate a pdf from a jasper template.
    * @param message a json containing the json used by the jasper and the jasper template name.
    * @return Message with targetPath key as json attribute.
    */
  def generateModelPdf(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[GenerateModelPdf].fold(
      error => {
        logUtil.error(s"Can't parse json on getting Model Files by type: $error")
        // On bad input, returns an empty JSON array rather than an object with targetPath.
        Json.toJson(Seq.empty[String]).toString
      },
      generateModelPdf => {
        // The map stays empty, so templates receive no report parameters.
        val params = new java.util.HashMap[String, Object]()
        val targetStream = new ByteArrayInputStream(generateModelPdf.pdfJsonString.getBytes("UTF-8"))
        val jsonDataSource = new JsonDataSource(targetStream)

        val modelsDir = sys.env.getOrElse("MODELS_DIRECTORY", throw new Exception("MODELS_DIRECTORY is not in .env"))
        // The check runs before the stream is opened, so a rejected path never creates or
        // truncates a file.
        if (!isInsideDir(sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in .env")), generateModelPdf.outFile))
          throw new Exception("Output file is outside of UPLOAD_DIRECTORY : " + generateModelPdf.outFile)
        val file = new File(generateModelPdf.outFile)
        // Opening creates or truncates the file at once, so a later failure can leave it empty or
        // partial.
        val outputStream = new FileOutputStream(file)

        try {
          generateModelPdf.jobExecutionId match {
            case Some(jobExecutionId) => JobLogUtil.log(jobExecutionId, JobState.INFO, "Start generating the pdf from the template", "")
            case None =>
          }
          // A model outside MODELS_DIRECTORY is not read: the one of its zip in MODELS_DIRECTORY/BULLETINS is taken instead.
          val jasperExists = new File(generateModelPdf.fileNameJasper).exists() && isInsideDir(modelsDir, generateModelPdf.fileNameJasper)
          if (jasperExists) {
            val jasperPrint = JasperFillManager.fillReport(generateModelPdf.fileNameJasper, params, jsonDataSource)
            JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream)
          } else{
            val pattern = "BULLETINS/(.*?)\\.jasper".r
            // For example, ".../BULLETINS/report.jasper" yields "report". Without a match, the
            // name is empty.
            val fileNameJasper = pattern.findFirstMatchIn(generateModelPdf.fileNameJasper).map(_.group(1)).getOrElse("")
            // Rejects names whose ".." segments would escape the BULLETINS folder before any unzip
            // runs.
            if (!isInsideDir(modelsDir + "BULLETINS/", modelsDir + "BULLETINS/" + fileNameJasper))
              throw new Exception("Jasper model is outside of MODELS_DIRECTORY : " + generateModelPdf.fileNameJasper)
            val (zipDir, mainJasperPath, jasperDir) = extractJasperFiles(fileNameJasper)
            try {
              val jasperPrint = JasperFillManager.fillReport(mainJasperPath, params, jsonDataSource)
              JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream)
            } finally FileUtil.runCMDInScript(zipDir, "rm -rf " + shellQuote(jasperDir) + " "::Nil, logUtil)
          }
        } finally outputStream.close()
        // Reports the output path, which equals the requested outFile.
        Json.obj("targetPath" -> generateModelPdf.outFile).toString
      }
    )
  }
}
