/*
 * Tests the analysis research export and the AnalysisDao queries behind it, over the QualityRows
 * fixtures of stations S1 and S2. One test exports a norraTor export_tmp row to a CSV under
 * EXPORT_DIRECTORY and checks its classed results. The other two call exportAnalysisCSV and
 * searchAnalysis with filters on campaign, method, point or start date.
 */
package controllers.fileExport.researchExport

import java.io.File
import java.nio.file.Files

import dao.itf.AnalysisDao
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.model.QualitometerLight
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}
import support.QualityRows._
import support.TestSupport._

import scala.jdk.CollectionConverters._

class ResearchExportControllerTest {

  @Before def insertRows(): Unit = insert()

  @After def deleteRows(): Unit = delete()

  @Test
  def theExportOfAnExportTmpRowWritesTheAnalysesOfItsCriteria(): Unit = {
    // The insert uses "returning id" through plain JDBC, so the test knows which export_tmp row to
    // load and delete.
    val id = withConnection { c =>
      val rs = c.createStatement().executeQuery(s"""insert into export_tmp (exporttype, statut, params) values ('norraTor', 1,
        '{"stations": [$S1, $S2], "parameter": "9340", "threshold": $ThresholdList}') returning id""")
      rs.next(); rs.getInt(1)
    }
    try {
      val exp = app.injector.instanceOf[ExportTmpDao].getAll.find(_.id == id).get
      // The returned path starts with "EXPORT/", which stands for EXPORT_DIRECTORY, as the
      // stripPrefix below shows.
      val path = app.injector.instanceOf[ResearchExportController].exportNorraTorFromExportTmp(exp, 0)
      assertTrue(path.startsWith(s"EXPORT/tmp/Recherche_analyses_${id}_"))
      val file = new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/"))
      // The split limit -1 keeps trailing empty fields, so columns 34 and 35 exist even when the
      // last fields are blank.
      val lines = Files.readAllLines(file.toPath).asScala.map(_.split(";", -1).toSeq)
      file.delete()
      assertEquals(Seq("Code", "Commune", "Nom"), lines.head.take(3))
      // station, parameter, result, threshold class (1 under threshold 1, then 2, 3) and its threshold
      assertEquals(Set(Seq(s"'T$S1", "9340", "30.0", "2", "25.0"), Seq(s"'T$S1", "9340", "60.0", "3", "50.0"),
        Seq(s"'T$S2", "9340", "12.0", "1", "25.0")), lines.tail.map(l => Seq(l(0), l(7), l(9), l(34), l(35))).toSet)
      assertEquals("Ville T", lines.find(_.head == s"'T$S1").get(1))
    } finally sql(s"delete from export_tmp where id = $id")
  }

  @Test
  def theCampaignMethodAndPointCriteriaSelectTheAnalysesOfTheirOperations(): Unit = {
    val rows = app.injector.instanceOf[AnalysisDao].exportAnalysisCSV(SearchAnalysisInput(stations = Seq(S1, S2),
      campaign = Some(Campaign), method = Some("M1"), point = Some("P1")))
    // Only the 60.0 analysis of S1 at Point 1 matches the campaign, method M1 and point P1
    // together.
    assertEquals(Seq(Seq(s"'T$S1", "Point 1", "9340", "60.0")), rows.map(r => Seq(r(0), r(4), r(7), r(9)).map(_.value.get)))
  }

  @Test
  def searchAnalysisFindsTheAnalysesOfTheSamplesOfThePeriod(): Unit = {
    val found = app.injector.instanceOf[AnalysisDao].searchAnalysis(
      SearchAnalysisInput(stations = Seq(S1, S2), startDate = Some(new DateTime().minusYears(1))),
      Seq(QualitometerLight(S1, s"T$S1"), QualitometerLight(S2, s"T$S2")))
    // Each tuple is code, sample, analysis id and parameter. With the start date one year back, S1
    // returns analyses 2 and 3 of sample 2.
    assertEquals(Set((s"T$S1", 2, 2, Some("9340")), (s"T$S1", 2, 3, Some("9301")), (s"T$S2", 1, 1, Some("9340"))),
      found.map(o => (o.qualitometer.code, o.analysis.sample.toInt, o.analysis.id.toInt, o.analysis.parameter)).toSet)
  }
}
