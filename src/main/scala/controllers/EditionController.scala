/*
 * Produces PDF reports (agricultural declarations, syntheses, notifications, installation visits,
 * parcel and perimeter state sheets) by serializing domain objects to JSON and filling compiled
 * JasperReports templates with a JsonDataSource. Message handlers validate an incoming JsValue
 * with one of the Reads below, call a create or export method and return a JSON string holding a
 * relative "EDITION/<name>" path plus the data, or {"error":400} when validation fails. The
 * template-driven methods pick a model zip (given or looked up as a default in the database),
 * unpack it with extractJasperFiles into a timestamped folder under EXPORT_DIRECTORY/tmp/, write
 * the PDF to EDITION_DIRECTORY or a caller-given folder, then delete the unpacked folder.
 * exportZipEditionsJob repeats this for many declaration ids into one temp folder, reports
 * progress and zips the result. Required environment variables are read at call time, and a
 * missing one throws.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream, InputStream}
import java.util

import controllers.fileExport.{EmptyDeclarationEdition, InstallationEdition, NotifEdition, SyntheseEdition}
import dao.itf.PerimetersDao
import domain.edition.agri.{EditionDeclaration, EditionNotif}
import domain.edition.installation.EditionInstallation
import javax.inject.Inject
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager, JasperPrint}
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, FileUtil, JobLogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.{EditionUtil, ExportFileUtils, InstallationReadUtil}

import scala.util.{Failure, Success, Try}
import fr.aquasys.utils.MathUtil.roundAt2

/**
 * The whole constructor list is implicit, so each injected dependency is also available as an
 * implicit value anywhere inside the class.
 */
