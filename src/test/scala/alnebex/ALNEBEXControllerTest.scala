/*
 * Runs the ALNEBEX campaign, RAI and planning exports against a fixed campaign and checks the XML
 * they write, the job logs and the files registered for the job. The campaign and RAI exports are
 * published on the message bus and the test waits for their logs. Other calls go through call or
 * straight to the controller and return the answer as a string. Every test inserts the same rows
 * before it runs and deletes them, with the export folders, afterwards.
 */
package alnebex

import java.io.File

import alnebex.controller.ALNEBEXController
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsValue, Json}
import support.TestSupport._

import scala.xml.{Elem, XML}

/** A campaign of two stations: the second sample of the first is after the campaign, the sample of the second is
  * analysed by another lab. */
class ALNEBEXControllerTest {

  /**
   * A random id between 1390000 and 1399999 keeps the logs, registered files and folder of this
   * run apart from any other run.
   */
  private val jobExecutionId = 1390000L + scala.util.Random.nextInt(10000)
  /**
   * The folders are resolved under EXPORT_ALNEBEX_DIRECTORY, so this environment variable must be
   * set or building the test fails.
   */
  private val baseDir = new File(sys.env("EXPORT_ALNEBEX_DIRECTORY"))
  private val folder = s"alnebex-$jobExecutionId"

  /**
   * In the fixture, sample 2 of Q1391 (2024-11-10) falls after the campaign end of 2024-10-31, and
   * Q1392's only sample is analysed by lab 1393. Intervenant 1391 has only a SIRET and 1392 has
   * only a Sandre code.
   */
  @Before def insertRows(): Unit = {
    app
    sql("""
    insert into intervenants (codeintervenant, nom, siret, codesandre) values (1391, 'Agence', '12345678901234', null),
      (1392, 'Labo', null, '1392'), (1393, 'Labo 2', '99999999999999', null);
    insert into qualitometres (codequalitometre, codebss, nom) values (1391, 'Q1391', 'Amont'), (1392, 'Q1392', 'Aval');
    insert into campagnes values (1391, 'Campagne T', 1, '2024-03-01', '2024-10-31', '2', 'SEL1391');
    insert into campagnes_sites values (1391, 1391, 3), (1391, 1392, 3);
    insert into analyses_parametres (code, nom) values ('T1340', 'Nitrates'), ('T1301', 'Temperature'), ('T1302', 'pH');
    insert into campagnes_parametres values (1391, 'T1340'), (1391, 'T1301');
    insert into selections_parametres values ('SEL1391', 'T1302'), ('SEL1391', 'T1340'), ('1391', 'T1302');
    insert into analyses_supports values ('T3', 'Eau');
    insert into campagnes_supports values (1391, 'T3');
    insert into qualitometres_points_operations (codequalitometre, codeoperation, codeproducteur)
      values (1391, 1, 1391), (1391, 2, 1391), (1392, 1, 1391);
    insert into prelevements (numprelevement, codequalitometre, codeoperation, datedebut, codeproducteurprincipal,
      codelaboprincipal) values (1, 1391, 1, '2024-04-10', 1391, 1392), (2, 1391, 2, '2024-11-10', 1391, 1392),
      (1, 1392, 1, '2024-05-10', 1391, 1393);
    insert into chroniques_analyses (numanalyse, numprelevement, codequalitometre, codeoperation, resultat, codeparametre,
      codeunite, coderemarque, codefraction, codelabo) values (1, 1, 1391, 1, 25, 'T1340', '162', '1', '23', 1392),
      (2, 1, 1391, 1, 12.5, 'T1301', '27', '1', '23', 1392), (3, 2, 1391, 2, 30, 'T1340', '162', '1', '23', 1392),
      (1, 1, 1392, 1, 7.2, 'T1302', '264', '1', '23', 1393);
    insert into qualitometres_points_operations_env values (1391, 1, '1409', '2024-04-10 09:30', 14.5, '1');""")
  }

