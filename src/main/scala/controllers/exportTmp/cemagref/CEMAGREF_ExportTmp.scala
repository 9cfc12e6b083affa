/*
 * Builds a zip of Excel workbooks, one per hydrobiological operation of each selected station, by
 * filling a fixed template sheet. exportCEMAGREF_Model parses the job parameters and makes sure
 * the template exists under the upload directory. It then creates a timestamped work folder and,
 * for each station, calls generateOneFile on every operation in the date range. generateOneFile
 * copies the template to a new file, reopens that copy and writes station, operation, cover,
 * micro-sampling and taxon values into fixed rows and columns. Finally the folder is zipped and
 * removed, the archive may be moved to the requested export directory, and its relative path is
 * returned.
 */
package controllers.exportTmp.cemagref

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.{Files, Paths, StandardCopyOption}
import javax.inject.Inject
import controllers.exportTmp.stationModelFile.StationModelsGlobalParams
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{HydrobioDao, QualitometerDao}
import dao.itf.{CityDao, NetworkDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.itf.hydrobio.{OperationCoverDao, OperationSampleDao}
import fr.aquasys.daeau.quality.model.{HydrobioOperation, QualitometerOperationList}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{DateUtil, FileUtil, MathUtil}
import org.apache.poi.ss.usermodel.{Row, WorkbookFactory}
import org.joda.time.DateTime
import play.api.libs.json._
import _root_.util.{AquasysCellStyle, ExcelBuilderUtil, ExportFileUtils}

/**
 * Every constructor parameter is injected and, because the list is marked implicit, is also in
 * implicit scope inside the class; the DAOs are read on each call and the class keeps no state
 * between exports.
 */
class CEMAGREF_ExportTmp @Inject()(implicit logUtil: LogUtil,
                                   HydrobioDao: HydrobioDao,
                                   exportTmpDao: ExportTmpDao,
                                   qualitometerDao: QualitometerDao,
                                   contributorsDao: ContributorsDao,
                                   cityDao: CityDao,
                                   qualitometerPointDao: QualitometerPointDao,
                                   networkDao: NetworkDao,
                                   sandreCodeDao: SandreCodeDao,
                                   OperationCoverDao: OperationCoverDao,
                                   OperationSampleDao: OperationSampleDao,
                                   TaxonDao: TaxonDao) {
  /**
   * Maps a micro-sampling material code to the label written in column 5; a code absent from this
   * map leaves the cell empty.
   */
  val codeMateriel = List("M1" -> "surber",
    "M3" -> " drague",
    "M4" -> " drague",
    "D0" -> " drague",
    "M14" -> " drague",
    "M7" -> "substrat artificiel").toMap
  /**
   * Keys are Doubles because the water height is looked up directly with the sample's numeric
   * value; the map is applied as a function, so any value other than 0.0 to 6.0 throws
   * NoSuchElementException.
   */
  val codeWaterHeight = List(
    0.0 -> "Inconnue",
    1.0 -> "M6",
    2.0 -> "M4",
    3.0 -> "M7",
    4.0 -> "M8",
    5.0 -> "M9",
    6.0 -> "M10"
  ).toMap

  /**
   * Returns the archive path relative to the upload directory, for example
   * "EXPORT/tmp/export_CEMAGREF_<millis>.zip" when no exportDir is given; every failure is logged
   * to the job and rethrown, so a caller gets either a path or an exception.
   */
  def exportCEMAGREF_Model(exportTmp: ExportTmp, jobExecutionId: Long): String = {
    // A missing params string fails immediately, before any folder or file is created.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[StationModelsGlobalParams].fold(
      error => {
        // Invalid JSON parameters are recorded in both the job log and the application log before
        // the job is aborted.
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString(), "")
        logUtil.error(error.toString())
        throw new Exception("Bad input")
      },
      (params: StationModelsGlobalParams) => {
        // The upload directory must come from the environment; the template, and the target of any
        // final move, are resolved under it.
        val uploadDir = sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in .env"))
        // The template is fetched only when it is absent, by shell commands that first create its
        // folder and then download it there, so later exports reuse the local copy.
        if (!new File(
          FileUtil.toPath(uploadDir + "/MODELES/QUALITE/CEMAGREF/CEMAGREF_MODELE.xlsx")).exists()) {
          FileUtil.runCMDInScript(FileUtil.toPath(uploadDir + "/MODELES/QUALITE"), List("mkdir CEMAGREF"))
          FileUtil.runCMDInScript(FileUtil.toPath(uploadDir + "/MODELES/QUALITE/CEMAGREF"), List(
            "wget https://models.example/contents/MODELES/QUALITE/CEMAGREF/CEMAGREF_MODELE.xlsx"))
        }
        val modelFile = new File(
          FileUtil.toPath(uploadDir + "/MODELES/QUALITE/CEMAGREF/") + "CEMAGREF_MODELE.xlsx")

        // The folder name carries the current epoch milliseconds, so two exports started in
        // different milliseconds get separate folders; a leftover folder with the same name is
        // deleted first.
        val dirName: String = "export_CEMAGREF_" + new DateTime().getMillis
        if (new File(ExportFileUtils.getTmpExportDirectoryName() + "/" + dirName).exists()) {
          FileUtil.rmFiles(ExportFileUtils.getTmpExportDirectoryName() + "/" + dirName)
        }
        val dirCMD: String = "mkdir " + dirName
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), List(dirCMD))

        // An empty station list ends the job with NOTHING_TO_DO; this check runs after the work
        // folder has been created.
        if (params.exportData.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
          throw new Exception("Nothing to export")
        }

        val fullDir = FileUtil.toPath(ExportFileUtils.getTmpExportDirectoryName() + "/" + dirName)

        // These reference lists are read once and shared by every generated file instead of being
        // queried per operation.
        val frTypes = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.RIVIERE")
        val listStability = sandreCodeDao.getSandreList("PRELEVEMENTS.STABILITE")
        val taxonsRef = TaxonDao.getAll
        params.exportData.zipWithIndex.foreach(t => {
          val stationParams = t._1
          val index = t._2
          val operations: Seq[HydrobioOperation] = HydrobioDao.getHydrobioOperations(idStationMesure = stationParams.station.id,
            startDate = params.startDate, endDate = params.endDate)
          // The station must exist: get throws when getWithLinks finds nothing, which stops the
          // whole export.
          val qualito: QualitometerWithLinks = qualitometerDao.getWithLinks(stationParams.station.id).get
          operations.foreach(op => {
            try {
              generateOneFile(op, fullDir, modelFile, qualito, frTypes, listStability, taxonsRef)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File(s) exported for station" + stationParams.station.code.getOrElse(""), stationParams.station.code.getOrElse(""))
              // With 3 stations the first gives 33.33 and the last 100. Progress is only updated
              // after an operation succeeds, so a station with no operations leaves it unchanged.
              exportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100.0 * (index + 1) / params.exportData.length))
            } catch {
              // The error is rethrown, so the first failing operation aborts every remaining
              // station and no zip is produced.
              case e: Throwable =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR,
                  "Error during export for station " + stationParams.station.code.getOrElse("") +
                    " on operation " + DateUtil.getDate(op.dateStart), stationParams.station.code.getOrElse(""))
                logUtil.printError(e)
                e.printStackTrace()
                throw e
            }
          })
        })

        // Both commands run in the temporary export directory and in this order, so the folder is
        // removed only after it has been archived.
        val zipCMD: String = "zip -r " + dirName + ".zip " + dirName
        val rmCMD: String = "rm -r " + dirName
        val exportDir = params.exportDir.getOrElse("EXPORT/tmp")
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), List(zipCMD, rmCMD))
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
        // When exportDir is the default "EXPORT/tmp", source and target are the same file and no
        // move happens.
        if ("EXPORT/tmp/" + dirName + ".zip" != exportDir + "/" + dirName + ".zip") {
          val baseDir = Paths.get(uploadDir).toAbsolutePath.normalize()
          val source = baseDir.resolve("EXPORT/tmp/" + dirName + ".zip").normalize()
          val target = baseDir.resolve(exportDir + "/" + dirName + ".zip").normalize()
          // After normalisation an exportDir such as "../other" would resolve outside the upload
          // directory; such a target is refused before anything is moved.
          if (!target.startsWith(baseDir)) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid export directory : " + exportDir, "")
            throw new Exception("Invalid export directory")
          }
          Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
        exportDir + "/" + dirName + ".zip"
      }
    )
  }

  /**
   * Writes one workbook for one operation into fullDir; the template file is only read, never
   * modified.
   */
  def generateOneFile(op: HydrobioOperation, fullDir: String, modelFile: File, station: QualitometerWithLinks, frTypes: Seq[SandreCode], listStability: Seq[SandreCode], taxonsRef: Seq[Taxon]): Unit = {


    // The template is first saved unchanged under the new name, and the workbook is then reopened
    // from that copy so all later edits go to the station file.
    var excelFile = new FileInputStream(modelFile)
    var workbook = WorkbookFactory.create(excelFile)

    // The name combines the station code and the operation start formatted as day, month, year,
    // hour, minute and second; station.code and op.dateStart must both be defined or get throws.
    val fileName: String = "CEMAGREF_" + station.code.get + "_" + op.dateStart.get.toString("ddMMYYYY_HHmmss") + ".xlsx"
    ExportFileUtils.createFile(fullDir, fileName)
    val stationFile = new File(fullDir + fileName)

    val fos: FileOutputStream = new FileOutputStream(stationFile)
    workbook.write(fos)
    fos.close()
    excelFile.close()

    excelFile = new FileInputStream(stationFile)
    workbook = WorkbookFactory.create(excelFile)
    try {

    // The cell style helper is bound to this workbook and passed implicitly to each makeCellValue
    // call below.
    implicit val ACS: AquasysCellStyle = AquasysCellStyle(workbook)
    val green: Option[(Int, Int, Int)] = Some((204, 255, 204))
    val red: Option[(Int, Int, Int)] = Some((241, 159, 158))
    val grey: Option[(Int, Int, Int)] = Some((192, 192, 192))
    val sheet = workbook.getSheetAt(0)

    // The destructuring pattern requires exactly one contributor for the id; zero or several
    // results raise a MatchError.
    val Seq(producer) = contributorsDao.getCodesWithIds(
      Seq(op.producer.getOrElse(throw new Exception("No producer on operation !")).toInt)
    )
    val Seq(determiner) = contributorsDao.getCodesWithIds(
      Seq(op.determiner.getOrElse(throw new Exception("No determiner on operation !")).toInt)
    )
    val city = cityDao.getCityName(station.townCode)
    // Points are looked up for the operation's support and then matched on the numeric value of
    // their code against op.point, so "01" and "1" are treated as equal; no match aborts the file.
    val samplePoint = qualitometerPointDao.find(station.id.get, Some(op.support.get.toInt.toString)).getOrElse(Nil)
      .find(_.codepoint.get.toInt == op.point.get.toInt)
      .getOrElse(throw new Exception("Can't find sample point !"))
    // Only the first linked network is used, and only its sandre code is written.
    val network = station.link_networks.getOrElse(Seq()).headOption.flatMap(n => networkDao.find(n.idNetwork.get)).flatMap(_.sandreCode)
    val recs = OperationCoverDao.getAllOperation(station.id.get, op.id)
    val microSamplings = OperationSampleDao.getAllOperation(station.id.get, op.id)
    val taxons: Seq[QualitometerOperationList] = HydrobioDao.getOperationList(station.id.get.toInt, op.id.toInt)

    val string = Some("string")
    val date = Some("date")
    // Row and column indices are fixed positions in the template sheet, so any change to the
    // template layout must be mirrored here.
    var row: Row = sheet.getRow(22)
    ExcelBuilderUtil.makeCellValue(producer.siret.getOrElse(throw new Exception("Producer has no siret")), row.getCell(0), settings = string, color = green)
    ExcelBuilderUtil.makeCellValue(station.code.get, row.getCell(1), settings = string, color = green)
    ExcelBuilderUtil.makeCellValue(station.river.getOrElse(""), row.getCell(2), color = green)
    ExcelBuilderUtil.makeCellValue(station.name.getOrElse(""), row.getCell(3), color = green)
    ExcelBuilderUtil.makeCellValue(city.getOrElse(""), row.getCell(4), color = green)
    ExcelBuilderUtil.makeCellValue(station.townCode.getOrElse(""), row.getCell(5), settings = string, color = green)
    ExcelBuilderUtil.makeCellValue(station.x.map(_.toString).getOrElse(""), row.getCell(6), color = green)
    ExcelBuilderUtil.makeCellValue(station.y.map(_.toString).getOrElse(""), row.getCell(7), color = green)
    ExcelBuilderUtil.makeCellValue(station.altitude.map(_.toString).getOrElse(""), row.getCell(8), color = green)
    ExcelBuilderUtil.makeCellValue(network.getOrElse(""), row.getCell(9), color = green)
    ExcelBuilderUtil.makeCellValue(samplePoint.x.map(_.toString).getOrElse(""), row.getCell(10), color = green)
    ExcelBuilderUtil.makeCellValue(samplePoint.y.map(_.toString).getOrElse(""), row.getCell(11), color = green)
    ExcelBuilderUtil.makeCellValue(samplePoint.xDownstream.map(_.toString).getOrElse(""), row.getCell(12), color = green)
    ExcelBuilderUtil.makeCellValue(samplePoint.yDownstream.map(_.toString).getOrElse(""), row.getCell(13), color = green)
    ExcelBuilderUtil.makeCellValue(samplePoint.flowWidth.map(_.toString).getOrElse(""), row.getCell(14), color = green)
    ExcelBuilderUtil.makeCellValue(op.length.map(_.toString).getOrElse(""), row.getCell(15), color = green)

    row = sheet.getRow(25)
    ExcelBuilderUtil.makeCellValue(producer.name.getOrElse(""), row.getCell(0), color = red)
    // the comment is only written when it contains no space
    ExcelBuilderUtil.makeCellValue(if (!op.comment.getOrElse("").contains(" ")) op.comment.getOrElse("") else "", row.getCell(1), settings = string, color = red)
    ExcelBuilderUtil.makeCellValue(samplePoint.identifier.getOrElse(""), row.getCell(2), settings = string, color = red)
    ExcelBuilderUtil.makeCellValue(DateUtil.getDate(op.dateStart), row.getCell(3), settings = date, color = red)
    ExcelBuilderUtil.makeCellValue(determiner.siret.getOrElse(throw new Exception("Determiner has no siret")), row.getCell(4), settings = string, color = red)
    ExcelBuilderUtil.makeCellValue(determiner.name.getOrElse(""), row.getCell(5), color = red)
    // The station's French type code is resolved to its label through the list loaded once by the
    // caller; an unknown code leaves the cell empty.
    ExcelBuilderUtil.makeCellValue(station.frType.flatMap(
      f => frTypes.find(t => t.code == f.toInt).map(_.name)
    ).getOrElse(""), row.getCell(6), color = red)

    // Row 38 holds these station header cells in columns 0 to 4, while the cover loop below writes
    // columns 7 to 9 of rows 38 to 49.
    row = sheet.getRow(38)
    ExcelBuilderUtil.makeCellValue(station.code.getOrElse(""), row.getCell(0), settings = string, color = grey)
    ExcelBuilderUtil.makeCellValue(station.river.getOrElse(""), row.getCell(1), color = grey)
    ExcelBuilderUtil.makeCellValue(station.name.getOrElse(""), row.getCell(2), color = grey)
    ExcelBuilderUtil.makeCellValue(DateUtil.getDate(op.dateStart), row.getCell(3), settings = date, color = grey)
    ExcelBuilderUtil.makeCellValue(op.averageWidth.map(_.toString).getOrElse(""), row.getCell(4), color = green)

    row = sheet.getRow(40)
    ExcelBuilderUtil.makeCellValue(op.resultComment.getOrElse(""), row.getCell(0), settings = string, color = green)
    // The twelve substrate codes are paired in order with rows 38 to 49, so "S1" fills row 38,
    // "S28" row 41 and "S29" row 49; every one of them must have a cover record or the file fails.
    for ((substrat, rowIdx) <- Seq(1, 2, 3, 28, 24, 30, 9, 10, 11, 25, 18, 29).map("S" + _).zip(38 to 49)) {
      val rec = recs.find(r => r.substrateCode.contains(substrat)).getOrElse(throw new Exception("Recovery " + substrat + " not found"))
      row = sheet.getRow(rowIdx)
      ExcelBuilderUtil.makeCellValue(rec.shoreCover.map(_.toString).getOrElse(""), row.getCell(7), color = green)
      // The channel value falls back to the generic cover when no channel cover is recorded.
      ExcelBuilderUtil.makeCellValue(rec.channelCover.orElse(rec.cover).map(_.toString).getOrElse(""), row.getCell(8), color = green)
      ExcelBuilderUtil.makeCellValue(rec.intermediateCover.map(_.toString).getOrElse(""), row.getCell(9), color = green)
    }

    // Rows 71 to 82 likewise share row 71 between the header in columns 0 and 1 and the first
    // micro-sampling in columns 3 to 10.
    row = sheet.getRow(71)
    ExcelBuilderUtil.makeCellValue(station.code.getOrElse(""), row.getCell(0), color = grey)
    ExcelBuilderUtil.makeCellValue(DateUtil.getDate(op.dateStart), row.getCell(1), settings = date, color = grey)
    // Codes "P1" to "P12" map to rows 71 to 82, and all twelve samples must exist with substrate,
    // speed class and phase set.
    for ((codePrel, rowIdx) <- (1 to 12).map("P" + _).zip(71 to 82)) {
      val sample = microSamplings.find(_.sampleCode.contains(codePrel))
        .getOrElse(throw new Exception("Microsampling " + codePrel + " not found"))
      row = sheet.getRow(rowIdx)
      ExcelBuilderUtil.makeCellValue(sample.substrateCode.getOrElse(throw new Exception("Substrate code not defined for microsampling " + codePrel)), row.getCell(3), color = green)
      // The speed class is written with an "N" prefix, so a stored 3.0 becomes "N3".
      ExcelBuilderUtil.makeCellValue("N" + sample.speedClass.getOrElse(throw new Exception("Speed class not defined for microsampling " + codePrel)).toInt, row.getCell(4), color = green)
      ExcelBuilderUtil.makeCellValue(sample.material.flatMap(codeMateriel.get).getOrElse(""), row.getCell(5), color = green)
      ExcelBuilderUtil.makeCellValue(sample.phase.map { p =>
        // Phase 1 to 4 selects "A", "B", "C" or "C'"; any other value throws an index error.
        Seq("A", "B", "C", "C'")(p.toInt - 1)
      }.getOrElse(throw new Exception("Phase code not defined for microsampling " + codePrel)), row.getCell(6), color = green)
      ExcelBuilderUtil.makeCellValue(sample.waterHeight.map(codeWaterHeight).getOrElse("Inconnue"), row.getCell(7), color = green)
      ExcelBuilderUtil.makeCellValue(sample.sealing.map(_.toInt.toString).getOrElse(""), row.getCell(8), color = green)
      // The stored stability code is replaced by its label from the stability list; an unknown
      // code leaves the cell empty.
      ExcelBuilderUtil.makeCellValue(sample.stability.flatMap(s => listStability.find(_.code == s)).map(_.name).getOrElse(""), row.getCell(9), color = green)
      ExcelBuilderUtil.makeCellValue(sample.vegetation.getOrElse(""), row.getCell(10), color = green)
    }

    row = sheet.getRow(93)
    ExcelBuilderUtil.makeCellValue(station.code.getOrElse(""), row.getCell(0), color = grey)
    ExcelBuilderUtil.makeCellValue(DateUtil.getDate(op.dateStart), row.getCell(1), settings = date, color = grey)
    // Taxa fill consecutive rows from 93 with no upper limit, so each row 93 plus index must
    // already exist in the template, because getRow returns null for rows never created.
    taxons.zipWithIndex.foreach { t =>
      val taxon = t._1
      val idx = t._2
      val taxonCode = taxon.taxon.getOrElse(throw new Exception("Taxon undefined !"))
      // Every taxon must appear in the reference list passed in by the caller, otherwise the whole
      // file fails.
      val tRef = taxonsRef.find(_.code == taxonCode)
        .getOrElse(throw new Exception("Taxon not found on referentials : " + taxonCode))
      row = sheet.getRow(93 + idx)
      // The latin name is preferred, with the plain name as fallback.
      ExcelBuilderUtil.makeCellValue(tRef.latinName.orElse(tRef.name).getOrElse(""), row.getCell(2), settings = string, color = green)
      ExcelBuilderUtil.makeCellValue(taxonCode, row.getCell(3), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationA.map(_.toString).getOrElse(""), row.getCell(4), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationB.map(_.toString).getOrElse(""), row.getCell(5), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationC.map(_.toString).getOrElse(""), row.getCell(6), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationC2.map(_.toString).getOrElse(""), row.getCell(7), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP1.map(_.toString).getOrElse(""), row.getCell(8), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP2.map(_.toString).getOrElse(""), row.getCell(9), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP3.map(_.toString).getOrElse(""), row.getCell(10), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP4.map(_.toString).getOrElse(""), row.getCell(11), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP5.map(_.toString).getOrElse(""), row.getCell(12), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP6.map(_.toString).getOrElse(""), row.getCell(13), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP7.map(_.toString).getOrElse(""), row.getCell(14), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP8.map(_.toString).getOrElse(""), row.getCell(15), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP9.map(_.toString).getOrElse(""), row.getCell(16), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP10.map(_.toString).getOrElse(""), row.getCell(17), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP11.map(_.toString).getOrElse(""), row.getCell(18), color = green)
      ExcelBuilderUtil.makeCellValue(taxon.enumerationP12.map(_.toString).getOrElse(""), row.getCell(19), color = green)
    }
    // The finished workbook overwrites the copy saved earlier under the same file name.
    val fos2: FileOutputStream = new FileOutputStream(stationFile)
    try workbook.write(fos2) finally fos2.close()
    } finally {
    workbook.close()
    excelFile.close()
    }
  }
}
