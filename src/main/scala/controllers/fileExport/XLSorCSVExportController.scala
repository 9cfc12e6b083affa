/*
 * Turns rows of exported values into the bytes of either a CSV text or an Excel workbook.
 * exportFile picks the builder from the type string, runs it inside Try, and on failure logs the
 * error and rethrows it. The CSV builder joins cells with semicolons, one data row per line. The
 * Excel builder writes the first row as styled headers, then passes the remaining rows, a cell on
 * row 1 and the loaded styles to ExcelBuilderUtil.
 */
package controllers.fileExport

import java.io.ByteArrayOutputStream
import javax.inject.Inject

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.streaming.SXSSFWorkbook

import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import util.{AquasysCellStyle, ExcelBuilderUtil}

/**
  * Excel or CSV file build from received data
  */
class XLSorCSVExportController @Inject()(implicit logUtil : LogUtil) {

  /**
   * "xlsm" and "xlsx" yield the same workbook bytes; any other string, including "CSV" in upper
   * case, throws and is logged before rethrowing.
   */
  def exportFile(exportType : String, data : Seq[Seq[ExportedData]]) = {
    Try {
      exportType match {
        case "csv" =>
          csvExport(data)
        case "xlsm" =>
          xlsExport(data)
        case "xlsx" =>
          xlsExport(data)
        case _ => throw new Exception("Unkwnown Export Type")
      }
    } match {
      case Success(res) => res
      case Failure(err) =>
        logUtil.error("Error during export")
        logUtil.printError(err)
        throw err
    }
  }

  def csvExport(data : Seq[Seq[ExportedData]]): Array[Byte] = {
    val content = new StringBuilder
    for(dataRow <- data) {
      val row = new StringBuilder("")
      var cellIndex = 0
      for(dataCell<- dataRow) {
        // Line breaks become spaces so each data row stays on one CSV line; a value holding the
        // separator or a double quote is quoted, its quotes doubled.
        val text = dataCell.value.getOrElse("").replace("\n", " ").replace("\r", " ")
        // For example a;b becomes "a;b" and say "hi" becomes "say ""hi""".
        val value = if (text.contains(";") || text.contains("\"")) "\"" + text.replace("\"", "\"\"") + "\"" else text
        // A separator goes before every cell but the first, so three cells give a;b;c with no
        // trailing semicolon.
        if(cellIndex != 0) {
          row.append(";" + value)
        }else {
          row.append(value)
        }
        cellIndex += 1
      }
      content.append(row)
      content.append(System.lineSeparator())
    }

    // getBytes encodes with the platform default charset.
    content.toString().getBytes
  }

  def xlsExport(data : Seq[Seq[ExportedData]]): Array[Byte] = {
    var nbCols = 0

    val workbook = new SXSSFWorkbook()
    try {
    val worksheet: Sheet = workbook.createSheet("Export")

    // Loading cell styles
    val ACS = new AquasysCellStyle(workbook)
    val firstRow: Row = worksheet.createRow(0)

    // Empty data makes head throw, which exportFile logs and rethrows.
    val header = data.head
    val rest = data.tail

    logUtil.info("making headers")
    val colSize = new mutable.HashMap[Int, Int]()

    // Keeps the largest size seen for each column
    def setSize(size : Int, col : Int): Unit = {
      if(colSize.getOrElse(col, 0) < size) {
        colSize(col) = size
      }
    }

    for (dataCell <- header) {
      val cell: Cell = firstRow.createCell(nbCols)
      cell.setCellStyle(ExcelBuilderUtil.setHeaderStyleCell(workbook))
      val value = dataCell.value.getOrElse("")
      // A 5-character header records size 10 for its column.
      setSize(value.length * 2, nbCols)
      ExcelBuilderUtil.setCellValue("string", value, cell)
      cell.setCellType(ExcelBuilderUtil.setHeaderTypeCell())
      nbCols = nbCols + 1
    }

    // filling cells
    logUtil.info("setting data")
    val row: Row = worksheet.createRow(1)
    val cell: Cell = row.createCell(0)
    ExcelBuilderUtil.setDataBookmarkInExcel(cell, rest, ACS)
    logUtil.info("End filling rows and cells")

    // Convert workbook to a byte array
    val byteOut = new ByteArrayOutputStream()
    workbook.write(byteOut)
    byteOut.close()
    byteOut.toByteArray
    } finally {
    // Disposing in finally removes the streaming workbook's temporary files even when writing
    // fails.
    workbook.dispose()
    }
  }
}
