/*
 * Exports a sequence of research results to a single-sheet Excel workbook, in a directory built
 * from the EXPORT_DIRECTORY environment variable plus a caller-supplied sub-path, and reports
 * progress to the job log of the given execution. buildXLSX resolves and creates the directory,
 * writes a header row through createRowHeader and then one 36-column row per result, and saves the
 * workbook under a timestamped file name. Header and data rows share the column indices 0 to 35,
 * so a column change must be made in both methods. When the variable is unset, nothing is written
 * and an error is logged instead.
 */
package norraTor.builder

import java.io.{File, FileOutputStream}

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StringUtil}
import javax.inject.Inject
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import norraTor.domain.ResearchResult

/**
 * Both helpers arrive as implicit constructor parameters: LogUtil takes process-level messages,
 * while JobLogUtil takes messages tied to a jobExecutionId.
 */
class BuilderXLSX @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil) {

  /**
   * name becomes the file-name prefix and additionalPath is appended to the export root. The
   * method returns Unit, so callers learn the outcome only through the job log and
   * setFileProcessed.
   */
  def buildXLSX(researchResults: Seq[ResearchResult], name: String, additionalPath: String, jobExecutionId: Long) : Unit = {
    // This match is the only gate: without the variable, no directory or file is touched.
    sys.env.get("EXPORT_DIRECTORY")  match {
      case Some(directoryPath) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO,"Création du fichier Excel","")

        // The root goes through StringUtil.getPath, then additionalPath is joined by plain string
        // concatenation and the result goes through getPath again.
        val baseDir : String = StringUtil.getPath(directoryPath)
        val directory = StringUtil.getPath(baseDir + additionalPath)

        // mkdirs returns false both when the directory already exists and when creation fails, so
        // only a new directory is logged. A failed creation surfaces later, when FileOutputStream
        // cannot open the file inside the try below.
        if(new File(directory).mkdirs()){
          LogUtil.info("Create directory " + directory)
        }

        // The millisecond timestamp stops repeated exports with the same name from overwriting
        // each other: name "export" with getMillis 1234 gives export_1234.xlsx. Two calls in the
        // same millisecond with the same name still target one file.
        val fileName = name + "_" +DateTime.now().getMillis+".xlsx"

        val file = new File(directory + File.separator + fileName)

        val workbook = new XSSFWorkbook()
        val currentSheet = workbook.createSheet("Export")

        // Row 0 holds the header, so data rows must start at index 1.
        val rowHeader = currentSheet.createRow(0)
        createRowHeader(rowHeader)

        // nbRow is incremented before createRow, so the first result lands in row 1 and the n-th
        // in row n. Empty input yields a file with only the header.
        var nbRow = 0
        for (researchResult <- researchResults){
            nbRow = nbRow + 1
            val row = currentSheet.createRow(nbRow)

            // Every None falls back to an empty string, so each data row always gets all 36 cells,
            // some holding blank text.
            row.createCell(0, CellType.STRING).setCellValue(researchResult.code.getOrElse(""))
            row.createCell(1, CellType.STRING).setCellValue(researchResult.name.getOrElse(""))
            row.createCell(2, CellType.STRING).setCellValue(researchResult.townCode.getOrElse(""))
            row.createCell(3, CellType.STRING).setCellValue(researchResult.townName.getOrElse(""))
            // Optional numeric fields are turned into text with toString, so Some(2.5) becomes
            // "2.5" and None becomes "". Either way the String overload of setCellValue is called.
            row.createCell(4, CellType.NUMERIC).setCellValue(researchResult.x.map(_.toString).getOrElse(""))
            row.createCell(5, CellType.NUMERIC).setCellValue(researchResult.y.map(_.toString).getOrElse(""))
            row.createCell(6, CellType.NUMERIC).setCellValue(researchResult.z.map(_.toString).getOrElse(""))
            row.createCell(7, CellType.NUMERIC).setCellValue(researchResult.projection.map(_.toString).getOrElse(""))
            row.createCell(8, CellType.STRING).setCellValue(researchResult.startDate.getOrElse(""))
            row.createCell(9, CellType.STRING).setCellValue(researchResult.endDate.getOrElse(""))
            row.createCell(10, CellType.STRING).setCellValue(researchResult.paramCode.getOrElse(""))
            row.createCell(11, CellType.STRING).setCellValue(researchResult.paramName.getOrElse(""))
            row.createCell(12, CellType.STRING).setCellValue(researchResult.lastResult.getOrElse(""))
            row.createCell(13, CellType.STRING).setCellValue(researchResult.dateLastResult.getOrElse(""))
            row.createCell(14, CellType.STRING).setCellValue(researchResult.min.getOrElse(""))
            row.createCell(15, CellType.STRING).setCellValue(researchResult.dateMin.getOrElse(""))
            row.createCell(16, CellType.NUMERIC).setCellValue(researchResult.mean.map(_.toString).getOrElse(""))
            row.createCell(17, CellType.STRING).setCellValue(researchResult.max.getOrElse(""))
            row.createCell(18, CellType.STRING).setCellValue(researchResult.dateMax.getOrElse(""))
            row.createCell(19, CellType.STRING).setCellValue(researchResult.p90.getOrElse(""))
            row.createCell(20, CellType.STRING).setCellValue(researchResult.dateP90.getOrElse(""))
            row.createCell(21, CellType.STRING).setCellValue(researchResult.unitCode.getOrElse(""))
            row.createCell(22, CellType.STRING).setCellValue(researchResult.unitSymbol.getOrElse(""))
            row.createCell(23, CellType.STRING).setCellValue(researchResult.supportCode.getOrElse(""))
            row.createCell(24, CellType.STRING).setCellValue(researchResult.supportName.getOrElse(""))
            row.createCell(25, CellType.STRING).setCellValue(researchResult.fractionCode.getOrElse(""))
            row.createCell(26, CellType.STRING).setCellValue(researchResult.fractionName.getOrElse(""))
            row.createCell(27, CellType.NUMERIC).setCellValue(researchResult.threshold0.map(_.toString).getOrElse(""))
            row.createCell(28, CellType.NUMERIC).setCellValue(researchResult.threshold1.map(_.toString).getOrElse(""))
            row.createCell(29, CellType.NUMERIC).setCellValue(researchResult.threshold2.map(_.toString).getOrElse(""))
            row.createCell(30, CellType.NUMERIC).setCellValue(researchResult.threshold3.map(_.toString).getOrElse(""))
            row.createCell(31, CellType.NUMERIC).setCellValue(researchResult.threshold4.map(_.toString).getOrElse(""))
            row.createCell(32, CellType.NUMERIC).setCellValue(researchResult.valueThreshold1.map(_.toString).getOrElse(""))
            row.createCell(33, CellType.NUMERIC).setCellValue(researchResult.valueThreshold2.map(_.toString).getOrElse(""))
            row.createCell(34, CellType.NUMERIC).setCellValue(researchResult.valueThreshold3.map(_.toString).getOrElse(""))
            row.createCell(35, CellType.NUMERIC).setCellValue(researchResult.valueThreshold4.map(_.toString).getOrElse(""))
        }

        // This try covers opening the stream, writing, and both job-log calls. Its finally closes
        // the workbook whether or not an exception occurred.
        try {
          val fileOutputStream = new FileOutputStream(file)

          //Write the workbook in file system
          // The stream is closed before the file is reported as processed, so the job log points
          // at a fully written file.
          try workbook.write(fileOutputStream) finally fileOutputStream.close()

          // The file name is passed as an extra argument alongside the message that carries the
          // full path.
          JobLogUtil.log(jobExecutionId, JobState.INFO,"Fichier Excel créé avec succès: " + file.getPath,"", file.getName)
          // The file is marked processed only after the write and the success log have both
          // completed. Any earlier exception skips this step.
          JobLogUtil.setFileProcessed(file, jobExecutionId)
        } catch {
          // The exception is logged and its stack trace printed, but it is not rethrown, so
          // callers cannot tell failure from success by the return.
          case e : Exception =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR,"Erreur lors de la création du fichier Excel: " + e.getMessage,"")
            e.printStackTrace()
        } finally workbook.close()

