/*
 * Tests the export-to-file route. Each test sends a file path, a file type and rows of cell
 * objects, and expects the path echoed back. It then reads the file written under UPLOAD_DIRECTORY
 * and deletes it in a finally.
 */
package controllers

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.UUID

import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.apache.poi.ss.usermodel.{CellType, DateUtil}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import support.TestSupport._

class ExportFileControllerTest {

  private val uploadDir = new File(sys.env("UPLOAD_DIRECTORY"))
  // The upload directory is created up front so files can be resolved there. sys.env throws if
  // UPLOAD_DIRECTORY is unset.
  uploadDir.mkdirs()

  private def exportToFile(message: JsValue): JsValue = {
    app
    Json.parse(call(ExportRouting.EXPORT_TO_FILE, message.toString))
  }

  @Test
  def csvHasOneLinePerRowAndSemicolonsBetweenCells(): Unit = {
    // A random name keeps a test from reading a file left by an earlier run.
    val name = s"export-${UUID.randomUUID()}.csv"
    val answer = exportToFile(Json.obj("filePath" -> name, "fileType" -> "csv", "data" -> Json.arr(
      Json.arr(Json.obj("value" -> "code"), Json.obj("value" -> "name\r\non two lines"), Json.obj("value" -> " ")),
      Json.arr(Json.obj("value" -> 12.5), Json.obj("value" -> "[object Object]"), Json.obj(), Json.obj("value" -> "Pont; \"rive\"")))))
    val file = new File(uploadDir, name)
    try {
      assertEquals(Json.obj("filePath" -> name), answer)
      // The CR and LF become two spaces, and "[object Object]" and a cell without value each
      // become one space. A cell holding a semicolon and quotes is quoted, with its quotes
      // doubled.
      assertEquals(java.util.List.of("code;name  on two lines; ", "12.5; ; ;\"Pont; \"\"rive\"\"\""), Files.readAllLines(file.toPath))
    } finally file.delete()
  }

  @Test
  def xlsxCellsCarryTheirTypesAndFormats(): Unit = {
    val name = s"export-${UUID.randomUUID()}.xlsx"
    val answer = exportToFile(Json.obj("filePath" -> name, "fileType" -> "xlsx", "data" -> Json.arr(Json.arr(
      Json.obj("value" -> "1234.5", "cellType" -> "number", "format" -> "0.00"),
      Json.obj("value" -> "25/12/2020", "cellType" -> "date", "format" -> "dd/MM/yyyy"),
      Json.obj("value" -> "007", "cellType" -> "string")))))
    val file = new File(uploadDir, name)
    try {
      assertEquals(Json.obj("filePath" -> name), answer)
      val workbook = new XSSFWorkbook(new FileInputStream(file))
      val row = workbook.getSheetAt(0).getRow(0)
      assertEquals(1234.5, row.getCell(0).getNumericCellValue, 0)
      assertEquals("0.00", row.getCell(0).getCellStyle.getDataFormatString)
      assertTrue(DateUtil.isCellDateFormatted(row.getCell(1)))
      assertEquals("dd/MM/yyyy", row.getCell(1).getCellStyle.getDataFormatString)
      // "007" stays a string cell and keeps its leading zeros.
      assertEquals(CellType.STRING, row.getCell(2).getCellType)
      assertEquals("007", row.getCell(2).getStringCellValue)
      workbook.close()
    } finally file.delete()
  }

  @Test
  def unreadableInputAnswersTheError400(): Unit =
    // Without a fileType the answer is error 400.
    assertEquals(400, (exportToFile(Json.obj("filePath" -> "x.csv", "data" -> Json.arr())) \ "error").as[Int])

  @Test
  def pathOutsideTheUploadDirectoryIsRefused(): Unit = {
    val name = s"escape-${UUID.randomUUID()}.csv"
    val answer = exportToFile(Json.obj("filePath" -> s"../$name", "fileType" -> "csv", "data" -> Json.arr(Json.arr(Json.obj("value" -> "a")))))
    assertTrue((answer \ "error").isDefined)
    // The ../ path is refused, and nothing is written in the parent directory.
    assertFalse(new File(uploadDir.getParentFile, name).exists())
  }
}
