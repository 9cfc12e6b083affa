/*
 * Tests the station measures export and the station list export by calling their injected
 * controller methods directly with export_tmp rows. insertRows loads a piezometer, a hydrometric
 * station, a pluviometer and a qualitometer with their measures and analyses. deleteRows removes
 * these rows, the test8 files and the measures8 upload folder. runExport inserts a row, finds it
 * by its station type, runs the given method and rereads the row; measures binds it to the zip
 * export, and params builds the JSON for one station. zipEntries, csvLines and sheet decode the
 * produced files so that tests compare whole lines or rows.
 */
package controllers.exportTmp

import java.io.File
import java.util.zip.ZipFile

import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import controllers.exportTmp.stationsList.ExportStationsListController
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.utils.FileUtil
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsObject, Json}
import support.TestSupport._

import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.Try

class ExportStationMeasuresControllerTest {

  private val tmpDir = new File(sys.env("EXPORT_DIRECTORY"), "tmp")
  private val uploadDir = new File(sys.env("UPLOAD_DIRECTORY"), "measures8")
  /**
   * Execution id passed to every export; its log rows are read by logs and deleted after each
   * test.
   */
  private val jobExecutionId = 8800L

  // Piezometer 8801 (landmark 110.5 NGF), hydrometric station 8802, pluviometer 8803, qualitometer 8804; measures on
  // 01 and 02/03/2024 and one on 05/03 (status, qualification).
  @Before
  def insertRows(): Unit = sql(
    "insert into piezometres values (8801, 'Puits')",
    "insert into stations_hydro values (8802, 'H8802', 'Pont')",
    "insert into pluviometres values (8803, 'Toit')",
    "insert into qualitometres (codequalitometre, codebss, nom) values (8804, 'Q8804', 'Source')",
    "insert into parametrage_data values (-1, 'SIES', 2)",
    "insert into stations_reperes values ('piezometry', 8801, '2010-01-01', 0.5, 1, '2000-01-01')",
    "insert into stations_systemes_altimetriques values ('piezometry', 8801, 1, '2000-01-01', 110)",
    """insert into chroniques_brutes values (8801, -1, '2024-03-01 08:00', 100, 2, 1, null),
       (8801, -1, '2024-03-01 18:00', 101.5, 2, 1, null), (8801, -1, '2024-03-02 09:00', 99.123, 4, 1, 1)""",
    """insert into hydrometrie_chroniques values (8802, 4, 1, '2024-03-01 08:00', 1.2, 1.2, 1, 4, null),
       (8802, 4, 1, '2024-03-01 09:00', 1.4, 1.4, 1, 4, null)""",
    """insert into pluviometrie_chroniques select 8803, t, d::timestamp, v, s, q, null from (values
       ('2024-03-01 06:00', 2.0, 4, 1), ('2024-03-01 12:00', 3.0, 4, 1), ('2024-03-01 18:00', 7.0, 1, 4),
       ('2024-03-02 06:00', 1.0, 2, 3), ('2024-03-02 12:00', 6.0, 4, 1), ('2024-03-05 06:00', 9.0, 4, 1)) m(d, v, s, q),
       (values (1), (2)) types(t)""",
    "insert into intervenants (codeintervenant, nom) values (8804, 'Labo')",
    "insert into analyses_parametres (code, nom, libellecourt) values ('1340', 'Nitrates', 'NO3'), ('1301', 'Temperature', null)",
    "insert into analyses_unites values ('162', 'milligramme par litre', 'mg/L')",
    "insert into codes_sandre values ('ANALYSES.STATUT', 2, 'Controlee')",
    "insert into seuils_parametres (codeseuil, codeparametre, seuil1, seuil2) values (8804, '1340', 50, 75)",
    "insert into qualitometres_points (codequalitometre, codepoint, identifiant, nom) values (8804, 1, 'PT1', 'Captage')",
    """insert into qualitometres_points_operations (codequalitometre, codeoperation, codepoint, codeproducteur, datedebut)
       values (8804, 1, 1, 8804, '2024-03-01 10:00'), (8804, 2, 1, 8804, '2023-01-01 10:00')""",
    """insert into chroniques_analyses (numanalyse, numprelevement, codequalitometre, codeoperation, codelabo, codeparametre,
       codeunite, statutmesure, resultat) values (1, 1, 8804, 1, 8804, '1340', '162', '2', 12.5),
       (2, 1, 8804, 1, 8804, '1301', null, '2', 9), (3, 2, 8804, 2, 8804, '1340', '162', '2', 99)""")