  @After def deleteRows(): Unit = {
    sql(s"""
      delete from intervenants where codeintervenant between 1391 and 1393;
      delete from qualitometres where codequalitometre in (1391, 1392);
      delete from campagnes where codecampagne = 1391;
      delete from campagnes_sites where codecampagne = 1391;
      delete from campagnes_parametres where codecampagne = 1391;
      delete from campagnes_supports where codecampagne = 1391;
      delete from campagnes_planifications where codecampagne = 1391;
      delete from analyses_parametres where code in ('T1340', 'T1301', 'T1302');
      delete from selections_parametres where codeselection in ('SEL1391', '1391');
      delete from analyses_supports where code = 'T3';
      delete from qualitometres_points_operations where codequalitometre in (1391, 1392);
      delete from prelevements where codequalitometre in (1391, 1392);
      delete from chroniques_analyses where codequalitometre in (1391, 1392);
      delete from qualitometres_points_operations_env where codequalitometre = 1391;
      delete from jobs_logs where jobexecution_id = $jobExecutionId;
      delete from jobs_files where jobexecution_id = $jobExecutionId""")
    // listFiles returns null for a folder that was never created, so the Option skips it. The
    // files are deleted first because File.delete does not remove a non-empty folder.
    Seq(folder, s"../$folder-out").map(new File(baseDir, _)).foreach(dir =>
      Option(dir.listFiles).foreach(files => { files.foreach(_.delete()); dir.delete() }))
  }

  /**
   * Each log is turned into "state value", so a test can match on a prefix such as "error ..." or
   * "info End of job".
   */
  private def logs: Seq[String] = jobLogs(jobExecutionId).map { case (state, value) => s"$state $value" }

  /**
   * Only rows with filetype 1 of this execution are read, and the rows are collected into a list
   * before the connection is closed.
   */
  private def registeredFiles: Seq[String] = withConnection { c =>
    val rs = c.createStatement().executeQuery(s"select filepath from jobs_files where jobexecution_id = $jobExecutionId and filetype = 1")
    Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
  }

  /**
   * The export parameter travels as a JSON string inside the parameters array, not as a nested
   * object.
   */
  private def job(parameter: JsValue, path: String = folder): String =
    Json.obj("jobExecutionId" -> jobExecutionId, "path" -> path, "parameters" -> Json.arr(parameter.toString)).toString

  /**
   * The wait also stops on an error log, so a failing export does not hang the test; the
   * assertions that follow tell success from failure.
   */
  private def runJob(key: String, message: String, end: String): Unit = {
    publish(key, message)
    assertTrue(eventually(logs.exists(l => l.startsWith(end) || l.startsWith("error"))))
  }

  /**
   * Asserts that the folder holds exactly one file and parses it, which also catches duplicate or
   * leftover files.
   */
  private def onlyFile(dir: String): Elem = {
    val files = new File(baseDir, dir).listFiles
    assertEquals(1, files.length)
    XML.loadFile(files.head)
  }

  /**
   * Searches all descendants, so the texts come in document order across every station and sample.
   */
  private def texts(xml: Elem, label: String): Seq[String] = (xml \\ label).map(_.text)

  /**
   * The codification 5 is given to station 1392 alone, so only that station's code carries a
   * schemeAgencyID.
   */
  private val campaignParameter = Json.obj("idC" -> 1391, "sender" -> 1391, "receiver" -> 1392,
    "codifications" -> Json.arr(Json.obj("stationId" -> 1392, "codification" -> 5)))

