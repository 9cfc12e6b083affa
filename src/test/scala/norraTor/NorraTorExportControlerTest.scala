/*
 * Integration tests of the quality research export. Each test inserts the quality fixture rows
 * before it runs and deletes them after, together with the logs and files of its own job execution
 * id. runJob publishes an export request on the broker and polls jobs_logs until the job reports
 * an outcome. research calls the DAO directly with the saved research, a filter and an optional
 * sliding period. Results are compared by the pair (station code, parameter code).
 */
package norraTor

import java.io.File
import java.nio.file.Files

import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import norraTor.anorm.ResearchExportDao
import norraTor.domain.{ExportResearchParam, ResearchResult}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.Json
import support.QualityRows._
import support.TestSupport._

import scala.jdk.CollectionConverters._

class NorraTorExportControlerTest {

  /**
   * A random id between 8100000 and 8199999 keeps this run's job rows apart from those of other
   * runs, so the After step deletes only rows for this id.
   */
  private val jobExecutionId = 8100000L + scala.util.Random.nextInt(100000)

  @Before def insertRows(): Unit = insert()

  @After def deleteRows(): Unit = {
    delete()
    sql(s"delete from jobs_logs where jobexecution_id = $jobExecutionId; delete from jobs_files where jobexecution_id = $jobExecutionId")
  }

  /**
   * State and value are joined by one space, so assertions can match whole lines such as "success
   * Export terminé".
   */
  private def logs: Seq[String] = jobLogs(jobExecutionId).map { case (state, value) => s"$state $value" }

  private def runJob(parameter: ExportResearchParam): Unit = {
    // Forces the shared lazy application to start before the message is published, so it is
    // running when the request arrives.
    app
    // The parameters array holds the parameter serialized to a JSON string, not as a nested
    // object.
    publish(ExportRouting.EXPORT_QUALITY_RESEARCH_STATS,
      Json.obj("jobExecutionId" -> jobExecutionId, "parameters" -> Json.arr(Json.toJson(parameter).toString)).toString)
    // Asserts only that a line starting with "success" or "error" appears within the default 30
    // seconds of eventually; callers check which one it was.
    assertTrue(eventually(logs.exists(l => l.startsWith("success") || l.startsWith("error"))))
  }

  private def research(filter: QualityFilter, slidingPeriod: Option[String] = None): Seq[ResearchResult] =
    // Only the filter and the sliding period vary between calls; the research id, the absent
    // repository and the CSV format are fixed.
    app.injector.instanceOf[ResearchExportDao].waterResearch(filter, ExportResearchParam(Research, slidingPeriod, None, "CSV"), jobExecutionId)

  /**
   * Both .get calls throw if a result lacks a station code or a parameter code.
   */
  private def key(r: ResearchResult) = (r.code.get, r.paramCode.get)

  @Test
  def theSavedResearchIsWrittenInTheRequestedFormat(): Unit = {
    val repository = s"research-$jobExecutionId"
    // The job writes into a folder named after the repository under EXPORT_DIRECTORY, which the
    // finally block empties and removes.
    val dir = new File(sys.env("EXPORT_DIRECTORY"), repository)
    try {
      runJob(ExportResearchParam(Research, None, Some(repository), "CSV"))
      assertTrue(logs.contains("success Export terminé"))
      // A split limit of -1 keeps trailing empty columns, which the nine-value comparison of
      // drop(27) below depends on.
      val lines = Files.readAllLines(dir.listFiles.head.toPath).asScala.map(_.split(",", -1).toSeq)
      assertEquals(Seq("Code", "Nom", "Code postal", "Commune"), lines.head.take(4))
      // Column 10 holds the parameter code, so this selects station S1's nitrate line.
      val nitrates = lines.find(l => l.head == s"T$S1" && l(10) == "9340").get
      assertEquals(Seq("Station A", "99001", "Ville T"), nitrates.slice(1, 4))
      // last result, minimum, mean, maximum; then the counts by threshold class and the thresholds
      assertEquals(Seq("60", "30", "45.0", "60"), Seq(nitrates(12), nitrates(14), nitrates(16), nitrates(17)))
      // One result in each of the first two classes agrees with S1's samples: 30 lies between the
      // thresholds 25 and 50, and 60 is at or above 50.
      assertEquals(Seq("", "1", "1", "", "", "25.0", "50.0", "", ""), nitrates.drop(27))
      // One header line plus one line per analysed pair: S1 nitrates, S1 temperature and S2
      // nitrates.
      assertEquals(4, lines.length)
    } finally Option(dir.listFiles).foreach(files => { files.foreach(_.delete()); dir.delete() })
  }

