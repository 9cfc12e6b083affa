/*
 * Runs the CEMAGREF export of one quality station straight through its injected service and checks
 * the zip written under EXPORT_DIRECTORY/tmp. Before each test, a blank workbook model is written
 * and one station is inserted with its operations, point, covers, micro-samplings and taxon. After
 * each test, those rows, the export_tmp and job log rows and the export zips are removed. export
 * inserts an export_tmp row and reads it back, run hands it to the service, and unzip with the
 * cell helpers reads the first workbook of the result.
 */
package controllers.exportTmp

import java.io.{File, FileOutputStream}
import java.util.zip.ZipFile

import controllers.exportTmp.cemagref.CEMAGREF_ExportTmp
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.utils.FileUtil
import org.apache.poi.ss.usermodel.{DataFormatter, Row, Sheet, WorkbookFactory}
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFWorkbook}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import support.TestSupport._

import scala.jdk.CollectionConverters._

class CEMAGREF_ExportTmpTest {

  private val modelDir = new File(sys.env("UPLOAD_DIRECTORY"), "MODELES/QUALITE/CEMAGREF")
  private val tmpDir = new File(sys.env("EXPORT_DIRECTORY"), "tmp")
  /**
   * Execution id under which the service logs; its jobs_logs rows are deleted after each test.
   */
  private val jobExecutionId = 9101L

  // Station 9101 with one hydrobiological operation on 15/06/2020 (a second one, without biological support, is not
  // exported), its point, covers, micro-samplings and one taxon; the workbook model has blank rows 0 to 99.
  @Before
  def insertRows(): Unit = {
    modelDir.mkdirs()
    val model = new XSSFWorkbook()
    val sheet = model.createSheet()
    (0 until 100).foreach { r => val row = sheet.createRow(r); (0 until 20).foreach(row.createCell) }
    val out = new FileOutputStream(new File(modelDir, "CEMAGREF_MODELE.xlsx"))
    model.write(out)
    out.close()
    sql(
      "insert into communes values ('91001', 'Ville')",
      "insert into codes_sandre values ('QUALITOMETRES.TYPE_FR.RIVIERE', 1, 'Riviere'), ('PRELEVEMENTS.STABILITE', 2, 'Stable')",
      "insert into qualitometres (codequalitometre, codebss, nom, codecommune, coursdeau, x, y, altitude, typefr) values (9101, 'Q9101', 'Pont', '91001', 'La Seille', 5.5, 46.5, 180, 1)",
      "insert into reseaux values (9101, 'RCS', 'Reseau', 'SANDRE9101')",
      "insert into lien_qualito_reseaux values (9101, 9101)",
      "insert into intervenants (codeintervenant, nom, siret) values (9101, 'Producteur', '11111111100011'), (9102, 'Determinateur', '22222222200022')",
      "insert into qualitometres_points values (9101, 1, 'PT1', 'Point', '13', 5.51, 46.51, 5.52, 46.52, 8)",
      """insert into qualitometres_points_operations values
         (9101, 1, 1, 9101, 9102, 13, '2020-06-15 10:30:00', 120, 7.5, 'RAS', 'Bon etat'),
         (9101, 2, 1, 9101, 9102, null, '2020-06-16 10:30:00', null, null, null, null)""",
      "insert into hydrobio_recouvrements select 9101, 1, 'S' || s, s, null, s * 2, 1 from unnest(array[1, 2, 3, 28, 24, 30, 9, 10, 11, 25, 18, 29]) s",
      "insert into hydrobio_prelevements select 9101, 1, 'P' || p, 'S1', 3, 'M1', 1 + p % 4, 2, 1, 2, 'Algues' from generate_series(1, 12) p",
      "insert into taxons values ('9101', 'Baetis', 'Ephemere')",
      "insert into hydrobio_listes (codequalitometre, codeoperation, codetaxon, denombrementa, denombrementp12) values (9101, 1, '9101', 4, 7)")
  }

  @After
  def deleteRows(): Unit = {
    sql(
      "delete from communes where codecommune = '91001'",
      "delete from codes_sandre where champ in ('QUALITOMETRES.TYPE_FR.RIVIERE', 'PRELEVEMENTS.STABILITE')",
      "delete from qualitometres where codequalitometre = 9101",
      "delete from reseaux where codereseau = 9101",
      "delete from lien_qualito_reseaux where codequalitometre = 9101",
      "delete from intervenants where codeintervenant in (9101, 9102)",
      "delete from qualitometres_points where codequalitometre = 9101",
      "delete from qualitometres_points_operations where codequalitometre = 9101",
      "delete from hydrobio_recouvrements where codequalitometre = 9101",
      "delete from hydrobio_prelevements where codequalitometre = 9101",
      "delete from taxons where code = '9101'",
      "delete from hydrobio_listes where codequalitometre = 9101",
      "delete from export_tmp where login = 'cemagref-test'",
      s"delete from jobs_logs where jobexecution_id = $jobExecutionId")
    new File(modelDir, "CEMAGREF_MODELE.xlsx").delete()
    // Option guards against listFiles giving null when tmpDir is absent; only entries named
    // export_CEMAGREF_ are removed.
    Option(tmpDir.listFiles).foreach(_.filter(_.getName.startsWith("export_CEMAGREF_")).foreach(f => FileUtil.rmFiles(f.getPath)))
  }