  @Test
  def theCampaignFileHoldsItsStationsParametersAndSupports(): Unit = {
    runJob(ExportRouting.EXPORT_ALNEBEX, job(campaignParameter), "info End of job")
    val xml = onlyFile(folder)
    assertEquals(Seq("Q1391", "Q1392"), texts(xml, "CdStationPrelevement"))
    // the codification goes to its station only
    assertEquals(Seq("", "5"), (xml \\ "CdStationPrelevement").map(_ \@ "schemeAgencyID"))
    // the campaign's parameters, then those of its parameter list, each once
    assertEquals(Seq("T1301", "T1340", "T1302"), texts(xml, "CdParametre"))
    assertEquals(Seq("T3"), texts(xml, "CdSupport"))
    // The sender 1391 is written with its SIRET and the receiver 1392, which has no SIRET, with
    // its Sandre code "1392".
    assertEquals(Seq("12345678901234", "1392"), texts(xml, "CdIntervenant"))
    // The path registered in jobs_files must be the path of the single file written, compared
    // after normalising both through File.
    assertEquals(Seq(new File(baseDir, folder).listFiles.head.getPath), registeredFiles.map(new File(_).getPath))
  }

  @Test
  def theRaiFileHoldsTheAnalysesOfTheLabInTheCampaignPeriod(): Unit = {
    val rai = Json.obj("listStation" -> Json.arr(Json.obj("id" -> 1391), Json.obj("id" -> 1392)), "campaign" -> 1391,
      "schemeAgencyID" -> 1, "transmitter" -> 1391, "receiver" -> 1392, "requestName" -> "RAI", "exportPath" -> folder,
      "labo" -> 1392)
    // The RAI job logs "success" when it ends, not "info End of job".
    runJob(ExportRouting.EXPORT_ALNEBEX_RAI, job(rai), "success")
    val xml = onlyFile(folder)
    // the sample after the campaign and the analysis of the other lab are left out
    assertEquals(Seq("2024-04-10"), texts(xml, "DatePrel"))
    // Analyses 1 and 2 of sample 1 of Q1391 remain, and the environment parameter 1409 comes from
    // qualitometres_points_operations_env. The schemeAgencyID 1 of the request is written on the
    // station code.
    assertEquals(Seq("T1340", "T1301"), texts(xml, "CdParametre"))
    assertEquals(Seq("1409"), texts(xml, "CdParametreEnv"))
    assertEquals(Seq("1"), (xml \\ "CdStationPrelevement").map(_ \@ "schemeAgencyID"))
    assertEquals(1, registeredFiles.length)
  }

  @Test
  def raiAnalysesFollowTheRequestedPeriodLabAndParameterList(): Unit = {
    // The controller is called directly, so exportRAI answers with a string and each call writes
    // its own file, named from requestName.
    val controller = app.injector.instanceOf[ALNEBEXController]
    def export(name: String, fields: (String, Json.JsValueWrapper)*): Seq[String] = {
      val rai = Json.obj("listStation" -> Json.arr(Json.obj("id" -> 1391, "code" -> "Q1391"), Json.obj("id" -> 1392,
        "code" -> "Q1392")), "transmitter" -> 1391, "receiver" -> 1392, "requestName" -> name,
        "exportPath" -> folder) ++ Json.obj(fields: _*)
      val answer = controller.exportRAI(Json.parse(job(rai)))
      if (answer.contains("success")) {
        // The file is found by its requestName prefix because the folder keeps the files of the
        // earlier calls in this test.
        val file = new File(baseDir, folder).listFiles.find(_.getName.startsWith(name)).get
        (XML.loadFile(file) \\ "RefAnaProd").map(_.text)
      } else Seq(answer)
    }
    // With no campaign, lab or dates, all four analyses are exported, each as
    // station|sample|analysis written as doubles, for example 1391.0|2.0|3.0 for analysis 3 of
    // sample 2.
    assertEquals(Seq("1391.0|1.0|1.0", "1391.0|1.0|2.0", "1391.0|2.0|3.0", "1392.0|1.0|1.0"), export("ALL"))
    assertEquals(Seq("1391.0|2.0|3.0"), export("NOVEMBER", "startDate" -> "2024-11-01", "endDate" -> "2024-11-30"))
    assertEquals(Seq("1392.0|1.0|1.0"), export("LAB", "labo" -> 1393))
    // The parameter list 1391 holds only T1302, whose single analysis belongs to Q1392.
    assertEquals(Seq("1392.0|1.0|1.0"), export("LIST", "select" -> 1391))
    // When no analysis matches, lab 1 here, no file is written and the answer is a 404 error.
    assertEquals(Seq("""{"error":404,"message":"Cant found any analysis"}"""), export("NONE", "labo" -> 1))
  }

