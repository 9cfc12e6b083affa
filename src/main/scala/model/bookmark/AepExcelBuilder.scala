/*
 * Builds an Excel (.xlsx) workbook in memory with one sheet named "AEP" and returns its bytes. Row
 * 0 holds 43 column keys, and each AEPModel then gets one row, in input order. A header cell and a
 * data cell with the same index form one column. Missing optional values mostly become
 * empty-string cells, and numeric optionals are written as text.
 */
package model.bookmark

import java.io.ByteArrayOutputStream

import model.AEPModel
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.{XSSFSheet, XSSFWorkbook}
import play.api.Environment

class AepExcelBuilder {

  /**
   * Returns the complete .xlsx content as a byte array. With an empty input the sheet holds only
   * the header row. Header and data cells share the indices 0 to 42, so adding or moving a column
   * needs the same change in both blocks, or values will sit under the wrong heading.
   */
  def buildDocument(aepInput: Seq[AEPModel], outputFilename: String)
                   (implicit environment: Environment): Array[Byte] = {
    val workbook: XSSFWorkbook = new XSSFWorkbook
    val sheet: XSSFSheet = workbook.createSheet("AEP")
    // Row index shared by the header and the data loop. The header takes row 0, and each record
    // increments the index first, so the first record lands on row 1 and the n-th record on row n.
    var rowCount = 0
    val headerRow: Row = sheet.createRow(rowCount)
    // Each header text is the column key exactly as written; its cell index must match the data
    // cell with the same index in the loop below.
    headerRow.createCell(0).setCellValue("production_nom")
    headerRow.createCell(1).setCellValue("production_identifiant")
    headerRow.createCell(2).setCellValue("secteur_nom")
    headerRow.createCell(3).setCellValue("secteur_identifiant")
    headerRow.createCell(4).setCellValue("installation_nom")
    headerRow.createCell(5).setCellValue("installation_identifiant")
    headerRow.createCell(6).setCellValue("distribution_nom")
    headerRow.createCell(7).setCellValue("distribution_identifiant")
    headerRow.createCell(8).setCellValue("codequalitometre")
    headerRow.createCell(9).setCellValue("codebss")
    headerRow.createCell(10).setCellValue("nom")
    headerRow.createCell(11).setCellValue("nature_code")
    headerRow.createCell(12).setCellValue("nature_libelle")
    headerRow.createCell(13).setCellValue("type_station")
    headerRow.createCell(14).setCellValue("datecreation")
    headerRow.createCell(15).setCellValue("datefermeture")
    headerRow.createCell(16).setCellValue("x")
    headerRow.createCell(17).setCellValue("y")
    headerRow.createCell(18).setCellValue("altitude")
    headerRow.createCell(19).setCellValue("projection_code")
    headerRow.createCell(20).setCellValue("projection_nom")
    headerRow.createCell(21).setCellValue("commentaires")
    headerRow.createCell(22).setCellValue("localisation")
    headerRow.createCell(23).setCellValue("prof_debut")
    headerRow.createCell(24).setCellValue("prof_fin")
    headerRow.createCell(25).setCellValue("codeetat")
    headerRow.createCell(26).setCellValue("finalite")
    headerRow.createCell(27).setCellValue("codecommune")
    headerRow.createCell(28).setCellValue("nom_commune")
    headerRow.createCell(29).setCellValue("masse_eau_nom")
    headerRow.createCell(30).setCellValue("masse_eau_code")
    headerRow.createCell(31).setCellValue("reseau_nom")
    headerRow.createCell(32).setCellValue("reseau_code")
    headerRow.createCell(33).setCellValue("contact_code")
    headerRow.createCell(34).setCellValue("contact_nom")
    headerRow.createCell(35).setCellValue("proprietaire_nom")
    headerRow.createCell(36).setCellValue("proprietaire_code")
    headerRow.createCell(37).setCellValue("exploitant_nom")
    headerRow.createCell(38).setCellValue("exploitant_code")
    headerRow.createCell(39).setCellValue("numero_contrat")
    headerRow.createCell(40).setCellValue("date_debut_operation")
    headerRow.createCell(41).setCellValue("date_fin_operation")
    headerRow.createCell(42).setCellValue("count_operation")

    // write AEP data
    for (aep <- aepInput) {
      // The increment comes before createRow so that no record overwrites the header row.
      rowCount = rowCount + 1
      val row: Row = sheet.createRow(rowCount)
      // An absent value becomes an empty-string cell rather than being skipped, so every data row
      // has all 43 cells.
      row.createCell(0).setCellValue(aep.productionName.getOrElse(""))
      row.createCell(1).setCellValue(aep.productionId.getOrElse(""))
      row.createCell(2).setCellValue(aep.sectorName.getOrElse(""))
      // Unlike the other columns, a missing sector id falls back to 0.0. The Double overload of
      // setCellValue then makes this a numeric cell, so an absent id shows as 0, not blank.
      row.createCell(3).setCellValue(aep.sectorId.getOrElse(0.0))
      row.createCell(4).setCellValue(aep.installationName.getOrElse(""))
      row.createCell(5).setCellValue(aep.installationId.getOrElse(""))
      row.createCell(6).setCellValue(aep.distributionName.getOrElse(""))
      row.createCell(7).setCellValue(aep.distributionId.getOrElse(""))
      row.createCell(8).setCellValue(aep.codeQualito)
      row.createCell(9).setCellValue(aep.codeBss)
      row.createCell(10).setCellValue(aep.name.getOrElse(""))
      // Mapping to toString before getOrElse makes both branches Strings. Whatever the field's
      // type, the cell gets its text form, so a nature code of 3 is written as the text "3" rather
      // than a number.
      row.createCell(11).setCellValue(aep.natureCode.map(_.toString).getOrElse(""))
      row.createCell(12).setCellValue(aep.natureLabel.getOrElse(""))
      row.createCell(13).setCellValue(aep.stationType.getOrElse(""))
      row.createCell(14).setCellValue(aep.creation.getOrElse(""))
      row.createCell(15).setCellValue(aep.close.getOrElse(""))
      // Coordinates, altitude, depths and codes below follow the same pattern and are stored as
      // text cells, not numeric ones.
      row.createCell(16).setCellValue(aep.x.map(_.toString).getOrElse(""))
      row.createCell(17).setCellValue(aep.y.map(_.toString).getOrElse(""))
      row.createCell(18).setCellValue(aep.altitude.map(_.toString).getOrElse(""))
      row.createCell(19).setCellValue(aep.projectionCode.map(_.toString).getOrElse(""))
      row.createCell(20).setCellValue(aep.projectionName.getOrElse(""))
      row.createCell(21).setCellValue(aep.comment.getOrElse(""))
      row.createCell(22).setCellValue(aep.location.getOrElse(""))
      row.createCell(23).setCellValue(aep.startDepth.map(_.toString).getOrElse(""))
      row.createCell(24).setCellValue(aep.endDepth.map(_.toString).getOrElse(""))
      row.createCell(25).setCellValue(aep.stateCode.map(_.toString).getOrElse(""))
      row.createCell(26).setCellValue(aep.finality.getOrElse(""))
      row.createCell(27).setCellValue(aep.townCode.getOrElse(""))
      row.createCell(28).setCellValue(aep.townName.getOrElse(""))
      row.createCell(29).setCellValue(aep.waterMassName.getOrElse(""))
      row.createCell(30).setCellValue(aep.waterMassCode.getOrElse(""))
      row.createCell(31).setCellValue(aep.networkName.getOrElse(""))
      row.createCell(32).setCellValue(aep.networkCode.map(_.toString).getOrElse(""))
      row.createCell(33).setCellValue(aep.contactCode.map(_.toString).getOrElse(""))
      row.createCell(34).setCellValue(aep.contactName.getOrElse(""))
      row.createCell(35).setCellValue(aep.ownerName.getOrElse(""))
      row.createCell(36).setCellValue(aep.ownerCode.map(_.toString).getOrElse(""))
      row.createCell(37).setCellValue(aep.operatorName.getOrElse(""))
      row.createCell(38).setCellValue(aep.operatorCode.map(_.toString).getOrElse(""))
      row.createCell(39).setCellValue(aep.contactNumber.getOrElse(""))
      row.createCell(40).setCellValue(aep.operationStartDate.getOrElse(""))
      row.createCell(41).setCellValue(aep.operationEndDate.getOrElse(""))
      row.createCell(42).setCellValue(aep.numberOperation.map(_.toString).getOrElse(""))
    }

    val bos = new ByteArrayOutputStream()
    // Serializes the whole workbook into the in-memory buffer; nothing is written to disk here.
    workbook.write(bos)
    // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still returns
    // the full content afterwards.
    bos.close()
    bos.toByteArray
  }
}
