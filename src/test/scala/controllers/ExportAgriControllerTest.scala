/*
 * Checks the agricultural exports of one seeded survey. The rows below are inserted before each
 * test, and the rows matched by keys are deleted after it. Each export is fetched through file,
 * which decodes the Base64 content of the answer. export fetches it once as csv and once as xlsx
 * and normalizes numbers with text so both formats compare cell for cell. It returns the csv table
 * with its header row first, and tests then pick columns by index or by header title and compare
 * them with values traced from the fixture.
 */
package controllers

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.{Cell, CellType}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsObject, Json}
import support.TestSupport._

import scala.util.Try

class ExportAgriControllerTest {

  // A survey (501, year 2022) of an exploitation (601) with two used points: 801 with a pump (1101), a counter (1102),
  // readings, requests and volumes, and 802 with nothing; a PAR (1501) whose scenario (1601) takes 2000.4 from a request.
  private val rows = """
    insert into agri_enquetes values (501, 'Enquête 2022', 2022, 1);
    insert into communes values ('84001', 'Avignon');
    insert into intervenants (codeintervenant, nom, siret, typestructure, codecommune, codepostal, rue)
      values (701, 'GAEC DU PRE', '12345678900011', 1, '84001', '84000', '1 rue du Pré');
    insert into intervenants_codifications values (701, 5, 'OUGC701'), (701, -1, 'C1');
    insert into codes_sandre values ('INTERVENANTS.TYPE_STRUCTURE', 1, 'GAEC'), ('PREL_AGRI.TYPE_PRELEVEMENT', 1, 'Souterrain'),
      ('PREL_AGRI.NATURE_PRELEVEMENT_ESO', 2, 'Forage'), ('EXPLOITATIONS.TYPEINTERVENANT', 2, 'Gérant');
    insert into aep_uge values (901, 'UG1', 'Ouvèze');
    insert into aep_installations (codeinstallation, identifiant, localisation, codecommune, codeuge)
      values (801, 'P801', 'Le Pré', '84001', 901), (802, 'P802', 'La Source', '84001', 901);
    insert into agri_prel (codeinstallation, typeprelevement, natureprelevement, codesandre) values (801, 1, 2, 'BSS001'), (802, 1, 2, null);
    insert into agri_exploitations values (601, 'EX601', 701, 'dossier complet');
    insert into agri_exploitations_points_prelevements values (601, 801, null, null, 1), (601, 802, null, null, 1);
    insert into agri_declarations (enqueteid, codeexploitation, derniereetape) values (501, 601, 3);
    insert into agri_declarations_pt_prel values (501, 601, 801, 1), (501, 601, 802, 1);
    insert into mat_divers (id, code) values (1101, 'EP1'), (1102, 'DC1');
    insert into mat_divers_situations values (1101, 801, 7, '2019-01-01', null, 'P801'), (1102, 1101, 8, '2019-01-01', null, 'EP1');
    insert into mat_pompes values (1101, 1, 50, 40);
    insert into mat_comptages values (1102, 'Marque', false, 1, '2019-06-15 12:00', null);
    insert into mat_chroniques values (1102, 2, '2020-12-15', null, 1000), (1102, 2, '2021-06-15', null, 1500),
      (1102, 2, '2021-12-20', null, 3000), (1101, 1, '2021-07-01', '2021-07-31', 200);
    insert into agri_usages values (7, 'Irrigation', true, 2);
    insert into agri_prel_usages_previ (idusageprevi, idexploitation, codeinstallation, enqueteid, idusage, anneedemande,
      anneeencours, surface, volumedemandeannuel, volumeetiage) values (1201, 601, 801, 501, 7, 2021, false, 10, 10000, 3000);
    insert into agri_prel_volumes values (601, 801, 1201, 2021, 50, 8000, 2500, 9000, 2800);
    insert into contacts (codecontact, nom, codecommune) values (1301, 'M. Dupont', '84001');
    insert into agri_exploitations_intervenants values (601, 1301, 2, null, null);
    insert into agri_compta_services values (1401, '2021-01-01', 'PROD1');
    insert into agri_exploitations_compta values (601, 1401);
    insert into agri_exploitations_compta_variables values (601, 1401, '2021-06-30 00:00:00', 12.5);
    insert into parametres values ('SIEAU', 'numeroCommande', 'CMD'), ('AGRI', 'AGENCE', 'AERMC');
    insert into agri_pars values (1501, 'PAR 2022');
    insert into agri_pars_enquetes values (1501, 501);
    insert into agri_pars_scenarios values (1601, 1501, 901, 1);
    insert into agri_regles values (1701, 'ecremage', 'Écrêmage 20 %'), (1702, 'arbitrage', 'Arbitrage AEP');
    insert into agri_scenarios_regles values (1601, 1701, true), (1601, 1702, true);
    insert into agri_scenarios_ecarts values (1601, 601, 801, 1201, 1701, false, 2000.4, 600, 1400.4),
      (1601, 601, 801, 1201, 1702, true, 500, 100, 400);"""

