package util

import fr.aquasys.daeau.export.ExportedData
import org.apache.poi.ss.usermodel.{Cell, CellStyle, CellType, Workbook}
import org.joda.time.format.DateTimeFormat

import scala.util.Try

/**
 * Writes typed cells: the cell type ("string", "number", "integer", "date", "datehour", "right")
 * decides how the text value is stored, and its style comes from AquasysCellStyle.
 */
object ExcelBuilderUtil {

  def makeCellValue(value: String, cell: Cell, acs: AquasysCellStyle, cellType: Option[String]): Unit =
    makeCellValue(value, cell, acs, cellType, None, None)

  def makeCellValue(value: String, cell: Cell, acs: AquasysCellStyle, cellType: Option[String], format: Option[String],
                    color: Option[(Int, Int, Int)]): Unit = {
    val typeName = cellType.map(_.toLowerCase).getOrElse("string")
    cell.setCellStyle(acs.getStyle(typeName, format, rgb = color))
    setCellValue(typeName, value, cell, format)
  }

  def makeCellValue(value: String, cell: Cell, settings: Option[String] = None, color: Option[(Int, Int, Int)] = None)
                   (implicit acs: AquasysCellStyle): Unit =
    makeCellValue(value, cell, acs, settings, None, color)

  /**
   * Numbers and dates that can't be read from the value are written as text; an empty value leaves
   * the cell blank.
   */
  def setCellValue(cellType: String, value: String, cell: Cell, format: Option[String] = None): Unit =
    if (value.isEmpty) cell.setBlank()
    else cellType.toLowerCase match {
      case "number" | "integer" =>
        value.trim.toDoubleOption.fold(cell.setCellValue(value))(number => cell.setCellValue(number))
      case "date" | "datehour" =>
        val pattern = format.getOrElse(if (cellType.toLowerCase == "date") "dd/MM/yyyy" else "dd/MM/yyyy HH:mm:ss")
        Try(DateTimeFormat.forPattern(pattern).parseDateTime(value.trim)).toOption
          .fold(cell.setCellValue(value))(date => cell.setCellValue(date.toDate))
      case _ => cell.setCellValue(value)
    }

  def setHeaderStyleCell(workbook: Workbook): CellStyle = {
    val style = workbook.createCellStyle()
    val font = workbook.createFont()
    font.setBold(true)
    style.setFont(font)
    style
  }

  def setHeaderTypeCell(): CellType = CellType.STRING

  /**
   * Writes the table from the given cell, one row of the sheet per line of data.
   */
  def setDataBookmarkInExcel(cell: Cell, data: Seq[Seq[ExportedData]], acs: AquasysCellStyle): Unit = {
    val sheet = cell.getSheet
    data.zipWithIndex.foreach { case (line, lineIndex) =>
      val rowIndex = cell.getRowIndex + lineIndex
      val row = Option(sheet.getRow(rowIndex)).getOrElse(sheet.createRow(rowIndex))
      line.zipWithIndex.foreach { case (d, columnIndex) =>
        val colIndex = cell.getColumnIndex + columnIndex
        val target = Option(row.getCell(colIndex)).getOrElse(row.createCell(colIndex))
        makeCellValue(d.value.getOrElse(""), target, acs, d.cellType, d.format, d.color)
      }
    }
  }
}
