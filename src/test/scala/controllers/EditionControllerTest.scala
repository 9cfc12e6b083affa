/*
 * Drives the edition and export routes by message. Each test seeds database rows through withRows
 * and often provides a report model through withModel, given a folder, a model name and the field
 * paths it prints. It then sends a routing key with a JSON body through call. A PDF answer is
 * found by its targetPath, read as text, searched for field=value fragments and deleted, while a
 * JSON answer is read field by field. The last tests call the installation DAO from the injector,
 * run a queued two-export job end to end and check the error answers.
 */
package controllers

import java.io.File
import java.util.zip.ZipFile

import dao.itf.InstallationDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import support.EditionFixture._
import support.TestSupport._

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class EditionControllerTest {

  /**
   * Evaluates app before sending so the application is built first. The answer text must be JSON,
   * since Json.parse throws otherwise.
   */
  private def rpc(key: String, message: JsValue): JsValue = { app; Json.parse(call(key, message.toString)) }

  // The PDF written and closed under UPLOAD_DIRECTORY at the answer's targetPath, read then removed.
  private def pdf(answer: JsValue): String = {
    // targetPath is read as a string, so an answer without it, such as an error object, fails the
    // test here with a JsResultException rather than later when the file is read.
    val file = new File(upload, (answer \ "targetPath").as[String])
    // The delete in finally runs even when the open-file check or the text extraction fails, so no
    // PDF is left under the upload directory for later tests.
    try { assertFalse(file.getName, isOpen(file.getName)); pdfText(file) } finally file.delete()
  }

  /**
   * Field paths handed to withModel for declaration models. Each [0] picks the first element of a
   * list in the edition data, down to the first equipment of the first sampling point.
   */
  private val declarationPaths = Seq("codification", "link_samplingPoints[0].codeInstallation", "link_users[0].nameUser",
    "link_samplingPoints[0].link_equipments[0].numberEquipment")
  /**
   * Parameter rows give each of surveys 6020 and 6021 a default declaration model and a default
   * notification model. Only the tests whose request names no model seed them.
   */
  private val defaultModels = """insert into agri_enquetes_parametres values (6020, 'defaultModelDeclaration', 'decl-6020'),
    (6021, 'defaultModelDeclaration', 'decl-6021'), (6020, 'defaultModelNotification', 'notif-6020'),
    (6021, 'defaultModelNotification', 'notif-6021')"""

  @Test
  def emptyDeclarationUsesTheDefaultModelOfItsSurvey(): Unit = withRows(defaultModels) {
    // The request below names no model, so the PDF can only be produced if decl-6020 is reached
    // through the parameter row of the declaration's survey.
    withModel("AGRI/DECLARATIONS", "decl-6020", declarationPaths) {
      val text = pdf(rpc(GET_EMPTY_DECLARATION_EDITION, Json.obj("id" -> 6040)))
      Seq("codification=EXP-6030", "codeInstallation=P-6100", "nameUser=EARL Les Vignes", "numberEquipment=POMPE-6200")
        .foreach(value => assertTrue(text, text.contains(value)))
    }
  }

  // A pump or counter with a manager and not shared is used by one exploitation; otherwise by every exploitation
  // that declared the point in the surveys of the year before.
  @Test
  def emptyDeclarationJsonCountsSharedEquipment(): Unit = withRows() {
    // First sampling point of the JSON built for declaration 6040. If the list is absent, every
    // read below fails with a JsResultException.
    val point = (rpc(GET_EMPTY_DECLARATION_EDITION_JSON, Json.obj("id" -> 6040)) \ "link_samplingPoints")(0)
    assertEquals(1, (point \ "nbShared").as[Int])
    assertEquals("EXP-6031 (INT-55)", (point \ "sharedLabel").as[String])
    assertEquals("Oui", (point \ "link_equipments" \ 0 \ "isShared").as[String])
    // Pairs each counter's number with its shared flag. They are sorted below because the answer
    // fixes no order, and tuples sort on the number first.
    val counters = (point \ "link_countingEquipments").as[Seq[JsValue]].map(c => (c \ "numberCountingEquipment").as[String] -> (c \ "isShared").as[String])
    assertEquals(Seq("CPT-6201" -> "Non", "CPT-6202" -> "Oui"), counters.sorted)
    // Compares exactly (delta 0) the previous-year last index of the first counter in the answer's
    // own order.
    assertEquals(90, (point \ "link_countingEquipments" \ 0 \ "lastIndexPrevYear").as[Double], 0)
  }

  @Test
  def synthesisCarriesWhatWasDeclared(): Unit = withRows() {
    // Here the request names the model itself, so no default-model row is seeded.
    withModel("AGRI/SYNTHESES", "synth-6", Seq("link_users[0].nameUser", "comment", "link_equipmentsInst[0].numberEquipment")) {
      val text = pdf(rpc(GET_SYNTHESE_EDITION, Json.obj("id" -> 6040, "modelName" -> "synth-6")))
      Seq("nameUser=EARL Les Vignes Neuves", "comment=Rien à signaler", "numberEquipment=POMPE-6200")
        .foreach(value => assertTrue(text, text.contains(value)))
    }
  }

  // A counter read by index counts its last index minus its first one, times its coefficient; the real volume of
  // a point adds the estimated readings, over the year before the survey.
  @Test
  def fullDeclarationTotalsIndexesByReadMode(): Unit = withRows() {
    val synthesis = rpc(GET_FULL_DECLARATION_EDITION_JSON, Json.obj("id" -> 6040))
    // asOpt skips rows without a counter number, such as pump rows. get throws if no row is for
    // CPT-6201, which fails the test.
    val counter = (synthesis \ "link_equipmentsInst").as[Seq[JsValue]].find(row => (row \ "numberCountingEquipment").asOpt[String].contains("CPT-6201")).get
    assertEquals(500, (counter \ "totalIndexDb").as[Double], 0)
    assertEquals(40, (counter \ "totalEstimatedDb").as[Double], 0)
    // At point level, the counter's 500 by index plus its 40 estimated gives 540.
    assertEquals(540, (synthesis \ "link_pointsUseReal" \ 0 \ "totalIndexDb").as[Double], 0)
    // Volumes come back as text with a space between thousands, so 6000 reads as "6 000".
    assertEquals("6 000", (synthesis \ "useRequestedSummary" \ "requestedEstimatedVolume").as[String])
  }

  // A survey of another type reports on its own year, its real uses' readings too.
  @Test
  def fullDeclarationOfAnotherSurveyTypeReadsItsOwnYear(): Unit = withRows("update agri_enquetes set annee = 2023, typeenquete = 2 where id = 6020") {
    // The update moves survey 6020 to type 2 and year 2023, yet the point's total stays at 540.
    assertEquals(540, (rpc(GET_FULL_DECLARATION_EDITION_JSON, Json.obj("id" -> 6040)) \ "link_pointsUseReal" \ 0 \ "totalIndexDb").as[Double], 0)
  }

  // An area below a thousandth keeps two decimals.
  @Test
  def synthesisWritesASmallAreaWithItsDecimals(): Unit = withRows("update agri_prel_usages_previ set surface = 0.0008 where idusageprevi = 6001") {
    // 0.0008 comes out as "0,00", with a comma as decimal separator and two decimals.
    assertEquals("0,00", (rpc(GET_FULL_DECLARATION_EDITION_JSON, Json.obj("id" -> 6040)) \ "link_samplingPoints" \ 0 \ "link_requested_uses" \ 0 \ "area").as[String])
  }

  // Of the type-1 surveys of the year holding a declaration of the exploitation, the latest ending one gives the model.
  @Test
  def notificationUsesTheModelOfTheLatestSurvey(): Unit = withRows(defaultModels) {
    withModel("AGRI/NOTIFICATIONS", "notif-6020", Seq("letter.name", "survey.name", "survey.totalVolumeAllowed")) {
      // Notifications are requested by exploitation and year rather than by declaration id. The
      // model comes from the seeded notif-6020 parameter row.
      val text = pdf(rpc(GET_NOTIFICATION_EDITION, Json.obj("idExploitation" -> 6030, "year" -> 2024)))
      Seq("letter.name=EARL Les Vignes", "survey.name=Enquête 2024", "totalVolumeAllowed=6 000").foreach(value => assertTrue(text, text.contains(value)))
    }
  }

  @Test
  def stateParcelsListsTheParcelsOfTheFolder(): Unit = withRows() {
    // The fourth argument names the compiled file inside the model, here EtatParcellaire.jasper,
    // under the PERITEC folder and model jaspers_export.
    withModel("PERITEC", "jaspers_export", Seq("folderName", "parcelList[0].number", "parcelList[2].number"), "EtatParcellaire.jasper") {
      val text = pdf(rpc(EXPORT_STATE_PARCELS, Json.obj("id" -> 6050)))
      // parcelList[2] needs at least three parcels in folder 6050.
      Seq("folderName=Captage du Lez", "parcelList[0].number=12", "parcelList[2].number=40").foreach(value => assertTrue(text, text.contains(value)))
    }
  }

  @Test
  def statePerimeterTotalsTheParcelsOfThePerimeter(): Unit = withRows() {
    withModel("PERITEC", "jaspers_export", Seq("perimeterName", "totalSurface", "parcelList[1].number"), "EtatPerimetre.jasper") {
      // Asks for perimeter 1 of folder 6050. The model prints the total surface, 2000, and the
      // second parcel's number.
      val text = pdf(rpc(EXPORT_STATE_PERIMETER, Json.obj("folderId" -> 6050, "perimeterId" -> 1)))
      Seq("perimeterName=Périmètre immédiat", "totalSurface=2000", "parcelList[1].number=13").foreach(value => assertTrue(text, text.contains(value)))
    }
  }

  @Test
  def installationVisitEditionCarriesTheVisit(): Unit = withRows() {
    // The model is placed by hand at installations/mainVisiteForage.jasper under the models
    // directory instead of through withModel, and removed in the finally.
    val model = new File(models, "installations/mainVisiteForage.jasper")
    // mkdirs creates the installations folder if it is missing, and Files.write replaces any file
    // already there.
    model.getParentFile.mkdirs()
    java.nio.file.Files.write(model.toPath, support.JasperModels.compile(Seq("name", "campaignName", "operatorName",
      "link_paragraphs[0].link_questions[0].answer", "link_paragraphs[1].link_dangers[0].dangerType")))
    try {
      val text = pdf(rpc(CREATE_INSTALLATION_EDITION, Json.obj("campaignCode" -> 6060, "idInstallation" -> 6100, "user" -> "admin")))
      Seq("name=Forage des Vignes", "campaignName=Campagne forages 2024", "operatorName=EARL Les Vignes", "answer=Oui",
        "dangerType=Risque de chute").foreach(value => assertTrue(text, text.contains(value)))
    } finally model.delete()
  }

  @Test
  def installationVisitEditionOfAnInstallationWithoutType(): Unit =
    // A null installation type must not stop the edition. typeName is in the model so it gets
    // read, but only the name is asserted.
    withRows("update aep_installations set typeinstallation = null where codeinstallation = 6100") {
      val model = new File(models, "installations/mainVisiteForage.jasper")
      model.getParentFile.mkdirs()
      java.nio.file.Files.write(model.toPath, support.JasperModels.compile(Seq("name", "typeName")))
      try assertTrue(pdf(rpc(CREATE_INSTALLATION_EDITION, Json.obj("campaignCode" -> 6060, "idInstallation" -> 6100, "user" -> "admin")))
        .contains("name=Forage des Vignes")) finally model.delete()
    }

  @Test
  def installationDaoReadsTheInsertedInstallations(): Unit = withRows(
    "insert into campagnes_visites (codecampagne, codeinstallation) values (6061, 6100)", "insert into campagnes values (6061, 'Hydro 2024', null)") {
    // The DAO comes from the application's injector, so it reads the same database as the seeded
    // rows.
    val dao = app.injector.instanceOf[InstallationDao]
    // One row per counter of the point.
    val rows = dao.getInstallationsDataFull(Seq(6100)).map(_.map(_.value.getOrElse("")))
    // Point 6100 has two counters, so there are two rows, each as wide as the InstallationFull
    // headers.
    assertEquals(Seq.fill(2)(domain.edition.installation.InstallationFull.getHeaders().size), rows.map(_.size))
    // Columns 0, 6, 8 and 9 of the first row hold the point code, its two exploitations joined by
    // a comma and space, its name and its commune.
    assertEquals(Seq("P-6100", "EXP-6030, EXP-6031", "Forage des Vignes", "Montpellier"), Seq(0, 6, 8, 9).map(rows.head))
    // Columns 67 and 75 repeat the pump on both rows and give a different counter on each.
    assertEquals(Seq(Seq("POMPE-6200", "CPT-6201"), Seq("POMPE-6200", "CPT-6202")), rows.map(row => Seq(row(67), row(75))))
    assertEquals(Seq(Some(1)), dao.getStepBasins(6100).map(_.identifier))
    // Campaign 6061 is seeded above. value.get throws if either of the first two cells is empty.
    assertEquals(Seq("Hydro 2024", "P-6100"), dao.getHydroObsCampaign(6061).head.take(2).map(_.value.get))
  }

  // Two edition exports run in one pass: each zip holds the PDFs of its own export alone, written and closed.
  @Test
  def editionExportsOfOnePassEachZipTheirOwnPdfs(): Unit = withRows("insert into jobs values (-2, 'ed-test') on conflict do nothing",
    "insert into jobs_execution (id, job_id) values (6090, -2)", """insert into export_tmp (login, exporttype, statut, params) values
    ('ed-test', 'exportEmpty', 1, '{"idsDeclarations": [6040], "modelName": "decl-6"}'),
    ('ed-test', 'notification', 1, '{"idsDeclarations": [6040], "modelName": "notif-6"}')""") {
    // Zip paths in export_tmp are relative to this tmp folder. sys.env throws if EXPORT_DIRECTORY
    // is unset.
    val tmp = new File(sys.env("EXPORT_DIRECTORY"), "tmp")
    // A def, so every use re-runs the query and the wait, the assertion and the cleanup each see
    // current rows. Only statut 3 rows are listed, ordered by id, so the exportEmpty row comes
    // before the notification row.
    def paths = withConnection { c => val rs = c.createStatement().executeQuery("select filepath from export_tmp where login = 'ed-test' and statut = 3 order by id")
      // Walks the result set until next() is false. toList reads all of it while the connection is
      // still open.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList }
    withModel("AGRI/DECLARATIONS", "decl-6", Seq("codification")) { withModel("AGRI/NOTIFICATIONS", "notif-6", Seq("letter.name")) {
      app
      // app is evaluated before the job message for seeded execution 6090 is published on
      // export.tmp.run.
      publish("export.tmp.run", """{"jobExecutionId": 6090}""")
      try {
        // Waits up to 60 seconds for both rows to reach statut 3.
        assertTrue(eventually(paths.size == 2, 60.seconds))
        // Each zip is reduced to the file names of its PDF entries, with directories dropped. The
        // expected order follows the row ids.
        assertEquals(Seq(Seq("EXP-6030_2024.pdf"), Seq("Notification_EXP-6030_2024.pdf")), paths.map { path =>
          val zip = new ZipFile(new File(tmp, path))
          try zip.entries.asScala.map(_.getName.split("/").last).filter(_.endsWith(".pdf")).toList finally zip.close() })
        assertFalse(isOpen("export_editions_multiple"))
      } finally {
        // Cleanup runs on failure too, removing the zips found, then the export rows, the test
        // job, its execution and its logs.
        paths.foreach(new File(tmp, _).delete())
        sql("delete from export_tmp where login = 'ed-test'; delete from jobs where name = 'ed-test'",
          "delete from jobs_execution where id = 6090; delete from jobs_logs where jobexecution_id = 6090")
      }
    }}
  }

  @Test
  def missingModelAndUnknownIdAnswerAnError(): Unit = withRows() {
    // The folder exists but holds no no-model-6, so the lookup fails on the model itself.
    new File(models, "AGRI/DECLARATIONS").mkdirs()
    assertEquals("Can't find Jasper zip project on FTP : no-model-6",
      (rpc(GET_EMPTY_DECLARATION_EDITION, Json.obj("id" -> 6040, "modelName" -> "no-model-6")) \ "message").as[String])
    // Declaration 6999 is not seeded, so the answer is error 500.
    assertEquals(500, (rpc(GET_EMPTY_DECLARATION_EDITION_JSON, Json.obj("id" -> 6999)) \ "error").as[Int])
    // perimeterId is missing, so the answer is error 400.
    assertEquals(400, (rpc(EXPORT_STATE_PERIMETER, Json.obj("folderId" -> 6050)) \ "error").as[Int])
  }
}