  @After
  def deleteRows(): Unit = {
    sql(
      "delete from piezometres where codepiezometre = 8801",
      "delete from stations_hydro where codestation = 8802",
      "delete from pluviometres where codepluviometre = 8803",
      "delete from qualitometres where codequalitometre = 8804",
      "delete from parametrage_data where id = -1 and projet = 'SIES'",
      "delete from stations_reperes where codestation = 8801",
      "delete from stations_systemes_altimetriques where codestation = 8801",
      "delete from chroniques_brutes where codepiezometre = 8801",
      "delete from hydrometrie_chroniques where codestation = 8802",
      "delete from pluviometrie_chroniques where codepluviometre = 8803",
      "delete from intervenants where codeintervenant = 8804",
      "delete from analyses_parametres where code in ('1340', '1301')",
      "delete from analyses_unites where code = '162'",
      "delete from codes_sandre where champ = 'ANALYSES.STATUT' and code = 2",
      "delete from seuils_parametres where codeseuil = 8804",
      "delete from qualitometres_points where codequalitometre = 8804",
      "delete from qualitometres_points_operations where codequalitometre = 8804",
      "delete from chroniques_analyses where codequalitometre = 8804",
      "delete from export_tmp where login = 'test8'",
      s"delete from jobs_logs where jobexecution_id = $jobExecutionId")
    // Option guards against a null listFiles. The test8 prefix matches every station type the
    // tests use, so both zips and description files go.
    Option(tmpDir.listFiles).toSeq.flatten.filter(_.getName.startsWith("test8")).foreach(f => FileUtil.rmFiles(f.getPath))
    // Removes the folder that the no-zip export fills.
    FileUtil.rmFiles(uploadDir.getPath)
  }

  private def station(id: Int, stationType: String, code: String) = Json.obj("id" -> id, "stationType" -> stationType, "code" -> code)

  // Inserts the export_tmp row and runs it through the controller; the row's station type names the export folder.
  private def runExport[A](exportType: String, name: String, params: JsObject)(run: (ExportTmp, Long) => A): (A, ExportTmp) = {
    // params is put between SQL quotes as it stands, so it must hold no single quote.
    sql(s"insert into export_tmp (login, stationtype, exporttype, statut, params) values ('test8', '$name', '$exportType', 1, '$params')")
    val dao = app.injector.instanceOf[ExportTmpDao]
    // Option.contains compares for equality, so each call needs its own name; if a name repeats,
    // the last match is taken.
    val exp = dao.getAll.filter(_.stationType.contains(name)).last
    val result = run(exp, jobExecutionId)
    (result, dao.getAll.find(_.id == exp.id).get)
  }

  private def measures(name: String, params: JsObject) =
    runExport("stationsMeasures", name, params)(app.injector.instanceOf[ExportStationMeasuresController].exportStationsMeasuresZip)

  private def params(stationJson: JsObject, exportType: String, dataTypes: Seq[(Int, String)], extra: JsObject = Json.obj()) =
    Json.obj("exportData" -> Seq(Json.obj("station" -> stationJson, "exportType" -> exportType, "filename" -> "mesures")),
      "dataTypes" -> dataTypes.map { case (id, n) => Json.obj("id" -> id, "name" -> n) }) ++ extra

  // The files of the zip named by the export's answer, by name.
  private def zipEntries(answer: String): Map[String, Array[Byte]] = {
    // The last path segment of the answer is the zip's name in tmpDir. Every entry is read fully
    // before the zip closes.
    val zip = new ZipFile(new File(tmpDir, answer.split("/").last))
    try zip.entries.asScala.map(e => e.getName -> zip.getInputStream(e).readAllBytes()).toMap finally zip.close()
  }

  /**
   * Bytes are decoded with the default charset, which the accented expected labels rely on.
   */
  private def csvLines(bytes: Array[Byte]) = new String(bytes).linesIterator.toList

  private def sheet(bytes: Array[Byte]): List[List[String]] = {
    val workbook = WorkbookFactory.create(new java.io.ByteArrayInputStream(bytes))
    val formatter = new DataFormatter()
    // The row and cell iterators only visit cells the sheet holds, so blank columns can be missing
    // from a row.
    workbook.getSheetAt(0).asScala.map(_.asScala.map(formatter.formatCellValue).toList).toList
  }

