/*
 * Works out where report models and export outputs live on disk. MODELS_DIRECTORY and
 * EXPORT_DIRECTORY set the locations, and when either is unset the code falls back to directories
 * under ./conf/testFiles. A model lookup picks a subfolder from the station type and returns the
 * model only if it already exists. Result and temp-file helpers go through getFile, which creates
 * the file before checking it.
 */
package util

import java.io.File

import constants.StationTypeConstants
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.FileUtil

object ExportFileUtils {
  val urlPictures = "URL_UTILS"
  val dirPicturesEnv = "PICTURES_DIRECTORY"
  val map_suffix = "_carte"
  val site_suffix = "_site"
  val picturesExtensions: Seq[String] = Seq(
    ".jpg", ".JPG", ".jpeg", ".JPEG", ".png", ".PNG", ".gif", ".GIF", ".img",
    ".IMG", ".jpe", ".JPE", ".bmp", ".BMP", ".tif", ".TIF")

  def getModelFile(modelName: String, stationType: String): Option[File] = {
    val envDirectory = System.getenv("MODELS_DIRECTORY")
    implicit val logger = new LogUtil()

    // Without MODELS_DIRECTORY, models are read from the local test resources
    val directoryName: String = if (envDirectory == null) {
      localRessource("/testFiles/")
    } else {
      // Subfolder names are appended with no separator, so MODELS_DIRECTORY must end with one. For
      // example, "agrisynthese" gives MODELS_DIRECTORY + "AGRI/SYNTHESES/", and unmatched types
      // use the root itself.
      stationType.toLowerCase() match {
        case StationTypeConstants.STATION_TYPE_PIEZOMETER =>
          envDirectory + "PIEZOMETRIE/"
        case StationTypeConstants.STATION_TYPE_QUALITOMETER =>
          envDirectory + "QUALITE/"
        case StationTypeConstants.STATION_TYPE_PLUVIOMETER =>
          envDirectory + "PLUVIOMETRIE/"
        case StationTypeConstants.STATION_TYPE_HYDROMETER =>
          envDirectory + "HYDROMETRIE/"
        case StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH =>
          envDirectory + "QUALITE/BILANS/"
        case "agrideclaration" =>
          envDirectory + "AGRI/DECLARATIONS/"
        case "agrisynthese" =>
          envDirectory + "AGRI/SYNTHESES/"
        case "agrinotification" =>
          envDirectory + "AGRI/NOTIFICATIONS/"
        case "peritec" =>
          envDirectory + "PERITEC/"
        case "bulletins" =>
          envDirectory + "BULLETINS/"
        case _ =>
          envDirectory
      }
    }
    println(directoryName)
    println(modelName)
    // A missing model gives None; unlike getFile, nothing is created.
    Some(new File(directoryName + "/" + modelName)).filter(_.exists())
  }

  def getTmpExportDirectoryName(): String =
    // With EXPORT_DIRECTORY set, its tmp subfolder is created before being returned. The local
    // resultZip fallback is returned as is.
    System.getenv("EXPORT_DIRECTORY") match {
      case null =>
        localRessource("/testFiles/resultZip/")
      case dir =>
        FileUtil.createDir(System.getenv("EXPORT_DIRECTORY") + "/tmp")
        System.getenv("EXPORT_DIRECTORY") + "/tmp"
    }

  def getResultFile(outputFileName: String, extension: String = ".docx"): Option[File] =
    getFile(getExportDirectoryName, outputFileName + extension)

  def createTmpFile(fileName: String, extension: String = ".docx"): File =
    // The .get relies on getFile having just created the file. For example, "report" gives
    // "report.tmp.docx" in the export directory.
    getFile(getExportDirectoryName, fileName+".tmp"+extension).get

  def getExportDirectoryName: String = System.getenv("EXPORT_DIRECTORY") match {
    case null =>
      localRessource("/testFiles/resultExport/")
    case str =>
      System.getenv("EXPORT_DIRECTORY")
  }

  /**
   * Turns a name under ./conf into a canonical absolute path with a trailing slash.
   */
  def localRessource(name: String): String = {
    new File("./conf/" + name).getCanonicalPath + "/"
  }

  // Creates the file when missing, then returns it if it exists
  def getFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    // An absent file is created empty here, so a missing result comes back as an empty file
    // rather than None.
    createFile(directoryName, fileName)
    if (fileResult.exists()) Some(fileResult)
    else None
  }

  /**
   * Returns Some only when this call created the file, and None when it already existed; getFile
   * ignores that result.
   */
  def createFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    if (!fileResult.exists()) {
      fileResult.createNewFile()
      Option(fileResult)
    }
    else
      None
  }
}
