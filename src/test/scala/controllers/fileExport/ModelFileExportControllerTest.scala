/*
 * Tests the model-file export, which fills the "#KEY" cells or bookmarks of a Word or Excel model
 * with a station's values. Each test writes a model into the models folder of the station type and
 * calls the export over MODEL_FILE_EXPORT, or calls prepareExportFile directly. It then reads the
 * returned file back into the texts that replaced each key, one entry per paragraph or row.
 * @Before deletes and reinserts the fixtures of stations 7001 to 7004 and 7011. withModel removes
 * the model and the res7* result files after each export. The tests cover four station types,
 * error codes, a piezometer and a qualitometer sharing code 7011, the choice of pictures and the
 * chronicle blocks.
 */
package controllers.fileExport

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.util.Base64

import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.rabbitmq.api.constant.ExportRouting.MODEL_FILE_EXPORT
import org.apache.poi.ss.usermodel.{Cell, CellType, DataFormatter, DateUtil}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsValue, Json}
import support.TestSupport._
import support.WordModels

import scala.jdk.CollectionConverters._

class ModelFileExportControllerTest {

  // A piezometer (7001) with its contact, watershed, aquifer, network, owner, water mass, maps, lithology,
  // measurement mode, altimetric system and measures (its landmark is added where needed); a qualitometer (7002)
  // with its river, network and operator; a hydrometric station (7003), a pluviometer (7004); a piezometer and a
  // qualitometer sharing a code (7011).
  private val rows = """
    insert into communes values ('31907', 'Lherm');
    insert into contacts (codecontact, nom, codecommune) values (7001, 'Jean Dupont', '31907');
    insert into bassins_versants values (7001, 'Garonne amont');
    insert into aquiferes values (7001, 'Alluvions');
    insert into reseaux values (7001, 'RPZ', 'Réseau piézo', null), (7002, 'RQL', 'Réseau qualité', null);
    insert into intervenants (codeintervenant, nom, siret) values (7001, 'Mairie de Lherm', '21310001'), (7002, 'Régie', null);
    insert into masses_eau values ('FRFG7001', 'Sables', 'EU7001');
    insert into piezometres (codepiezometre, nom, codebss, codecommune, altitude, codecontact, codebv, codeaquifere)
      values (7001, 'Piezo A', 'BSS7001', '31907', 152.5, 7001, 7001, 7001), (7011, 'Piezo M', 'BSS7011', null, null, null, null, null);
    insert into lien_piezo_reseaux values (7001, 7001, '2010-01-01', null);
    insert into stations_intervenants values ('piezometry', 7001, 7001, 1, null, null, null), ('quality', 7002, 7002, 2, null, null, 'C12');
    insert into stations_masses_eau values ('piezometry', 7001, 'FRFG7001');
    insert into piezometres_infos_geo values (7001, 'IGN 2043', 'BRGM 1010', '12', 'AB');
    insert into lithologies values (7001, 'Sable'), (7002, 'Argile');
    insert into piezometres_lithologie values (7001, 7002, 2), (7001, 7001, 1);
    insert into codes_sandre values ('PIEZOMETRES.METHODE', 7001, 'Sonde', null), ('TYPE_PHOTO', 7001, 'CARTE', null),
      ('TYPE_PHOTO', 7002, 'SITE', null);
    insert into piezometres_modes_mesure values (7001, '2010-01-01', null, 7001, null, 'manuel');
    insert into stations_systemes_altimetriques values ('piezometry', 7001, 1, '2000-01-01', 150.5);
    insert into qualitometres (codequalitometre, codebss, nom, codecommune, altitude) values (7002, 'BSS7002', 'Qualito B', '31907', 141.5),
      (7011, 'BSS7011', 'Qualito M', null, null);
    insert into lien_qualito_reseaux values (7002, 7002), (7011, 7002);
    insert into entites_hydrologiques values ('O7001', 'La Garonne');
    insert into lien_qualito_entites_hydrologiques values (7002, 'O7001', 12.5);
    insert into stations_hydro (codestation, code, nom, codecommune) values (7003, 'H7003', 'Hydro C', '31907');
    insert into pluviometres (codepluviometre, code, nom, codecommune) values (7004, 'P7004', 'Pluvio D', '31907');
    insert into chroniques_brutes (codepiezometre, typeid, datemesure, mesure) values (7001, -1, '2020-01-10 08:00', 140),
      (7001, -1, '2020-01-10 20:00', 141), (7001, -1, '2020-01-20', 142), (7001, -1, '2020-03-05', 146);
  """