  /**
   * Only the message of each log row is kept.
   */
  private def logs = jobLogs(jobExecutionId).map(_._2)

  @Test
  def piezometerHydrometricAndPluviometerMeasuresAreZippedInCsvAndXlsx(): Unit = {
    // Created for the no-zip export below, which moves its file into this folder.
    uploadDir.mkdirs()
    // Depth under the landmark (110.5), highest level of each day, codes added; the name comes from the station table; a
    // value holding the separator is quoted.
    val (piezo, piezoRow) = measures("test8piezo", params(station(8801, "piezometry", "P8801"), "csv", Seq(-1 -> "Niveau; NGF"),
      Json.obj("group" -> "MAX", "displayCote" -> 2, "withStatusQualificationCodes" -> true)))
    assertEquals("EXPORT/tmp/" + piezo.split("/").last, piezo)
    // On 01/03, 101.5 at 18:00 wins over 100 at 08:00, giving 110.5 − 101.5 = 9.0. On 02/03, 110.5
    // − 99.123 = 11.377, rounded to 11.38. Status 2 and 4 and qualification 1 come out as labels,
    // followed by their codes.
    assertEquals(List(
      "Code;Name;Date;Valeur;Type;Statut;Qualification;Point Initial;Code Statut;Code Qualification;Code Point initial",
      "P8801;Puits;01/03/2024 18:00:00;9.0;\"Niveau; NGF\";Donnée contrôlée niveau 1;Correcte;;2;1;",
      "P8801;Puits;02/03/2024 09:00:00;11.38;\"Niveau; NGF\";Donnée interprétée;Correcte;Oui;4;1;1"), csvLines(zipEntries(piezo)("mesures.csv")))
    assertEquals(Some(100.0), piezoRow.progress)
    assertTrue(logs.toString, logs.contains("File exported : P8801") && logs.contains("Zip generated with success"))

    // In xlsx, 1.2 is shown as "1.200". Status 1 and qualification 4 come out as "Donnée brute"
    // and "Non qualifié".
    val (hydro, _) = measures("test8hydro", params(station(8802, "hydrometry", "H8802"), "xlsx", Seq(4 -> "Hauteur")))
    assertEquals(List(
      List("Code", "Name", "Date", "Valeur", "Type", "Statut", "Qualification", "Point Initial"),
      List("H8802", "Pont", "01/03/2024 08:00:00", "1.200", "Hauteur", "Donnée brute", "Non qualifié"),
      List("H8802", "Pont", "01/03/2024 09:00:00", "1.400", "Hauteur", "Donnée brute", "Non qualifié")),
      sheet(zipEntries(hydro)("mesures.xlsx")).map(_.filter(_.nonEmpty)))

    // Without a zip the files are moved into the export folder.
    val (pluvio, _) = measures("test8pluvio", params(station(8803, "pluviometry", "PL8803"), "csv", Seq(2 -> "Pluie"),
      Json.obj("exportDir" -> "measures8", "noZip" -> true, "startDate" -> "2024-03-02T00:00:00")))
    // The no-zip export answers "NOFILE" instead of a zip path.
    assertEquals("NOFILE", pluvio)
    assertEquals(List("PL8803;Toit;02/03/2024 06:00:00;1.0", "PL8803;Toit;02/03/2024 12:00:00;6.0", "PL8803;Toit;05/03/2024 06:00:00;9.0"),
      csvLines(java.nio.file.Files.readAllBytes(new File(uploadDir, "mesures.csv").toPath)).tail.map(_.split(";").take(4).mkString(";")))
  }