  private def export(dates: String = ""): ExportTmp = {
    val params = s"""{"exportData": [{"station": {"id": 9101, "stationType": "quality", "code": "Q9101"}}], "model": "cemagref"$dates}"""
    // params is put between SQL quotes as it stands, so it must hold no single quote.
    sql(s"insert into export_tmp (login, exporttype, statut, params) values ('cemagref-test', 'cemagref', 1, '$params')")
    app.injector.instanceOf[ExportTmpDao].getAll.filter(_.params.contains(params)).last
  }

  private def run(exportTmp: ExportTmp): String =
    app.injector.instanceOf[CEMAGREF_ExportTmp].exportCEMAGREF_Model(exportTmp, jobExecutionId)

  // The names of the zip's entries, and the sheet of its first workbook.
  private def unzip(path: String): (Seq[String], Option[Sheet]) = {
    // The answer is a path under the export root; its EXPORT/tmp/ prefix is stripped to open the
    // zip inside tmpDir.
    assertTrue(path, path.matches("EXPORT/tmp/export_CEMAGREF_\\d+\\.zip"))
    val zip = new ZipFile(new File(tmpDir, path.stripPrefix("EXPORT/tmp/")))
    try {
      val files = zip.entries().asScala.filterNot(_.isDirectory).toSeq
      (files.map(_.getName.replaceAll(".*/", "")), files.headOption.map(f => WorkbookFactory.create(zip.getInputStream(f)).getSheetAt(0)))
    } finally zip.close()
  }

  /**
   * Gives the cell as displayed text; a missing cell gives an empty string.
   */
  private def text(row: Row, cell: Int): String = new DataFormatter().formatCellValue(row.getCell(cell))

  private def fill(row: Row, cell: Int): Seq[Int] =
    // Java bytes are signed, so & 0xff brings each RGB channel to 0–255; for example, byte -52
    // gives 204.
    row.getCell(cell).getCellStyle.asInstanceOf[XSSFCellStyle].getFillForegroundXSSFColor.getRGB.map(_ & 0xff).toSeq

  @Test
  def cemagrefZipsTheFilledWorkbookOfEachHydrobioOperation(): Unit = {
    val exportTmp = export()
    // The Some(sheet) pattern throws a MatchError if the zip has no file.
    val (files, Some(sheet)) = unzip(run(exportTmp))
    // Only one workbook is expected, named from the station code and the operation's time
    // 15/06/2020 10:30:00. The 16/06 operation produces none.
    assertEquals(Seq("CEMAGREF_Q9101_15062020_103000.xlsx"), files)
    assertEquals(Seq("11111111100011", "Q9101", "La Seille", "Pont", "Ville", "91001", "5.5", "46.5", "180.0", "SANDRE9101",
      "5.51", "46.51", "5.52", "46.52", "8.0", "120.0"), (0 to 15).map(text(sheet.getRow(22), _)))
    assertEquals(Seq("Producteur", "RAS", "PT1", "15/06/2020", "22222222200022", "Determinateur", "Riviere"),
      (0 to 6).map(text(sheet.getRow(25), _)))
    assertEquals(Seq("1.0", "2.0", "1.0"), (7 to 9).map(text(sheet.getRow(38), _)))
    assertEquals(Seq("S1", "N3", "surber", "B", "M4", "1", "Stable", "Algues"), (3 to 10).map(text(sheet.getRow(71), _)))
    assertEquals(Seq("Baetis", "9101", "4", "", "7"), Seq(2, 3, 4, 5, 19).map(text(sheet.getRow(93), _)))
    // The export_tmp row is read again: a finished run leaves its progress at 100.
    assertEquals(Some(100.0), app.injector.instanceOf[ExportTmpDao].getAll.find(_.id == exportTmp.id).flatMap(_.progress))
  }

  @Test
  def datesSelectTheOperationsAndCellsAreColouredByBlock(): Unit = {
    // A start on 16/06 leaves only the operation that is not exported, so the zip has no entries.
    assertEquals(Nil, unzip(run(export(""", "startDate": "2020-06-16T00:00:00Z"""")))._1)
    // A window from 15/06 00:00 to 23:00 keeps the 10:30 operation.
    val (files, Some(sheet)) = unzip(run(export(""", "startDate": "2020-06-15T00:00:00Z", "endDate": "2020-06-15T23:00:00Z"""")))
    assertEquals(1, files.size)
    // Rows 22, 25 and 38 each belong to a different block, and each gets its own fill.
    assertEquals(Seq(204, 255, 204), fill(sheet.getRow(22), 0))
    assertEquals(Seq(241, 159, 158), fill(sheet.getRow(25), 0))
    assertEquals(Seq(192, 192, 192), fill(sheet.getRow(38), 0))
  }

  // Phases go from 1 to 4 and water heights from 0 to 6: a value out of these ranges fails the export.
  @Test
  def outOfRangeMicroSamplingCodesFailTheExport(): Unit = {
    sql("update hydrobio_prelevements set phase = 5 where codequalitometre = 9101 and codeprelevement = 'P5'")
    // Each bad value fails with its own exception: phase 5 gives IndexOutOfBoundsException, and
    // phase 4 with water height 7 gives NoSuchElementException.
    assertThrows(classOf[IndexOutOfBoundsException], () => run(export()))
    sql("update hydrobio_prelevements set phase = 4, hauteureau = 7 where codequalitometre = 9101 and codeprelevement = 'P5'")
    assertThrows(classOf[NoSuchElementException], () => run(export()))
  }
}