  @Test
  def thePlanningOfACampaignIsWritten(): Unit = {
    // The fields given to planning are added to the request, so "campaignId" -> 1 replaces 1391.
    def planning(fields: (String, Json.JsValueWrapper)*) = call(ExportRouting.EXPORT_PLANNING, (Json.obj("campaignId" -> 1391,
      "sender" -> 1391, "receiver" -> 1393, "requestName" -> "PLAN", "exportPath" -> folder) ++ Json.obj(fields: _*)).toString)
    // without a stored planning, one of the requested dates with the campaign's stations, parameters and supports
    assertEquals("""{"success":200}""", planning("startDate" -> "2024-04-01", "endDate" -> "2024-06-30"))
    val xml = onlyFile(folder)
    // With no stored planning, a single planning with code -1 is written over the requested dates.
    // Its parameters are those of the campaign, T1301 and T1340, not those of the parameter list,
    // followed by the support T3.
    assertEquals(Seq("-1"), texts(xml, "CdPlanification"))
    assertEquals(Seq("2024-04-01", "2024-06-30"), texts(xml, "DateDebutPlanification") ++ texts(xml, "DateFinPlanification"))
    assertEquals(Seq("Q1391", "Q1392"), texts(xml, "CdStationPrelevement"))
    assertEquals(Seq("T1301", "T1340", "T3"), texts(xml, "CdParametre") ++ texts(xml, "CdSupport"))
    // A campaignId that is not a number gives 400, and a campaign that does not exist gives 404.
    assertEquals("""{"error":400,"message":"Wrong parameters"}""", call(ExportRouting.EXPORT_PLANNING, """{"campaignId": "x"}"""))
    assertEquals("""{"error":404,"message":"Campaign undefined"}""", planning("campaignId" -> 1))
  }

  @Test
  def storedPlanningsAreWrittenWithTheirDates(): Unit = {
    // A stored planning of the campaign is written with its own dates and comment instead of the
    // requested ones.
    sql("insert into campagnes_planifications (codecampagne, datedebut, datefin, commentaire) values (1391, '2024-05-01', '2024-05-15', 'Mai')")
    call(ExportRouting.EXPORT_PLANNING, Json.obj("campaignId" -> 1391, "sender" -> 1391, "receiver" -> 1393,
      "requestName" -> "PLAN", "exportPath" -> folder).toString)
    val xml = onlyFile(folder)
    assertEquals(Seq("2024-05-01", "2024-05-15", "Mai"),
      Seq("DateDebutPlanification", "DateFinPlanification", "CommentairePlanification").flatMap(texts(xml, _)))
    assertEquals(Seq("Q1391", "Q1392"), texts(xml, "CdStationPrelevement"))
  }

  @Test
  def filesStayInsideTheExportFolder(): Unit = {
    // The path climbs out of the export folder. The job must log a path error and the planning
    // call must answer 400, with no folder created and no file registered.
    val outside = s"../$folder-out"
    runJob(ExportRouting.EXPORT_ALNEBEX, job(campaignParameter, outside), "info End of job")
    assertTrue(logs.exists(_.startsWith("error Error while building file : path unknown")))
    assertEquals("""{"error":400,"message":"Wrong parameters"}""", call(ExportRouting.EXPORT_PLANNING, Json.obj(
      "campaignId" -> 1391, "sender" -> 1391, "receiver" -> 1393, "requestName" -> "PLAN", "exportPath" -> outside).toString))
    assertFalse(new File(baseDir, outside).exists)
    assertEquals(Nil, registeredFiles)
  }
}