  /**
   * Table and where-clause pairs used by delete. They also cover rows that single tests add:
   * scenario 1602, requests 1203 and 1204 of exploitation 601, the extra readings and the parcel
   * link of point 801.
   */
  private val keys = Seq("agri_enquetes" -> "id = 501", "communes" -> "codecommune = '84001'",
    "intervenants" -> "codeintervenant = 701", "intervenants_codifications" -> "codeintervenant = 701",
    "codes_sandre" -> "libelle in ('GAEC', 'Souterrain', 'Forage', 'Gérant')", "aep_uge" -> "codeuge = 901",
    "aep_installations" -> "codeinstallation in (801, 802)", "agri_prel" -> "codeinstallation in (801, 802)",
    "agri_exploitations" -> "codeexploitation = 601", "agri_exploitations_points_prelevements" -> "codeexploitation = 601",
    "agri_declarations" -> "codeexploitation = 601", "agri_declarations_pt_prel" -> "codeexploitation = 601",
    "mat_divers" -> "id in (1101, 1102)", "mat_divers_situations" -> "id in (1101, 1102)", "mat_pompes" -> "id = 1101",
    "mat_comptages" -> "codeinstallation = 1102", "mat_chroniques" -> "idmateriel in (1101, 1102)",
    "agri_usages" -> "idusage = 7", "agri_prel_usages_previ" -> "idexploitation = 601", "agri_prel_volumes" -> "idexploitation = 601",
    "contacts" -> "codecontact = 1301", "agri_exploitations_intervenants" -> "codeexploitation = 601",
    "agri_compta_services" -> "idservice = 1401", "agri_exploitations_compta" -> "codeexploitation = 601",
    "agri_exploitations_compta_variables" -> "codeexploitation = 601", "parametres" -> "identifiant in ('numeroCommande', 'AGENCE')",
    "agri_pars" -> "id = 1501", "agri_pars_enquetes" -> "idpar = 1501", "agri_pars_scenarios" -> "idpar = 1501",
    "agri_regles" -> "id in (1701, 1702)", "agri_scenarios_regles" -> "idscenario in (1601, 1602)",
    "agri_scenarios_ecarts" -> "idscenario in (1601, 1602)", "lien_installations_info_geo" -> "codeinstallation = 801")

  /**
   * app is evaluated before the insert, and rows is sent as one SQL string of semicolon-separated
   * statements.
   */
  @Before def insert(): Unit = { app; sql(rows) }

  @After def delete(): Unit = sql(keys.map { case (table, where) => s"delete from $table where $where" }.mkString(";"))

  /**
   * Reads file.filename and decodes file.content from Base64. as throws if the answer carries no
   * file, for example an error object.
   */
  private def file(key: String, body: JsObject): (String, Array[Byte]) = {
    val answer = Json.parse(call(key, body.toString))
    ((answer \ "file" \ "filename").as[String], Base64.getDecoder.decode((answer \ "file" \ "content").as[String]))
  }

  // Numbers read the same in both formats: 2000.0 and 2000 give "2000".
  private def text(value: String): String =
    // BigDecimal parses the string, and stripTrailingZeros with toPlainString gives "12.5" for
    // "12.50" without an exponent. A string that is not a number, such as "15/06/2021" or "75 %",
    // comes back unchanged.
    Try(BigDecimal(value)).filter(_ => value.nonEmpty).map(_.bigDecimal.stripTrailingZeros.toPlainString).getOrElse(value)

  /**
   * Numeric cells are read as a double, so 1500 arrives as "1500.0" and text turns it into "1500".
   * Other cells are read as strings.
   */
  private def cell(c: Cell): String = text(if (c.getCellType == CellType.NUMERIC) c.getNumericCellValue.toString else c.getStringCellValue)

