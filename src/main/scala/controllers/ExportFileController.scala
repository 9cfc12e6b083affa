/*
 * Turns a JSON export request into a CSV or Excel file under the upload directory, and answers
 * with the requested path as JSON. exportToFile reads the request and picks a writer by fileType.
 * csvExport and xlsxExport then write the rows, each first passing its target through
 * requireInsideUploadDir, so a path outside uploadDir throws instead of being written.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads}
import util.{AquasysCellStyle, ExcelBuilderUtil, ExportFileUtils}

class ExportFileController @Inject() (implicit logUtil: LogUtil) {
  /**
   * Read once at construction, so a missing variable makes the controller fail to build rather
   * than fail at export time.
   */
  val uploadDir: String = sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in env"))

  /**
   * Expects an object with string fields filePath and fileType, and a data array of rows, each row
   * an array of ExportedData cells.
   */
  val exportToFileInput: Reads[(String, String, Seq[Seq[ExportedData]])] = (
    (JsPath \ "filePath").read[String] and
      (JsPath \ "fileType").read[String] and
      (JsPath \ "data").read[Seq[Seq[ExportedData]]]
    ).tupled

  def exportToFile (message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A malformed request yields a 400 JSON error string instead of throwing, while an unknown
    // fileType throws.
    message.validate(exportToFileInput).fold(
      error => ErrorUtil.jsonError("Can't read export file input : " + error.toString(), 400),
      fileUpload => {
        val (filePath, fileType, data) = fileUpload

        fileType match {
          case "csv" =>
            csvExport(filePath, data)
            Json.obj("filePath" -> filePath).toString()
          // xls requests go through the same XSSFWorkbook writer as xlsx, so the file content is
          // in the xlsx format whatever the extension.
          case "xls" =>
            xlsxExport(filePath, data)
            Json.obj("filePath" -> filePath).toString()
          case "xlsx" =>
            xlsxExport(filePath, data)
            Json.obj("filePath" -> filePath).toString()
          case _ => throw new Exception("Not implemented")
        }
      }
    )
  }

  def xlsxExport (filePath: String, data: Seq[Seq[ExportedData]]) = {
    // Get file
    val tuple = filePath.splitAt(filePath.lastIndexOf("/"))
    val dirPart = tuple._1
    val fileName = tuple._2.replace("/", "")
    val excelFile = new java.io.File(FileUtil.toPath(uploadDir + "/" + dirPart), fileName)
    // The check runs before createFile, so a path escaping uploadDir is refused before anything is
    // created on disk.
    requireInsideUploadDir(excelFile)
    ExportFileUtils.createFile(FileUtil.toPath(uploadDir + "/" + dirPart), fileName)

    val excelFileIS = new java.io.FileInputStream(excelFile)

    val workbook = new XSSFWorkbook()
    try {
    workbook.createSheet()
    val sheet1 = workbook.getSheetAt(0)
    val ACS = new AquasysCellStyle(workbook)
    var rowIndex = 0

    // Each inner sequence becomes one row and each element one cell, left to right from column 0;
    // a missing value is written as an empty string with that cell's type, format and color.
    for (line <- data) {
      var cellIndex = 0
      val row = sheet1.createRow(rowIndex)
      for (d <- line) {
        ExcelBuilderUtil.makeCellValue(d.value.getOrElse(""), row.createCell(cellIndex), ACS, d.cellType, d.format, d.color)
        cellIndex += 1
      }
      rowIndex += 1
    }

    val fos = new java.io.FileOutputStream(excelFile)
    try workbook.write(fos) finally fos.close()
    } finally {
    workbook.close()
    excelFileIS.close()
    }
  }

  def csvExport (filePath: String, data: Seq[Seq[ExportedData]]) {
    var rowIndex = 0
    // filePath is appended to the resolved upload directory as is, with no separator added between
    // them.
    val csvFile = new java.io.File(FileUtil.toPath(FileUtil.toPath(uploadDir)) + filePath)
    requireInsideUploadDir(csvFile)
    val writer = new java.io.BufferedWriter(new java.io
    .FileWriter(csvFile))

    for (jsonRow <- data) {
      val row = new StringBuffer("")

      for (jsonElem <- jsonRow) {
        // Blank values and "[object Object]" become a single space, and line breaks become spaces
        // so each row stays on one output line; a value holding the separator or a double quote is
        // quoted, its quotes doubled.
        val text = jsonElem.value.map(s => if (s == "[object Object]") "" else s.trim).filter(_.nonEmpty).getOrElse(" ").replace("\n", " ").replace("\r", " ")
        val value = if (text.contains(";") || text.contains("\"")) "\"" + text.replace("\"", "\"\"") + "\"" else text
        // Blank values were already turned into a space, so only the first cell finds the row
        // empty; this puts a semicolon between cells and none before the first.
        if (row.length != 0) {
          row.append(";" + value)
        } else {
          row.append(value)
        }
      }

      writer.append(row)
      writer.append(System.lineSeparator())

      rowIndex += 1
    }

    writer.close()
  }

  /**
   * Canonicalizing both sides resolves ".." segments and symbolic links before the prefix test, so
   * a path like "../x" is caught; a failing path throws IllegalArgumentException.
   */
  private def requireInsideUploadDir(file: java.io.File): Unit = {
    val base = new java.io.File(FileUtil.toPath(uploadDir)).getCanonicalFile.toPath
    if (!file.getCanonicalFile.toPath.startsWith(base)) {
      throw new IllegalArgumentException("File path is outside of the upload directory")
    }
  }

}
