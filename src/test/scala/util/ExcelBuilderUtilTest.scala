/*
 * Tests ExcelBuilderUtil.makeCellValue on an in-memory workbook. A value that does not parse as
 * its declared type is written as text, and an empty value leaves a blank cell. The "datehour"
 * setting gives a day-and-time format, and a color fills the cell with that RGB. The style is
 * passed explicitly in one test and implicitly in the other.
 */
package util

import org.apache.poi.ss.usermodel.{CellType, DateUtil}
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFWorkbook}
import org.junit.Assert._
import org.junit.Test

class ExcelBuilderUtilTest {

  private val workbook = new XSSFWorkbook()
  private val sheet = workbook.createSheet()
  private val acs = AquasysCellStyle(workbook)

  @Test
  def valuesThatDoNotFitTheirTypeAreWrittenAsText(): Unit = {
    val row = sheet.createRow(0)
    // A decimal comma is not accepted as a number, so the cell keeps the raw string.
    ExcelBuilderUtil.makeCellValue("12,5", row.createCell(0), acs, Some("number"))
    ExcelBuilderUtil.makeCellValue("2020-12-25", row.createCell(1), acs, Some("date"))
    ExcelBuilderUtil.makeCellValue("", row.createCell(2), acs, Some("number"))
    assertEquals("12,5", row.getCell(0).getStringCellValue)
    assertEquals("2020-12-25", row.getCell(1).getStringCellValue)
    assertEquals(CellType.BLANK, row.getCell(2).getCellType)
  }

  @Test
  def dateHourDefaultsToDayAndTimeAndColorFillsTheCell(): Unit = {
    implicit val style: AquasysCellStyle = acs
    val cell = sheet.createRow(1).createCell(0)
    ExcelBuilderUtil.makeCellValue("25/12/2020 10:30:00", cell, settings = Some("datehour"), color = Some((241, 159, 158)))
    assertTrue(DateUtil.isCellDateFormatted(cell))
    assertEquals("dd/MM/yyyy HH:mm:ss", cell.getCellStyle.getDataFormatString)
    // getRGB returns signed Java bytes, so 241 is compared as 241.toByte, which is -15.
    assertArrayEquals(Array[Byte](241.toByte, 159.toByte, 158.toByte),
      cell.getCellStyle.asInstanceOf[XSSFCellStyle].getFillForegroundXSSFColor.getRGB)
  }
}
