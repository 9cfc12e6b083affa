/*
 * Tests the LORVONOR export. One test publishes an EXPORT_LORVONOR message, waits for two
 * jobs_logs rows, then checks the single XML file written into a fresh directory and the
 * jobs_files row. The other test builds analysis nodes with XmlBuilder.getAnalyse and checks the
 * default codes. The fixtures are the QualityRows stations, with laboratory 9140 set on S1's
 * analyses, and three intervenants whose SIRETs appear in the XML.
 */
package lorvonor

import java.io.File
import java.util.UUID

import anorm.SqlParser.{int, str}
import anorm._
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import lorvonor.util.XmlBuilder
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.Json
import support.QualityRows
import support.QualityRows.S1
import support.TestSupport._

import scala.xml.XML

class LorvonorControllerTest {

  /**
   * A random directory name keeps this run's files apart from any other run.
   */
  private val path = s"lorvonor-${UUID.randomUUID()}"
  private val dir = new File(sys.env("EXPORT_DIRECTORY"), path)
  /**
   * The id changes with the clock, so logs and files from separate runs are not mixed.
   */
  private val jobExecutionId = 9140000L + (System.nanoTime() % 100000)

  @Before
  def rows(): Unit = withConnection { implicit c =>
    QualityRows.insert()
    // Gives S1's analyses laboratory 9140, whose SIRET 91400000000001 is expected in Laboratoire.
    SQL"update chroniques_analyses set codelabo = 9140 where codequalitometre = $S1".executeUpdate()
    SQL"""insert into intervenants (codeintervenant, siret) values (9140, '91400000000001'), (9141, '91410000000001'),
          (9142, '91420000000001')""".executeUpdate()
  }

  @After
  def cleanUp(): Unit = withConnection { implicit c =>
    QualityRows.delete()
    SQL"delete from intervenants where codeintervenant in (9140, 9141, 9142)".executeUpdate()
    SQL"delete from jobs_logs where jobexecution_id = $jobExecutionId".executeUpdate()
    SQL"delete from jobs_files where jobexecution_id = $jobExecutionId".executeUpdate()
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    dir.delete()
  }

  /**
   * Each log row is read as (state, code), in insertion order.
   */
  private def logs = withConnection(implicit c =>
    SQL"select state, code from jobs_logs where jobexecution_id = $jobExecutionId order by id"
      .as((str("state") ~ str("code")).*).map { case s ~ code => (s, code) })

  // The period of the last year keeps the sample of S1 taken 6 months ago (analyses 2 and 3), not the one of 3 years ago.
  @Test
  def theAnalysesOfTheSamplesInThePeriodAreExportedPerStation(): Unit = {
    val start = new DateTime().minusYears(1)
    app
    publish(ExportRouting.EXPORT_LORVONOR, Json.obj("jobExecutionId" -> jobExecutionId, "path" -> path,
      "filters" -> Json.obj("sender" -> 9141, "receiver" -> 9142, "startDate" -> start.getMillis,
        "endDate" -> new DateTime().getMillis, "stations" -> Seq(S1, 8199))).toString)
    // The export runs after publish returns, so the test waits until both stations have logged.
    // The log rows are printed on failure.
    assertTrue(logs.toString, eventually(logs.length >= 2))
    // S1 succeeds; 8199 is logged as nothing_to_do.
    assertEquals(Seq("success" -> S1.toString, "nothing_to_do" -> "8199"), logs)
    // The pattern throws unless the directory holds exactly one file.
    val Array(file) = dir.listFiles
    assertTrue(file.getName, file.getName.startsWith(s"LORVONOR_PHY_${S1}_"))
    val xml = XML.loadFile(file)
    val scenario = xml \ "Scenario"
    assertEquals("LORVONOR_PHY", (scenario \ "CodeScenario").text)
    assertEquals(XmlBuilder.getDate(Some(start)), (scenario \ "DateDebutReference").text)
    // Sender 9141 and receiver 9142 are written as their SIRETs.
    assertEquals(Seq("91410000000001", "91420000000001"), Seq("Emetteur", "Destinataire").map(n => (scenario \ n).text.trim))
    assertEquals(Seq("8101.0|2.0|2.0", "8101.0|2.0|3.0"), (xml \ "Analyse" \ "RefAnaProd").map(_.text))
    assertEquals(Seq("91400000000001"), (xml \ "Analyse" \ "Laboratoire").map(_.text.trim).distinct)
    assertEquals(1, withConnection(implicit c =>
      SQL"select count(*) from jobs_files where jobexecution_id = $jobExecutionId".as(int(1).single)))
  }

  // The codes a missing field takes; without a producer the laboratory produced the analysis, without a laboratory
  // the SANDRE code 91 stands for it (for the producer too); a result without remark is remarked 1. The analysis hour.
  @Test
  def theAnalysisNodeFillsItsDefaults(): Unit = {
    // Only the first four fields are set; every optional field is None.
    val empty = QualityAnalysis(1, 2, 3, 0, None, None, None, None, None, None, None, None, None, None, None, None, None, None)
    val fields = Seq("CdParametre", "CdFractionAnalysee", "CdUniteMesure", "RsAna", "RqAna", "InsituAna", "QualAna",
      "StatutAna", "AccreAna", "CdMethode", "Producteur", "Laboratoire")
    def texts(node: scala.xml.Node) = fields.map(name => (node \\ name).text.trim)
    // The fixed defaults are QualAna 4, StatutAna 1, and 0 for the unit, remark and method. With
    // no producer, laboratory "L" fills both Producteur and Laboratoire.
    assertEquals(Seq("", "0", "0", "", "0", "0", "4", "1", "0", "0", "L", "L"), texts(XmlBuilder.getAnalyse(empty, None, Some("L"))))
    // A result of 5 is written "5.0" with remark 1. A unit of " " gives the same "0" as a missing
    // unit, and the missing laboratory becomes 91.
    val withResult = XmlBuilder.getAnalyse(empty.copy(result = Some(5), unit = Some(" ")), Some("P"), None)
    assertEquals(Seq("", "0", "0", "5.0", "1", "0", "4", "1", "0", "0", "P", "91"), texts(withResult))
    assertEquals("SANDRE", (withResult \ "Laboratoire" \ "CdIntervenant" \ "@schemeAgencyID").text)
    // With neither a producer nor a laboratory, the producer is the SANDRE code 91.
    val producer = XmlBuilder.getAnalyse(empty, None, None) \ "Producteur" \ "CdIntervenant"
    assertEquals(("91", "SANDRE"), (producer.text, (producer \ "@schemeAgencyID").text))
    val dated = XmlBuilder.getAnalyse(empty.copy(analysisDate = Some(new DateTime(2024, 5, 2, 9, 30))), None, Some("L"))
    // 2024-05-02 09:30 splits into DateAna "2024-05-02" and HeureAna "09:30:00".
    assertEquals(Seq("2024-05-02", "09:30:00"), Seq("DateAna", "HeureAna").map(n => (dated \ n).text))
  }
}