  /**
   * delete runs first, so rows left by an interrupted run are removed before the same keys are
   * inserted again.
   */
  @Before def insert(): Unit = { delete(); sql(rows) }

  /**
   * stations_reperes is cleared too, because some tests add a landmark for 7001.
   */
  @After def delete(): Unit = sql("""
    delete from communes where codecommune = '31907'; delete from contacts where codecontact = 7001;
    delete from bassins_versants where codebv = 7001; delete from aquiferes where codeaquifere = 7001;
    delete from reseaux where codereseau in (7001, 7002); delete from intervenants where codeintervenant in (7001, 7002);
    delete from masses_eau where code = 'FRFG7001'; delete from piezometres where codepiezometre in (7001, 7011);
    delete from lien_piezo_reseaux where codepiezometre = 7001; delete from stations_intervenants where codestation in (7001, 7002);
    delete from stations_masses_eau where codestation = 7001; delete from piezometres_infos_geo where codepiezometre = 7001;
    delete from lithologies where code in (7001, 7002); delete from piezometres_lithologie where codepiezometre = 7001;
    delete from codes_sandre where code in (7001, 7002); delete from piezometres_modes_mesure where codepiezometre = 7001;
    delete from stations_systemes_altimetriques where codestation = 7001; delete from stations_reperes where codestation = 7001;
    delete from qualitometres where codequalitometre in (7002, 7011); delete from lien_qualito_reseaux where codequalitometre in (7002, 7011);
    delete from entites_hydrologiques where code = 'O7001'; delete from lien_qualito_entites_hydrologiques where codequalitometre = 7002;
    delete from stations_hydro where codestation = 7003; delete from pluviometres where codepluviometre = 7004;
    delete from chroniques_brutes where codepiezometre = 7001;
  """)

  /**
   * Maps a station type to the subfolder of MODELS_DIRECTORY that holds its models.
   */
  private val folders = Map("piezometry" -> "PIEZOMETRIE", "quality" -> "QUALITE", "hydrometry" -> "HYDROMETRIE",
    "pluviometry" -> "PLUVIOMETRIE")
  private val exportDir = new File(sys.env("EXPORT_DIRECTORY"))

  // A model (a docx with one empty bookmark a paragraph, or an xlsx with one "#KEY" cell a row) in the type's folder,
  // removed, with the files the export left, after the block.
  private def withModel[A](stationType: String, name: String, keys: Seq[String])(block: => A): A = {
    val file = new File(sys.env("MODELS_DIRECTORY"), s"${folders(stationType)}/$name")
    file.getParentFile.mkdirs()
    exportDir.mkdirs()
    val out = new FileOutputStream(file)
    // The pattern accepts both .docx and .dotx; any other name is written as an xlsx workbook.
    if (name.matches(".*\\.do[ct]x")) WordModels.withBookmarks(keys).write(out)
    else {
      val workbook = new XSSFWorkbook()
      val sheet = workbook.createSheet()
      keys.zipWithIndex.foreach { case (key, i) => sheet.createRow(i).createCell(0).setCellValue("#" + key) }
      workbook.write(out)
    }
    // The stream is closed before the block runs, so the export reads a complete model.
    out.close()
    try block finally {
      file.delete()
      exportDir.listFiles.filter(_.getName.startsWith("res7")).foreach(_.delete())
    }
  }