      // With no export root, there is nowhere to write. The error is reported both to the job and
      // to the process log.
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR,"Le répertoire d'export n'existe pas","")
        LogUtil.error("Export directory undefined")
    }
  }

  /**
   * Labels the 36 columns using the same indices and cell types as the data rows in buildXLSX.
   */
  private def createRowHeader(row: org.apache.poi.ss.usermodel.Row) : Unit = {
    row.createCell(0, CellType.STRING).setCellValue("Code")
    row.createCell(1, CellType.STRING).setCellValue("Nom")
    row.createCell(2, CellType.STRING).setCellValue("Code postal")
    row.createCell(3, CellType.STRING).setCellValue("Commune")
    row.createCell(4, CellType.NUMERIC).setCellValue("x")
    row.createCell(5, CellType.NUMERIC).setCellValue("y")
    row.createCell(6, CellType.NUMERIC).setCellValue("z")
    row.createCell(7, CellType.NUMERIC).setCellValue("Projection")
    row.createCell(8, CellType.STRING).setCellValue("Date de début")
    row.createCell(9, CellType.STRING).setCellValue("Date de fin")
    row.createCell(10, CellType.STRING).setCellValue("Code paramètre")
    row.createCell(11, CellType.STRING).setCellValue("Nom paramètre")
    row.createCell(12, CellType.STRING).setCellValue("Dernier résultat")
    row.createCell(13, CellType.STRING).setCellValue("Date dernier résultat")
    row.createCell(14, CellType.STRING).setCellValue("Minimum")
    row.createCell(15, CellType.STRING).setCellValue("Date minimum")
    row.createCell(16, CellType.NUMERIC).setCellValue("Moyenne")
    row.createCell(17, CellType.STRING).setCellValue("Maximum")
    row.createCell(18, CellType.STRING).setCellValue("Date maximum")
    row.createCell(19, CellType.STRING).setCellValue("P90")
    row.createCell(20, CellType.STRING).setCellValue("Date P90")
    row.createCell(21, CellType.STRING).setCellValue("Code unité")
    row.createCell(22, CellType.STRING).setCellValue("Unité")
    row.createCell(23, CellType.STRING).setCellValue("Code support")
    row.createCell(24, CellType.STRING).setCellValue("Nom support")
    row.createCell(25, CellType.STRING).setCellValue("Code fraction")
    row.createCell(26, CellType.STRING).setCellValue("Nom fraction")
    // Columns 27 to 31 hold counts of conforming results and threshold exceedances, filled from
    // threshold0 to threshold4. Columns 32 to 35 hold the threshold values, filled from
    // valueThreshold1 to valueThreshold4.
    row.createCell(27, CellType.NUMERIC).setCellValue("Nombre de résultats conformes")
    row.createCell(28, CellType.NUMERIC).setCellValue("Nombre de dépassement seuil 1")
    row.createCell(29, CellType.NUMERIC).setCellValue("Nombre de dépassement seuil 2")
    row.createCell(30, CellType.NUMERIC).setCellValue("Nombre de dépassement seuil 3")
    row.createCell(31, CellType.NUMERIC).setCellValue("Nombre de dépassement seuil 4")
    row.createCell(32, CellType.NUMERIC).setCellValue("Valeur seuil 1")
    row.createCell(33, CellType.NUMERIC).setCellValue("Valeur seuil 2")
    row.createCell(34, CellType.NUMERIC).setCellValue("Valeur seuil 3")
    row.createCell(35, CellType.NUMERIC).setCellValue("Valeur seuil 4")
  }

}