  @Test
  def qualitometerAnalysesOfTheDatesAreExportedWithLabelsAndThresholds(): Unit = {
    val (answer, _) = measures("test8quality", params(station(8804, "quality", "Q8804") ++ Json.obj("name" -> "Source"), "xlsx", Seq(0 -> "Analyses", 1 -> "Autre"),
      Json.obj("startDate" -> "2024-01-01T00:00:00", "threshold" -> 8804, "parameters" -> Seq("1340", "1301"))))
    val rows = sheet(zipEntries(answer)("mesures.xlsx"))
    // The analyses, under their own header, once whatever the data types.
    assertEquals("Date de prélèvement", rows.head(2))
    assertEquals(List("Seuil 1", "Seuil 2", "Seuil 3", "Seuil 4"), rows.find(_.contains("Seuil 1")).get.takeRight(4))
    // The 2023 operation is before the start date; the station name is the one given; the label of a parameter is its short label, else its name.
    val analyses = rows.filter(_.head == "Q8804").map(_.padTo(30, ""))
    val nitrates = analyses.find(_(8) == "1340").get
    assertEquals(2, analyses.length)
    assertEquals(List("Q8804", "Source", "01/03/2024 10:00:00", "PT1", "Captage", "Labo", "Labo"), nitrates.take(7))
    // 12.5 is shown with three decimals, followed by the unit code and its symbol.
    assertEquals(List("1340", "NO3", "12.500", "162", "mg/L"), nitrates.slice(8, 13))
    assertEquals(List("2", "Controlee"), nitrates.slice(19, 21))
    // Threshold 8804 gives parameter 1340 its values 50 and 75; the last two thresholds are empty.
    assertEquals(List("50.000", "75.000", "", ""), nitrates.takeRight(4))
    // Parameter 1301 has no short label, so its name is shown.
    assertEquals("Temperature", analyses.find(_(8) == "1301").get(9))
  }

  @Test
  def datesStatusQualificationAndDayGroupingSelectThePluviometerMeasures(): Unit = {
    // Status 4 and qualification 1 only, until 02/03 end: 01/03 6h and 12h, 02/03 12h.
    val filters = Json.obj("status" -> Seq(4), "qualifications" -> Seq(1), "endDate" -> "2024-03-02T23:59:59")
    // Each call names its row test8 plus group and type, so runExport finds that row and no
    // earlier one.
    def values(group: String, dataType: Int) = {
      val (answer, _) = measures(s"test8$group$dataType", params(station(8803, "pluviometry", "PL8803"), "csv",
        Seq(dataType -> "Pluie"), filters ++ Json.obj("group" -> group)))
      // The header is dropped, and only date and value are kept.
      csvLines(zipEntries(answer)("mesures.csv")).tail.map(_.split(";").slice(2, 4).mkString(" "))
    }
    // MAX is the day's highest measure, but the cumulative types (1) are summed; AVERAGE is dated at midnight.
    assertEquals(List("01/03/2024 12:00:00 3.0", "02/03/2024 12:00:00 6.0"), values("MAX", 2))
    // Type 1 on 01/03 sums 2.0 + 3.0 = 5.0.
    assertEquals(List("01/03/2024 00:00:00 5.0", "02/03/2024 00:00:00 6.0"), values("MAX", 1))
    // AVERAGE on 01/03 gives (2.0 + 3.0) / 2 = 2.5, while 02/03 holds only 6.0.
    assertEquals(List("01/03/2024 00:00:00 2.5", "02/03/2024 00:00:00 6.0"), values("AVERAGE", 2))
  }

  @Test
  def aFileNameOutOfTheExportFolderFailsTheExport(): Unit = {
    // ++ replaces the exportData built by params and keeps its dataTypes, so the only station asks
    // for the file name "../../escape".
    val failure = Try(measures("test8bad", params(station(8801, "piezometry", "P8801"), "csv", Seq(-1 -> "Niveau")) ++
      Json.obj("exportData" -> Seq(Json.obj("station" -> station(8801, "piezometry", "P8801"), "exportType" -> "csv",
        "filename" -> "../../escape")))))
    assertTrue(failure.isFailure)
    assertTrue(logs.toString, logs.contains("Error during export for station : P8801"))
    // No escape.csv may appear in the folder above tmp.
    assertFalse(new File(tmpDir.getParentFile, "escape.csv").exists())
  }

  @Test
  def theStationListIsADescriptionFile(): Unit = {
    val stations = Json.obj("exportData" -> Seq(station(8801, "piezometry", "P8801"), station(8802, "hydrometry", "H8802"))
      .map(s => Json.obj("station" -> s)))
    val (fileName, _) = runExport("stationsList", "test8list", stations)(app.injector.instanceOf[ExportStationsListController].exportStationsList)
    // The answer is a bare file name in tmpDir, starting with the row's station type.
    assertTrue(fileName, fileName.startsWith("test8list_description_") && fileName.endsWith(".csv"))
    val source = Source.fromFile(new File(tmpDir, fileName))
    try assertEquals(List("Code;Nom;Type", "P8801;Puits;piezometry", "H8802;Pont;hydrometry"), source.getLines().toList)
    finally source.close()
  }
}