  private val formatter = new DataFormatter()
  /**
   * A missing cell gives "". A plain numeric cell is printed without trailing zeros, so 152.50
   * gives "152.5" and 141.0 gives "141". Dates and text go through DataFormatter.
   */
  private def text(cell: Cell): String =
    if (cell == null) ""
    else if (cell.getCellType == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell))
      BigDecimal(cell.getNumericCellValue).bigDecimal.stripTrailingZeros.toPlainString
    else formatter.formatCellValue(cell)

  // The values of the bookmarks in the file: the paragraphs of a docx, the first sheet's rows of an xlsx.
  private def values(bytes: Array[Byte], name: String): Seq[Seq[String]] =
    // A Word file gives one single-element Seq per paragraph. An xlsx gives the cells of each row
    // up to getLastCellNum, which is -1 for a row without cells and then yields an empty range.
    if (name.matches(".*\\.do[ct]x")) new XWPFDocument(new ByteArrayInputStream(bytes)).getParagraphs.asScala.toSeq.map(p => Seq(p.getText))
    else new XSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0).asScala.toSeq
      .map(row => (0 until row.getLastCellNum).map(i => text(row.getCell(i))))

  /**
   * stationId is sent as a string, whatever type id has.
   */
  private def export(id: Any, stationType: String, model: String): JsValue = Json.parse(call(MODEL_FILE_EXPORT,
    Json.obj("stationId" -> id.toString, "stationType" -> stationType, "filenameModelExport" -> model, "resultFileName" -> "res7").toString))

  /**
   * The answer must name the file after the model before its base64 content is decoded.
   */
  private def exported(id: Int, stationType: String, model: String, keys: Seq[String]): Seq[Seq[String]] =
    withModel(stationType, model, keys) {
      val answer = export(id, stationType, model)
      assertEquals(model, (answer \ "file" \ "filename").as[String])
      values(Base64.getDecoder.decode((answer \ "file" \ "content").as[String]), model)
    }

  @Test
  def exportFillsTheBookmarksOfWordAndExcelModelsWithTheStationsValues(): Unit = {
    app
    // LITHOLOGIE reads "Sable Argile" although Argile was inserted first: the rows are put in
    // order by their third column, 1 before 2. NIVELLEMENT and COORDONNEE_Z give the altitude
    // 152.5, not the altimetric system's 150.5. DEPARTEMENT gives 31, from commune 31907.
    val expected = Seq(
      (7001, "piezometry", Seq("CODE_PIEZO" -> "BSS7001", "NOM_STATION" -> "Piezo A", "C_COMMUNE" -> "31907", "COMMUNE" -> "Lherm",
        "NOM_CONTACT" -> "Jean Dupont", "VILLE_CONTACT" -> "Lherm", "L_BASSIN_VERSANT" -> "Garonne amont", "AQUIFERE" -> "Alluvions",
        "L_RESEAUX" -> "Réseau piézo", "PROPRIETAIRE_NOM" -> "Mairie de Lherm", "SIRET_1" -> "21310001",
        "LIBELLE_MASSE_EAU" -> "Sables", "CARTE_IGN" -> "IGN 2043", "LITHOLOGIE" -> "Sable Argile", "METHODE" -> "Sonde",
        "DEB_MESURE" -> "01/01/2010", "NIVELLEMENT" -> "152.5", "COORDONNEE_Z" -> "152.5")),
      (7002, "quality", Seq("CODE_QUALITO" -> "BSS7002", "NOM_STATION" -> "Qualito B", "ENTITE_HYDRO" -> "La Garonne",
        "PK" -> "12.5", "L_RESEAUX" -> "Réseau qualité", "EXPLOITANT_NOM" -> "Régie", "NIVELLEMENT" -> "141.5",
        "COORDONNEE_Z" -> "141.5")),
      (7003, "hydrometry", Seq("CODE_STATION" -> "H7003", "NOM_HYDRO" -> "Hydro C", "COMMUNE" -> "Lherm")),
      (7004, "pluviometry", Seq("CODE_STATION" -> "P7004", "NOM_PLUVIO" -> "Pluvio D", "DEPARTEMENT" -> "31")))
    // Every station type is checked with both a docx and an xlsx model.
    for ((id, stationType, bookmarks) <- expected; model <- Seq("m7.docx", "m7.xlsx")) {
      // Runs of whitespace are collapsed to one space before the texts are compared.
      val filled = exported(id, stationType, model, bookmarks.map(_._1)).map(_.head.replaceAll("\\s+", " "))
      assertEquals(s"$stationType $model", bookmarks.map(_._2), filled)
    }
  }

  @Test
  def anUnknownStationOrExtensionAnswers404AndABadMessage400(): Unit = {
    app
    // An unknown station (7999) and an unsupported model extension (.pdf) both answer error 404. A
    // message with only stationId answers 400.
    assertEquals(Json.obj("error" -> 404), export(7999, "piezometry", "m7.docx"))
    assertEquals(Json.obj("error" -> 404), export(7001, "piezometry", "m7.pdf"))
    assertEquals(Json.obj("error" -> 400), Json.parse(call(MODEL_FILE_EXPORT, Json.obj("stationId" -> 7001).toString)))
  }

  @Test
  def aPiezometerAndAQualitometerOfTheSameCodeFillEachOthersBlankBookmarks(): Unit = {
    app
    val keys = Seq("NOM_STATION", "NOM_PIEZO", "NOM_QUALITO", "L_RESEAUX")
    // As a piezometer, 7011 takes NOM_QUALITO and L_RESEAUX from the qualitometer of the same
    // code, because the piezometer has no network.
    assertEquals(Seq("Piezo M", "Piezo M", "Qualito M", "Réseau qualité"),
      exported(7011, "piezometry", "m7.docx", keys).map(_.head))
    // The qualitometer takes its blank bookmarks from the piezometer, in a Word template (.dotx) as well.
    for (model <- Seq("m7.docx", "m7.dotx"))
      // As a qualitometer, 7011 keeps its own name and takes NOM_PIEZO from the piezometer.
      assertEquals(model, Seq("Qualito M", "Piezo M", "Qualito M", "Réseau qualité"), exported(7011, "quality", model, keys).map(_.head))
    // prepareExportFile (the export_tmp exports) merges the piezometer into the qualitometer too.
    val controller = app.injector.instanceOf[ModelFileExportController]
    val bytes = withModel("quality", "m7.docx", keys) {
      // prepareExportFile returns the bytes of the filled file directly, so the model only needs
      // to exist while it runs.
      controller.prepareExportFile(ExportStationModelFileParams(StationLight(7011, "quality", None, None), None, Some("res7")),
        "m7.docx", None, None)
    }
    assertEquals(Seq("Qualito M", "Piezo M", "Qualito M", "Réseau qualité"), values(bytes, "m7.docx").map(_.head))
  }

  @Test
  def thePictureOfATypeIsItsLatestActiveOneElseItsLatest(): Unit = {
    app
    val dir = new File(sys.env("PICTURES_DIRECTORY"))
    dir.mkdirs()
    // type 7001 (CARTE) by name or code: two active, and a later inactive one; type 7002 (SITE): none active
    val pictures = Seq("bss7001_CARTE_1.png" -> 1000L, "bss7001_7001_1.jpg" -> 3000L, "bss7001_7001_0.gif" -> 5000L,
      "bss7001_7002_0.png" -> 1000L, "bss7001_SITE_0.jpg" -> 2000L, "bss7002_7001_1.png" -> 9000L)
      .map { case (name, time) => val f = new File(dir, name); f.createNewFile(); f.setLastModified(time); f }
    try {
      val filled = exported(7001, "piezometry", "m7.xlsx", Seq("PHOTO_7001", "PHOTO_CARTE", "PHOTO_7002", "PHOTO_SITE")).map(_.head)
      // A picture bookmark is filled with the absolute path of the chosen file.
      assertEquals(Seq(pictures(1), pictures(1), pictures(4), pictures(4)).map(_.getAbsolutePath), filled)
    } finally pictures.foreach(_.delete())
  }

  // A picture named "<code>_<type>" (no active flag) still gives its type's bookmark, for each station type.
  @Test
  def aPictureWithoutActiveFlagFillsItsTypeBookmark(): Unit = {
    app
    val dir = new File(sys.env("PICTURES_DIRECTORY"))
    dir.mkdirs()
    // The file names use the lower-cased station codes: BSS7001, H7003 and P7004.
    val pictures = Seq("bss7001", "h7003", "p7004").map(code => new File(dir, s"${code}_7001.png"))
    pictures.foreach(_.createNewFile())
    try Seq(7001 -> "piezometry", 7003 -> "hydrometry", 7004 -> "pluviometry").zip(pictures).foreach { case ((id, stationType), picture) =>
      assertEquals(stationType, Seq(Seq(picture.getAbsolutePath)), exported(id, stationType, "m7.xlsx", Seq("PHOTO_7001")))
    } finally pictures.foreach(_.delete())
  }

  // The NGF chronicle with dates as text gives the NGF levels, not the depths under the landmark (151.5).
  @Test
  def theNgfDateTextChronicleGivesNgfLevels(): Unit = {
    app
    sql("insert into stations_reperes values ('piezometry', 7001, '2000-01-01', 1, 1, '2000-01-01')")
    // Column 1 holds the level. The two measures of 10/01 (140 and 141) give a single row with
    // 141, followed by 142 and 146.
    assertEquals(Seq("141", "142", "146"), exported(7001, "piezometry", "m7.xlsx", Seq("CHRONIQUES_NGF_DATE_TEXTE")).map(_(1)))
  }

  @Test
  def excelChronicleBlocksFillTheirColumnsAndTheScanGoesOnAfterThem(): Unit = {
    app
    sql("insert into stations_reperes values ('piezometry', 7001, '2000-01-01', 1, 1, '2000-01-01')")
    val file = new File(sys.env("MODELS_DIRECTORY"), "PIEZOMETRIE/c7.xlsx")
    file.getParentFile.mkdirs()
    val workbook = new XSSFWorkbook()
    val row = workbook.createSheet().createRow(0)
    // The blocks start at columns 0, 4 and 18. CODE_STATION at column 22 comes after them, so a
    // filled last cell shows the scan went on past the blocks.
    Seq(0 -> "#CHRONIQUES", 4 -> "#HISTORIQUE_MOIS_NGF", 18 -> "#CHRONIQUE_ENVELOPPE_MAXI_NGF", 22 -> "#CODE_STATION")
      .foreach { case (i, key) => row.createCell(i).setCellValue(key) }
    val out = new FileOutputStream(file)
    workbook.write(out)
    out.close()
    // The model and the res7 result are deleted even when the export or the reading fails.
    val sheet = try values(Base64.getDecoder.decode((export(7001, "piezometry", "c7.xlsx") \ "file" \ "content").as[String]), "c7.xlsx")
      finally { file.delete(); exportDir.listFiles.filter(_.getName.startsWith("res7")).foreach(_.delete()) }
    // The envelope rows are dated in the current year, so the expected dates are built from it.
    val year = new DateTime().getYear
    // the day's highest level as a depth under the landmark (151.5); the monthly means of the NGF levels; the highest
    // daily mean of each day of the year, in this year
    assertEquals(Seq(
      Seq("10/01/2020 20:00:00", "10.5", "", "", "2020", "141", "", "146") ++ Seq.fill(9)("") ++ Seq("", s"10/01/$year 00:00:00", "140.5", "", "", "BSS7001"),
      Seq("20/01/2020 00:00:00", "9.5") ++ Seq.fill(16)("") ++ Seq(s"20/01/$year 00:00:00", "142"),
      Seq("05/03/2020 00:00:00", "5.5") ++ Seq.fill(16)("") ++ Seq(s"05/03/$year 00:00:00", "146")), sheet)
  }
}