  private def xlsxRows(bytes: Array[Byte]): Seq[Seq[String]] = {
    // Only the first sheet is read. Every row from 0 to getLastRowNum must exist, and so must
    // every cell below getLastCellNum, which is one past the last index.
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0)
    (0 to sheet.getLastRowNum).map(sheet.getRow).map(row => (0 until row.getLastCellNum).map(i => cell(row.getCell(i))))
  }

  // The table of the export in csv, checked to be the same in xlsx.
  private def export(key: String, body: JsObject, typeFile: String => JsObject = typeFile => Json.obj("typeFile" -> typeFile)): Seq[Seq[String]] = {
    // Splits the csv on newlines, then on semicolons with limit -1 so trailing empty cells stay:
    // "a;;" gives three cells.
    val csv = new String(file(key, body ++ typeFile("csv"))._2, UTF_8).split("\n").toSeq.map(_.split(";", -1).toSeq.map(text))
    assertEquals(csv, xlsxRows(file(key, body ++ typeFile("xlsx"))._2))
    // Every line must have as many cells as the header.
    assertTrue(csv.forall(_.size == csv.head.size))
    csv
  }

  /**
   * This export names its format in exportType and is compared raw, not through export.
   */
  @Test def getExploitationsServices(): Unit = {
    val body = Json.obj("ids" -> Seq(601), "calculationDate" -> "2021-06-30T00:00:00", "quoteDate" -> "2021-09-15T00:00:00",
      "codification" -> 5, "orderTitle" -> "Redevance")
    val (name, csv) = file(GET_EXPLOITATIONS_SERVICES, body + ("exportType" -> Json.toJson("csv")))
    // The name carries the calculation date 2021-06-30T00:00:00 as 20210630000000.
    assertEquals("FACTEST_20210630000000.csv", name)
    // The line holds the order number built from the numeroCommande parameter, codification 5 and
    // the exploitation code. Then come the title plus the calculation year, the quote date and
    // service start as dd/MM/yyyy, the product, the 12.5 variable, the SIRET and codification -1.
    val line = "CMD_OUGC701_EX601;OUGC701;Redevance 2021;15/09/2021;01/01/2021;PROD1;12.5;;;12345678900011;C1;;;;;"
    assertEquals(line, new String(csv, UTF_8).trim)
    val (xlsxName, bytes) = file(GET_EXPLOITATIONS_SERVICES, body + ("exportType" -> Json.toJson("xlsx")))
    assertEquals("FACTEST_20210630000000.xlsx", xlsxName)
    val xlsx = xlsxRows(bytes)
    // The xlsx has a header row before the data, while the csv holds the data line only, as the
    // trimmed compare above shows.
    assertEquals(Seq("Numéro_Commande", line.split(";", -1).map(text).toSeq), Seq(xlsx.head.head, xlsx(1)))
  }

  /**
   * Columns 4, 5, 6 and 17 hold the code, role and name of intervenant 701 and of contact 1301,
   * whose role comes from the Gérant code. The same 75 % appears on both rows.
   */
  @Test def exportContactsSurvey(): Unit = assertEquals(Seq(Seq("701", "Préleveur", "GAEC DU PRE", "75 %"), Seq("1301", "Gérant", "M. Dupont", "75 %")),
    export(EXPORT_CONTACTS_SURVEY, Json.obj("id" -> 501),
      typeFile => Json.obj("params" -> Json.obj("idsExploitations" -> Seq(601), "typeFile" -> typeFile))).tail.map(r => Seq(r(4), r(5), r(6), r(17))))

  /**
   * startDate 2021-01-01 drops the 2020-12-15 reading. Counter readings appear as Index with their
   * value, and the pump's July reading as Volume with no counter code.
   */
  @Test def exportConsosExploitations(): Unit = assertEquals(
    Seq(Seq("DC1", "Index", "15/06/2021", "1500"), Seq("DC1", "Index", "20/12/2021", "3000"), Seq("", "Volume", "01/07/2021", "200")),
    export(EXPORT_CONSOS_EXPLOITATIONS, Json.obj("params" -> Json.obj("idsExploitations" -> Seq(601), "startDate" -> "2021-01-01T00:00:00")))
      .tail.map(r => Seq(r(22), r(25), r(26), r(28))))

  // The counter's volume is its last index minus its first (3000 - 1000); the pump's is its volume read.
  @Test def exportConsosSurvey(): Unit = assertEquals(Seq(Seq("DC1", "Compté", "2021", "2000"), Seq("", "Estimé", "2021", "200")),
    export(EXPORT_CONSOS_SURVEY, Json.obj("id" -> 501)).tail.map(r => Seq(r(27), r(31), r(32), r(33))).sortBy(_(1)))

  /**
   * Rows are sorted by the date column as strings, so by day first: 01/07, then 15/06, then 20/12.
   * The 2020-12-15 reading is not listed.
   */
  @Test def exportConsosAllSurvey(): Unit = assertEquals(
    Seq(Seq("2021", "", "01/07/2021", "200"), Seq("2021", "DC1", "15/06/2021", "1500"), Seq("2021", "DC1", "20/12/2021", "3000")),
    export(EXPORT_CONSOS_ALL_SURVEY, Json.obj("id" -> 501)).tail.map(r => Seq(r(1), r(26), r(29), r(31))).sortBy(_(2)))

  @Test def getExportAgencySurvey(): Unit =
    // One row for the exploitation: first index 1000, last index 3000, their difference 2000, the
    // date of the counter row, the exploitation code and 75 %.
    assertEquals(Seq(Seq("OUGC701 - GAEC DU PRE", "1000", "3000", "2000", "15/06/2019", "EX601", "75 %")),
      export(GET_EXPORT_AGENCY_SURVEY, Json.obj("id" -> 501)).tail.map(r => Seq(r(3), r(12), r(13), r(14), r(26), r(50), r(52))))

  @Test def getExportSurveyUsagesReal(): Unit =
    // P801 gives 10000 requested, 8000 and 9000 from its volumes row, and readings 1000, 1500 and
    // 3000. P802 has no request or equipment but keeps its row, with those cells empty.
    assertEquals(Seq(Seq("P801", "10000", "8000", "9000", "1000", "1500", "3000"), Seq("P802", "", "", "", "", "", "")),
      export(GET_EXPORT_SURVEY_USAGES_REAL, Json.obj("id" -> 501)).tail.map(r => Seq(r(6), r(26), r(27), r(29), r(40), r(42), r(52))))

  // The September and October readings each fill their own index column.
  @Test def getExportSurveyUsagesRealOctoberIndex(): Unit = {
    // Adds September and October readings on counter 1102. delete removes them through idmateriel.
    sql("insert into mat_chroniques values (1102, 2, '2021-09-15', null, 2000), (1102, 2, '2021-10-15', null, 2500)")
    val row = export(GET_EXPORT_SURVEY_USAGES_REAL, Json.obj("id" -> 501)).tail.head
    assertEquals(Seq("2000", "2500"), Seq(row(48), row(50)))
  }

  // The parcel and the section of a point are under their own titles in both consumption exports.
  @Test def consosSurveyParcelAndSection(): Unit = {
    sql("insert into lien_installations_info_geo values (801, '123', 'AB')")
    for (key <- Seq(EXPORT_CONSOS_SURVEY, EXPORT_CONSOS_ALL_SURVEY)) {
      val table = export(key, Json.obj("id" -> 501))
      // Columns are found by header title, so their place may differ between the two exports.
      // distinct folds every row into one pair, and key names the failing export.
      assertEquals(key, Seq(Seq("123", "AB")), table.tail.map(r => Seq("Parcelle", "Section").map(h => r(table.head.indexOf(h)))).distinct)
    }
  }

  /**
   * The whole data row is compared, and there is only one, for exploitation 601.
   */
  @Test def getExportSurveyNoUses(): Unit = assertEquals(Seq(Seq("EX601", "GAEC DU PRE", "84001", "Avignon", "2022", "75 %", "2", "1")),
    export(GET_EXPORT_SURVEY_NO_USES, Json.obj("id" -> 501)).tail)

  /**
   * Takes columns 7, 24 and 34 to 38 of each PAR row: the point, the asked volume, then the
   * volumes and rule labels the scenarios produce.
   */
  private def parVolumes(): Seq[Seq[String]] =
    export(EXPORT_PAR_FULL, Json.obj("id" -> 1501)).tail.map(r => Seq(r(7), r(24), r(34), r(35), r(36), r(37), r(38)))

  // 10000 asked, 2000.4 taken by the skimming rule; the exempt arbitration takes nothing; 802 keeps what it asked.
  @Test def exportPARFull(): Unit = assertEquals(Seq(Seq("P801", "10000", "8000", "2400", "5600", "Écrêmage 20 %", "Aucune"),
    Seq("P802", "", "", "", "0", "Aucune", "Aucune")), parVolumes())

  // Each request's volume is rounded before the sum (1000.5 gives 1001), a request left below 0 adds 0, and a
  // scenario not in status 1 takes nothing.
  @Test def exportPARFullRoundsEachRequestAndIgnoresNegativeVolumes(): Unit = {
    sql("""insert into agri_prel_usages_previ (idusageprevi, idexploitation, codeinstallation, enqueteid, idusage, anneedemande,
             anneeencours, volumedemandeannuel, volumeetiage) values (1203, 601, 801, 501, 7, 2021, false, 1000.5, 0.5),
             (1204, 601, 801, 501, 7, 2021, false, 100, null);
           insert into agri_scenarios_ecarts values (1601, 601, 801, 1204, 1701, false, 300, null, 300),
             (1602, 601, 801, 1201, 1701, false, 5000, 1000, 4000);
           insert into agri_pars_scenarios values (1602, 1501, 901, 2);
           insert into agri_scenarios_regles values (1602, 1701, true)""")
    // 11100.5 is the raw sum 10000 + 1000.5 + 100. Column 36 is column 34 minus column 35: 9001 -
    // 2401 = 6600, just as 8000 - 2400 = 5600 in the base case.
    assertEquals(Seq("P801", "11100.5", "9001", "2401", "6600", "Écrêmage 20 %", "Aucune"), parVolumes().head)
  }

  // Five columns per year from startYear to endYear: 2020 has no data, 2021 has the consumption (counter 2000 +
  // pump 200) and the volumes of the requests.
  @Test def getExportVolumesHisto(): Unit = {
    // startYear 2020 to endYear 2021 gives ten columns after the first 24.
    val table = export(GET_EXPORT_VOLUMES_HISTO, Json.obj("startYear" -> 2020, "endYear" -> 2021))
    assertEquals(Seq(2020, 2021).flatMap(y => Seq(s"Volume_Consommé_$y", s"Volume_Attribué_$y", s"Volume_Attribué_Étiage_$y",
      s"Volume_Autorisé_$y", s"Volume_Autorisé_Étiage_$y")), table.head.drop(24))
    // Rows are sorted by point code. P801's 2021 block is consumption 2200 followed by the four
    // volumes of its volumes row, and every P802 cell is empty.
    assertEquals(Seq("P801" +: (Seq.fill(5)("") ++ Seq("2200", "8000", "2500", "9000", "2800")), "P802" +: Seq.fill(10)("")),
      table.tail.sortBy(_(6)).map(r => r(6) +: r.drop(24)))
  }

  // A point whose period ends in the range, and began before it, has its volumes and consumption.
  @Test def getExportVolumesHistoOfAPointEndingInTheRange(): Unit = {
    sql("update agri_exploitations_points_prelevements set datedebut = '2015-01-01', datefin = '2021-06-30' where codeinstallation = 801")
    // Reruns the same assertions, so a point whose period closes on 2021-06-30 must give the same
    // table as the open-ended one.
    getExportVolumesHisto()
  }

  @Test def unreadableInputAnswers400(): Unit =
    // "x" in place of a numeric id must give exactly {"error": 400}, with no other field, for each
    // key.
    Seq(GET_EXPLOITATIONS_SERVICES, EXPORT_CONTACTS_SURVEY, EXPORT_CONSOS_EXPLOITATIONS, EXPORT_CONSOS_SURVEY,
      EXPORT_CONSOS_ALL_SURVEY, GET_EXPORT_AGENCY_SURVEY, GET_EXPORT_SURVEY_USAGES_REAL, GET_EXPORT_SURVEY_NO_USES,
      EXPORT_PAR_FULL, GET_EXPORT_VOLUMES_HISTO).foreach(key =>
      assertEquals(key, Json.obj("error" -> 400), Json.parse(call(key, """{"id": "x", "startYear": 2020}"""))))
}
