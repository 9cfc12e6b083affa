/*
 * Tests the AEP export reached over the message bus with AEP_EXPORT. It inserts a production unit,
 * a distribution unit, a sector, an installation and two qualitometers, of which only 7101 is
 * linked in aep_qualitometres. It then decodes the base64 xlsx from the answer and compares the
 * single BSS7101 row, keyed by header, with the expected columns. The rows are deleted in finally
 * even when an assertion fails.
 */
package controllers.fileExport

import java.io.ByteArrayInputStream
import java.util.Base64

import fr.aquasys.rabbitmq.api.constant.ExportRouting.AEP_EXPORT
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import support.TestSupport._

import scala.jdk.CollectionConverters._

class AEPExportControllerTest {

  @Test
  def theAepExportListsTheQualitometersOfTheProductionsWithTheirLinks(): Unit = {
    app
    // The aep_qualitometres row ties qualitometer 7101 to production 7101, sector 7101,
    // installation 7101 and distribution 7102. Intervenant type 1 shows up as the owner and type
    // 2, with contract CTR9, as the operator. The two operations give the first and last dates and
    // a count of 2.
    sql("""
      insert into aep_unites values (7101, 'UP7', 'Production Nord'), (7102, 'UD7', 'Distribution Sud');
      insert into aep_secteurs values (7101, 'Secteur A');
      insert into aep_installations (codeinstallation, nom, identifiant) values (7101, 'Pompage', 'I7');
      insert into communes values ('31908', 'Muret');
      insert into qualitometres (codequalitometre, codebss, nom, codecommune, datecreation) values
        (7101, 'BSS7101', 'Captage', '31908', '2001-02-03'), (7102, 'BSS7102', 'Hors AEP', null, null);
      insert into aep_qualitometres values (7101, 7101, 7101, 7101, 7102);
      insert into intervenants (codeintervenant, nom) values (7101, 'Commune'), (7102, 'Exploitant');
      insert into stations_intervenants values ('quality', 7101, 7101, 1, null, null, null), ('quality', 7101, 7102, 2, null, null, 'CTR9');
      insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut) values
        (7101, 1, '2020-05-01'), (7101, 2, '2021-06-01');
    """)
    try {
      // stationId 0 is sent rather than the code of one station.
      val answer = Json.parse(call(AEP_EXPORT, Json.obj("stationId" -> 0, "stationType" -> "quality", "filenameModelExport" -> "aep").toString))
      assertEquals("aep_export.xlsx", (answer \ "file" \ "filename").as[String])
      val sheet = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder.decode((answer \ "file" \ "content").as[String]))).getSheetAt(0)
      val formatter = new DataFormatter()
      // The first 43 cells of each row are read as formatted text. The first row gives the header
      // names and the rest give the data rows.
      val header +: rows = sheet.asScala.toSeq.map(r => (0 until 43).map(i => formatter.formatCellValue(r.getCell(i))))
      // The match throws a MatchError unless exactly one row contains BSS7101.
      val row = rows.filter(_.contains("BSS7101")) match { case Seq(only) => only }
      // Empty cells are dropped before comparing, so only the filled columns are checked. Dates
      // come out as dd/MM/yyyy, for example '2001-02-03' becomes 03/02/2001.
      assertEquals(Map("production_nom" -> "Production Nord", "production_identifiant" -> "UP7", "secteur_nom" -> "Secteur A",
        "secteur_identifiant" -> "7101", "installation_nom" -> "Pompage", "installation_identifiant" -> "I7",
        "distribution_nom" -> "Distribution Sud", "distribution_identifiant" -> "UD7", "codequalitometre" -> "7101",
        "codebss" -> "BSS7101", "nom" -> "Captage", "datecreation" -> "03/02/2001", "codecommune" -> "31908", "nom_commune" -> "Muret",
        "proprietaire_nom" -> "Commune", "proprietaire_code" -> "7101", "exploitant_nom" -> "Exploitant", "exploitant_code" -> "7102",
        "numero_contrat" -> "CTR9",
        "date_debut_operation" -> "01/05/2020", "date_fin_operation" -> "01/06/2021", "count_operation" -> "2"),
        header.zip(row).toMap.filter { case (_, v) => v.nonEmpty })
    } finally sql("""
      delete from aep_unites where code in (7101, 7102); delete from aep_secteurs where code = 7101;
      delete from aep_installations where codeinstallation = 7101; delete from communes where codecommune = '31908';
      delete from qualitometres where codequalitometre in (7101, 7102); delete from aep_qualitometres where codequalitometre = 7101;
      delete from intervenants where codeintervenant in (7101, 7102); delete from stations_intervenants where codestation = 7101;
      delete from qualitometres_points_operations where codequalitometre = 7101;
    """)
  }
}