  @Test
  def anUnknownResearchLogsItsError(): Unit = {
    // No saved research has this id, so the job must end with an error log instead of writing a
    // file.
    runJob(ExportResearchParam(999999L, None, None, "CSV"))
    assertTrue(logs.contains("error La recherche qualité sélectionné n'existe plus"))
  }

  @Test
  def theFiltersOfTheResearchSelectTheAnalyses(): Unit = {
    // Producer 71 matches only S1's second operation, so its 60 is both the minimum and the
    // maximum, and S2, whose producer is 70, drops out.
    val filtered = research(QualityFilter(Some(Seq(S1, S2)), parameters = Some(Seq("9340")), producers = Some(Seq(71))))
    assertEquals(Seq(((s"T$S1", "9340"), Some("60"), Some("60"))), filtered.map(r => (key(r), r.min, r.max)))
    // An empty station list gives no result rather than every station.
    assertEquals(Nil, research(QualityFilter(Some(Nil))))
  }

  @Test
  def resultsAreCountedByThresholdClass(): Unit = {
    // A map keyed by (code, parameter) makes the assertions independent of the order of the
    // results.
    val results = research(QualityFilter(Some(Seq(S1, S2)), threshold = Some(ThresholdList))).map(r => key(r) -> r).toMap
    val nitrates = results((s"T$S1", "9340"))
    assertEquals(Seq(None, Some(1), Some(1), None, None), Seq(nitrates.threshold0, nitrates.threshold1, nitrates.threshold2, nitrates.threshold3, nitrates.threshold4))
    assertEquals(Seq(Some(25d), Some(50d), None), Seq(nitrates.valueThreshold1, nitrates.valueThreshold2, nitrates.valueThreshold3))
    // S2's only nitrate value, 12, is below the first threshold of 25, so it counts in class 0.
    assertEquals(Some(1), results((s"T$S2", "9340")).threshold0)
    // no threshold for this parameter: every result counts as conform; "<" marks a result under the limit
    val temperature = results((s"T$S1", "9301"))
    assertEquals((Some(1), None, Some("<0.02")), (temperature.threshold0, temperature.valueThreshold1, temperature.lastResult))
  }

  @Test
  def aSlidingPeriodKeepsTheSamplesOfThePeriodThatEndsNow(): Unit = {
    // A start date at the epoch leaves the sliding period as the only date limit.
    val filter = QualityFilter(Some(Seq(S1, S2)), parameters = Some(Seq("9340")), startDate = Some(new org.joda.time.DateTime(0)))
    // P1Y keeps the samples from 6 months and 1 month ago: S1's 30 from 3 years ago drops out, so
    // S1's minimum becomes 60 and S2 keeps 12.
    assertEquals(Seq(((s"T$S1", "9340"), Some("60")), ((s"T$S2", "9340"), Some("12"))),
      research(filter, Some("P1Y")).map(r => (key(r), r.min)))
    // P2M keeps only S2's sample from 1 month ago.
    assertEquals(Seq(s"T$S2"), research(filter, Some("P2M")).map(_.code.get))
    // "un an" is not an ISO-8601 period, so parsing it throws.
    assertThrows(classOf[IllegalArgumentException], () => research(filter, Some("un an")))
  }
}