class EditionController @Inject()(implicit emptyDeclarationEdition: EmptyDeclarationEdition, syntheseEdition: SyntheseEdition,
                                  installationEdition: InstallationEdition, exportTmpDao: ExportTmpDao, jobLogUtil: JobLogUtil,
                                  notifEdition: NotifEdition, perimetersDao: PerimetersDao, database: Database,
                                  logUtil: LogUtil) {

  /**
   * Names of environment variables looked up with sys.env at call time; their values are joined to
   * file names by plain concatenation, so each must end with a path separator.
   */
  val editionEnv = "EDITION_DIRECTORY"
  val modelsEnv = "MODELS_DIRECTORY"
  val directoryEnv = "UPLOAD_DIRECTORY"
  val exportEnv = "EXPORT_DIRECTORY"

  /**
   * Tuple order follows the combinator order, so {"installationType":2,"id":7} reads as (2, 7).
   */
  val idAndTypeReads: Reads[(Int, Int)] = (
    (JsPath \ "installationType").read[Int] and
      (JsPath \ "id").read[Int]
    ).tupled

  val installationVisitCampaignReads: Reads[(Long, Int, String)] = (
    (JsPath \ "campaignCode").read[Long] and
      (JsPath \ "idInstallation").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * modelName is nullable, so an absent or null value gives None, which makes the create methods
   * fall back to the default model stored in the database.
   */
  val idExploitationYearAndModelReads: Reads[(Long, Int, Option[String])] = (
    (JsPath \ "idExploitation").read[Long] and
      (JsPath \ "year").read[Int] and
      (JsPath \ "modelName").readNullable[String]
    ).tupled

  val idAndModelRead: Reads[(Int, Option[String])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "modelName").readNullable[String]
    ).tupled

  val folderIdAndPerimeterIdRead: Reads[(Int, Int)] = (
    (JsPath \ "folderId").read[Int] and
      (JsPath \ "perimeterId").read[Int]
    ).tupled

  /**
   * Unlike idAndModelRead, modelName is required here, and the single model is applied to every id
   * in the batch.
   */
  val idsDeclarationsAndModelRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "idsDeclarations").read[Seq[Int]] and
      (JsPath \ "modelName").read[String]
    ).tupled

  /**
   * Validation failure is turned into an error string rather than an exception, but any exception
   * thrown while building the PDF propagates to the caller.
   */
  def getEmptyDeclarationEdition(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String = {
    message.validate(idAndModelRead).fold(
      error => {
        logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString
      },
      read => {
        val (id, modelName) = read
        // targetpath is the relative "EDITION/<name>" form returned by the create method, not the
        // absolute file written on disk.
        val (targetpath, edition) = createEmptyDeclarationWithModel(id, modelName)
        Json.obj(
          "targetPath" ->  targetpath,
          "edition" -> Json.toJson(edition)
        ).toString()
      }
    )
  }

  def getSyntheseEdition(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String =
    message.validate(idAndModelRead).fold(
      error => {
        logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString
      },
      read => {
        val (id, modelName) = read
        val (targetpath, edition) = createSyntheseWithModel(id, modelName)
        Json.obj(
          "targetPath" ->  targetpath,
          "edition" -> Json.toJson(edition)
        ).toString()
      }
    )

  /**
   * year comes from the message and is passed both to the default-model lookup and to the
   * notification data query.
   */
  def getNotificationEdition(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String = {
    message.validate(idExploitationYearAndModelReads).fold(
      error => {
        logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString
      },
      params => {
        val (idExploitation, year, modelName) = params
        val (targetPath, json) = createNotifByYearWithModel(idExploitation, year, modelName)
        Json.obj(
          "targetPath" ->  targetPath,
          "json" -> json
        ).toString
      }
    )
  }

  /**
   * Returns only the declaration JSON; no template is unpacked and no PDF is written.
   */
  def getEmptyDeclarationEditionJson(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String =
    message.validate(InstallationReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString
      },
      id => {
        val (declaration, _, _) = emptyDeclarationEdition.getEmptyDeclaration(id)
        Json.toJson(declaration).toString()
      }
    )

  def getFullDeclarationEditionJson(message: JsValue, headers: scala.collection.immutable.Map[String, Any], module: String, user: String): String =
    message.validate(InstallationReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate id : $error")
        Json.obj("error" -> 400).toString
      },
      id => {
        // getSynthese yields four values; only the synthesis object is serialized here.
        val (declaration, _, _, _) = syntheseEdition.getSynthese(id)
        Json.toJson(declaration).toString()
      }
    )

  /**
   * Wraps a value in single quotes for the shell; each embedded quote becomes '\'' (close, escaped
   * quote, reopen), so a'b is emitted as 'a'\''b'.
   */
  private def shellQuote(value: String): String =
    "'" + value.replace("'", "'\\''") + "'"

  /**
   * Returns (zip folder, edition folder, absolute path of the chosen .jasper, unpack folder); the
   * caller must remove the unpack folder once the report is exported.
   */
  private def extractJasperFiles(modelFileName: String, editionType: String, jasperFile: String = "main.jasper") = {
    // Accepts names with or without the extension: "model" and "model.zip" both look up
    // "model.zip".
    val modelFileNameFormatted = if(modelFileName.endsWith(".zip")) modelFileName else modelFileName + ".zip"
    val modelFile = ExportFileUtils.getModelFile(modelFileNameFormatted, editionType) match {
      case Some(value) => value
      case _ => throw new Exception(s"Can't find Jasper zip project on FTP : $modelFileName")
    }

    // Strips the file name from the absolute path, leaving the folder that holds the zip with its
    // trailing separator.
    val zipDir = modelFile.getAbsolutePath.replace(modelFile.getName, "")
    val exportTmpDir = scala.sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in .env")) + "tmp/"
    // The millisecond suffix lets repeated unpacks of the same model land in separate folders
    // instead of overwriting one another.
    val jasperDir = exportTmpDir + modelFile.getName.replace(".zip", "") + "_" + new DateTime().getMillis // Directory path where zip file will be extracted
    val zipCMD = s"unzip -d ${shellQuote(jasperDir)} ${shellQuote(modelFile.getName)} "

    logUtil.debug(s"Extract jasper cmd : $zipCMD in dir $zipDir")
    // The unzip runs with zipDir as working folder, which is why the zip can be named by its bare
    // file name.
    FileUtil.runCMDInScript(zipDir, Seq(zipCMD))

    // listFiles returns null when the folder does not exist (for example if unzip produced
    // nothing); Option turns that into an empty array so the lookup falls through to the
    // exception. Only the top level of the unpacked folder is searched.
    val mainJasperFile = Option(new File(jasperDir).listFiles).getOrElse(Array[File]())
      .find(_.getName == jasperFile) match {
      case Some(file) => file
      case _ => throw new Exception("Unable to find the file main.jasper on zip archive")
    }

    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))

    logUtil.debug(s"editionDirectoryPath : $editionDirectoryPath, path mainJapserFile : ${mainJasperFile.getAbsolutePath}, jasperDir : $jasperDir")

    (zipDir, editionDirectoryPath, mainJasperFile.getAbsolutePath, jasperDir)
  }

  /** Create an empty declaration PDF document
    *
    * @param id The empty declaration ID
    * @return The target path of the file and the declaration
    */
  def createEmptyDeclarationWithModel(id: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionDeclaration) = {

    // An explicit model name wins; otherwise the default for this declaration id and the
    // "agriDeclaration" type is read inside a database transaction.
    val model = modelFileName match {
      case Some(value) => value
      case _ =>
        database.withTransaction { implicit c =>
          EditionUtil.getDefaultModelName(id, "agriDeclaration")
        }
    }
    logUtil.debug(s"Model name for declaration : $model")

    // Unpacking happens before the declaration data is fetched, so the template must exist even
    // for ids with no data.
    val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) = extractJasperFiles(model, "agriDeclaration")
    val (declaration, targetName, year) = emptyDeclarationEdition.getEmptyDeclaration(id)
    // A given path is used as a folder prefix and must end with a separator; the returned path
    // stays "EDITION/<name>" even when the file is written elsewhere.
    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName
    }
    val declarationJsonString = Json.toJson(declaration).toString
    // JsonDataSource reads the serialized declaration from an in-memory UTF-8 stream, so no
    // temporary JSON file is needed.
    val targetStream: InputStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)

    /* Fills compiled report with parameters */
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    // year is boxed when stored, so the template sees it as an object parameter named YEAR.
    params.put("YEAR", year)

    // The cast from Map[String, Any] to Map[String, AnyRef] succeeds because generics are erased
    // at runtime; the same map instance is passed to Jasper.
    val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
    val file: File = new File(outFile)
    val outputSteam = new FileOutputStream(file)

    // The finally closes the output stream whether or not PDF export throws; the cleanup on the
    // next line runs only after a normal return.
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
    // Removes the unpacked template folder, quoted so spaces or quotes in its name reach rm as one
    // argument.
    FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
    (s"EDITION/$targetName", declaration)
  }

  /** Create a synthesis PDF document
    *
    * @return The target path of the file and the synthesis
    */
  def createSyntheseWithModel(id: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionDeclaration) = {

    // Same flow as the declaration edition, but the default model is looked up under the
    // "agriSynthese" type.
    val model = modelFileName match {
      case Some(value) => value
      case _ =>
        database.withTransaction { implicit c =>
          EditionUtil.getDefaultModelName(id, "agriSynthese")
        }
    }
    logUtil.debug(s"Model name for synthese : $model")

    val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) = extractJasperFiles(model, "agriSynthese")
    // The fourth value returned by getSynthese is not needed for the PDF and is discarded.
    val (synthese, targetName, year, _) = syntheseEdition.getSynthese(id)
    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName
    }

    val declarationJsonString = Json.toJson(synthese).toString
    val targetStream: InputStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)

    /* Fills compiled report with parameters */
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("YEAR", year)

    val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
    val file: File = new File(outFile)
    val outputSteam = new FileOutputStream(file)
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
    FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
    (s"EDITION/$targetName", synthese)
  }

  /** Create an installation visit PDF document
    *
    * @param campaignCode The campaign fiche's code
    * @param idInstallation The reseau installation's id
    * @return The edition and the name of the file
    */
  def createInstallationEdition(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {

    // Uses one fixed compiled template under MODELS_DIRECTORY instead of unpacking a model zip, so
    // there is nothing to clean up afterwards.
    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv, throw new Exception("MODELS_DIRECTORY is not in .env"))
    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception("EDITION_DIRECTORY is not in .env"))
    val fileNameJasper = modelsDirectoryPath + "installations/mainVisiteForage.jasper"

    val (declaration, targetName) = installationEdition.getExportInstallationVisit(campaignCode, idInstallation, user)

    // The edition folder is created if missing, but the PDF itself is written under
    // UPLOAD_DIRECTORY.
    createDir(editionDirectoryPath)
    val outFile = sys.env.getOrElse(directoryEnv, throw new Exception("UPLOAD_DIRECTORY is not in .env")) + targetName
    val declarationJsonString = Json.toJson(declaration).toString
    val targetStream: InputStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    // No report parameters are passed, so the template gets only the JSON data source.
    val jasperPrint: JasperPrint = JasperFillManager.fillReport(fileNameJasper, null, jsonDataSource)
    val file:File  = new File(outFile)
    val outputSteam = new FileOutputStream(file)
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
    (declaration, targetName)
  }

  /**
   * Uses mkdir, so only the last path segment is created and its parent must already exist; an
   * existing path of any kind passes without error.
   */
  def createDir(dirPathWithName: String): Unit = {
    val file: File = new File(dirPathWithName)
    if(!file.exists)
      if(!file.mkdir)
        throw new Exception(s"Unable to create directory : $dirPathWithName")
  }

  /** Exports the editions of several declarations into a zip archive */
  def exportZipEditionsJob(exportTmp: ExportTmp, jobExecutionId: Long, exportType: String): String = {
    // Declared implicit so the call to createNotifEditionWithModel inside the loop receives the
    // job id without passing it explicitly.
    implicit val jobId: Long = jobExecutionId

    // Missing params throw immediately, and malformed JSON makes Json.parse throw before
    // validation; only a well-formed document of the wrong shape reaches the error branch.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate(idsDeclarationsAndModelRead).fold(
      error => {
        logUtil.error(s"Bad request : ${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400 ).toString()
      },
      params => {
        val (idsDeclaration, modelName) = params

        // The folder name combines the current date to the minute with the export id, so two
        // exports in the same minute differ only by id.
        val tmpFolderName = "export_editions_multiple_" + new DateTime().toString("dd_MM_YYYY_HH:mm") + "_" + exportTmp.id
        // Both commands are run with the temp export folder as working folder, so the relative
        // folder name resolves there.
        val dirCMD = s"mkdir $tmpFolderName"
        val rmCMD = s"rm -r $tmpFolderName"
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), Seq(dirCMD))

        // Absolute form of the same folder with a trailing slash, passed as the path prefix so
        // each PDF file name can be appended directly.
        val directory = scala.sys.env.getOrElse(exportEnv, throw new Exception("EXPORT_DIRECTORY is not in .env")) + "tmp/" + tmpFolderName + "/"

        idsDeclaration.zipWithIndex.foreach { case (id, index) =>
          // Checked before each declaration, so an abort request stops the batch between files
          // rather than in the middle of one.
          jobLogUtil.checkExecutionAbort(jobExecutionId)

          // An unknown export type only logs an error and yields Unit, which Try treats as
          // success, so progress still advances for that id.
          Try(exportType match {
            case "exportEmpty" => createEmptyDeclarationWithModel(id, Some(modelName), Some(directory))
            // The Int id is widened to Long for createNotifEditionWithModel, and the implicit job
            // id is picked up from the enclosing scope.
            case "notification" => createNotifEditionWithModel(id, Some(modelName), Some(directory))._1
            case "synthesis" =>
              val (targetpath, _) = createSyntheseWithModel(id, Some(modelName), Some(directory))
              targetpath
            case _ => logUtil.error("Incorrect export type, should be empty or synthetic :\n")
          }) match {
            // Any failure deletes the whole temp folder, including PDFs already written, logs the
            // failed id to the job log and rethrows, so no zip is produced.
            case Failure(err) =>
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), Seq(rmCMD))
              fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for " + exportType + " declaration : " + id, id.toString)
              logUtil.printError(err)
              throw err
            // Progress is the share of ids handled so far, e.g. the 2nd of 3 gives 100.0 * 2 / 3 =
            // 66.666…, passed through roundAt2 before storage.
            case Success(_) => exportTmpDao.setProgress(exportTmp.id, roundAt2(100.0 * (index + 1) / idsDeclaration.length))
          }
        }

        // Zipping and then removing the folder in one script leaves only the archive; the returned
        // name is relative to the temp export folder.
        val zipCMD = s"zip -r $tmpFolderName.zip $tmpFolderName"
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), Seq(zipCMD, rmCMD))
        s"$tmpFolderName.zip"
      }
    )
  }

  /**
   * Notification looked up by declaration id; the default model is searched with that id under the
   * "agriNotification" type.
   */
  def createNotifEditionWithModel(idDeclaration: Long, modelFileName: Option[String] = None, path: Option[String] = None)(implicit jobId: Long): (String, EditionNotif) = {

    val model = modelFileName match {
      case Some(value) => value
      case _ =>
        database.withTransaction { implicit c =>
          EditionUtil.getDefaultModelName(idDeclaration, "agriNotification")
        }
    }

    val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) = extractJasperFiles(model, "agriNotification")
    // This overload of getNotif also returns the year, which is later passed to the template as
    // YEAR.
    val (notif, targetName, year) = notifEdition.getNotif(idDeclaration)
    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName
    }

    // Need to remove \\r\\n and replace by \r\n => Remove too many backslashes before r and n
    // Fields filled with multiple lines content contain /r/n caractere; other backslashes stay escaped
    val notifJsonString = Json.toJson(notif).toString.replace("\\\\r","\\r").replace("\\\\n","\\n")

    // Json.toJson escapes a backslash as a double backslash, so a field holding the two characters
    // backslash and r serializes as \\r; after the collapse above it reads \r, which Jasper's JSON
    // parser decodes as a real carriage return.
    val targetStream: InputStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)

    /* Fills compiled report with parameters */
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("YEAR", year)

    // The template is filled from the in-memory JSON with only the YEAR parameter set.
    val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
    val file: File = new File(outFile)
    val outputSteam = new FileOutputStream(file)
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
    // Deletes the unpacked template only after the PDF stream has been written and closed.
    FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
    (s"EDITION/$targetName", notif)
  }

  /** Create a notification PDF document
    *
    * @param idExploitation The exploitation's id
    * @param year The year
    * @return A name of the file and the JSON object
    */
  def createNotifByYearWithModel(idExploitation: Long, year: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionNotif) = {

    // Here the default model is looked up from the year and exploitation id, not from a
    // declaration id.
    val model = modelFileName match {
      case Some(value) => value
      case _ =>
        database.withTransaction { implicit c =>
          EditionUtil.getDefaultModelName(year, idExploitation, "agriNotification")
        }
    }
    logUtil.debug(s"Model name for notification : $model")

    val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) = extractJasperFiles(model, "agriNotification")
    // This getNotif overload returns no year; the caller's year is used for the YEAR parameter.
    val (notif, targetName) = notifEdition.getNotif(idExploitation, year)
    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case None => editionDirectoryPath + targetName
    }

    // Need to remove \\r\\n and replace by \r\n => Remove too many backslashes before r and n
    // Fields filled with multiple lines content contain /r/n caractere; other backslashes stay escaped
    val notifJsonString = Json.toJson(notif).toString.replace("\\\\r","\\r").replace("\\\\n","\\n")

    val targetStream: InputStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)

    /* Fills compiled report with parameters */
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("YEAR", year)

    val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
    val file: File = new File(outFile)
    val outputSteam = new FileOutputStream(file)
    try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
    FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
    (s"EDITION/$targetName", notif)
  }

  /** Export state's parcels
    *
    * @param message the folder id
    * @param headers request's header
    * @return JSON with the target path of the state parcels file
    */
  def exportStateParcels(message: JsValue, headers: scala.collection.immutable.Map[String, scala.Any], module: String, user: String): String = {

    // The message carries a folder id; the template is always EtatParcellaire.jasper from the
    // fixed "jaspers_export.zip" of the "peritec" type, and no model choice is offered.
    message.validate(InstallationReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate Json to export state parcels :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      idPeritecFolder => {
        val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) =
          extractJasperFiles("jaspers_export.zip", "peritec", "EtatParcellaire.jasper")

        // The file name carries a formatted timestamp so successive exports get distinct names.
        val targetName = s"EtatParcellaire_${DateUtil.formatTimestamp(DateTime.now())}.pdf"
        val outFile = editionDirectoryPath + targetName

        val perimeterFolder = perimetersDao.getFolderById(idPeritecFolder)
        val perimeterFolderParcels = perimetersDao.getFolderStateParcels(idPeritecFolder)

        // The folder is serialized and must be a JSON object, or as[JsObject] throws; ++ adds
        // parcelList, replacing any existing key with that name.
        val stateParcels = (Json.toJson(perimeterFolder)
          .as[JsObject] ++ Json.obj("parcelList" -> Json.toJson(perimeterFolderParcels))).toString

        val targetStream: InputStream = new ByteArrayInputStream(stateParcels.getBytes("UTF-8"))
        val jsonDataSource = new JsonDataSource(targetStream)

        // The template takes no parameters, so an empty map is passed.
        val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
        val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
        val file: File = new File(outFile)
        val outputSteam = new FileOutputStream(file)

        try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
        FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
        val targetpath = s"EDITION/$targetName"
        // stateParcels is already a string, so "edition" holds a JSON string containing serialized
        // JSON, not a nested object.
        Json.obj(
          "targetPath" -> targetpath,
          "edition" -> Json.toJson(stateParcels)
        ).toString()
      }
    )
  }

  /** Export state perimeter
    *
    * @param message Json query
    * @param headers request's header
    * @return JSON with the target path of the state perimeter file
    */
  def exportStatePerimeter(message: JsValue, headers: scala.collection.immutable.Map[String, scala.Any], module: String, user: String): String = {

    // Both folderId and perimeterId are required; missing either gives the 400 response.
    message.validate(folderIdAndPerimeterIdRead).fold(
      error => {
        logUtil.error(s"Error validate Json to export state perimeter :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      idsPeritec => {
        val (idPeritecFolder, idPeritecPerimeter) = idsPeritec
        val (zipDir, editionDirectoryPath, mainJasperPath, jasperDir) =
          extractJasperFiles("jaspers_export.zip", "peritec", "EtatPerimetre.jasper")

        val targetName = s"EtatPerimetre_${DateUtil.formatTimestamp(DateTime.now())}.pdf"
        val outFile = editionDirectoryPath + targetName

        val perimeterFolder = perimetersDao.getFolderById(idPeritecFolder)
        // The perimeter is looked up within its folder, so both ids are passed.
        val perimeter = perimetersDao.getPerimeterById(idPeritecFolder, idPeritecPerimeter)
        // Passing Some(perimeterId) limits the parcel list to that perimeter, unlike the
        // folder-wide list in exportStateParcels.
        val perimeterFolderParcels = perimetersDao.getFolderStateParcels(idPeritecFolder, Some(idPeritecPerimeter))

        // deepMerge lays the perimeter's fields over the folder's, merging nested objects and
        // letting perimeter values win on conflicts: folder {"name":"A","info":{"x":1}} with
        // perimeter {"info":{"y":2}} gives {"name":"A","info":{"x":1,"y":2}}; parcelList is then
        // added on top.
        val stateParcels = (Json.toJson(perimeterFolder)
          .as[JsObject].deepMerge(Json.toJson(perimeter).as[JsObject]) ++ Json.obj("parcelList" -> Json.toJson(perimeterFolderParcels))).toString

        val targetStream: InputStream = new ByteArrayInputStream(stateParcels.getBytes("UTF-8"))
        val jsonDataSource = new JsonDataSource(targetStream)

        val params: util.HashMap[String, Any] = new util.HashMap[String, Any]

        val jasperPrint: JasperPrint = JasperFillManager.fillReport(mainJasperPath, params.asInstanceOf[util.Map[String, AnyRef]], jsonDataSource)
        val file: File = new File(outFile)
        val outputSteam = new FileOutputStream(file)

        try JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam) finally outputSteam.close()
        // Removes the unpacked template folder after the PDF is written, as in the other
        // template-driven methods.
        FileUtil.runCMDInScript(zipDir, Seq(s"rm -rf ${shellQuote(jasperDir)} "))
        val targetpath = s"EDITION/$targetName"

        Json.obj(
          "targetPath" -> targetpath,
          "edition" -> Json.toJson(stateParcels)
        ).toString()
      }
    )
  }
}
