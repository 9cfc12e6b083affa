/*
 * Publishes BRARALIO export jobs for two hydrometric stations, each with a height point of type 4
 * and a flow point of type 5, and checks the results. It reads the gzipped XML files written,
 * braralio_historique, braralio_journal and the job logs. Every test inserts its own rows and
 * folder and deletes them afterwards, so the tests share no data.
 */
package braralio

import java.io.{File, FileInputStream}
import java.util.UUID
import java.util.zip.GZIPInputStream

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsObject, Json}
import support.TestSupport._

import scala.xml.XML

class BraralioControllerTest {

  private val exportDir = new File(sys.env("EXPORT_DIRECTORY"))
  /**
   * A random folder name keeps this run's files apart, and cleanUp deletes the folder at the end.
   */
  private val path = s"braralio-${UUID.randomUUID()}"
  private val dir = new File(exportDir, path)
  /**
   * The id lies between 9160000 and 9259999, taken from the clock so that runs seldom share logs.
   */
  private val jobExecutionId = 9160000L + (System.nanoTime() % 100000)
  private val stations = Seq(91601, 91602)
  /**
   * The sensor code is Y, the station and the type padded to six digits, for example sensor(91601,
   * 4) = "Y91601000004".
   */
  private def sensor(station: Int, typeId: Int) = f"Y$station%d$typeId%06d"

  @Before
  def rows(): Unit = withConnection { implicit c =>
    dir.mkdirs()
    SQL"insert into intervenants(codeintervenant, codesandre) values (91600, '91600')".executeUpdate()
    SQL"insert into contacts(codecontact, identifiant) values (91600, 'C91600')".executeUpdate()
    stations.foreach { s =>
      SQL"insert into stations_hydro(codestation, code) values ($s, ${s"Y$s"})".executeUpdate()
      Seq(4, 5).foreach(t => SQL"""insert into stations_points_prelevement
        values ('hydrometry', $s, ${s * 10 + t}, ${sensor(s, t)}, 1, $t)""".executeUpdate())
    }
  }

  @After
  def cleanUp(): Unit = withConnection { implicit c =>
    SQL"delete from intervenants where codeintervenant = 91600".executeUpdate()
    SQL"delete from contacts where codecontact = 91600".executeUpdate()
    SQL"delete from jobs_logs where jobexecution_id = $jobExecutionId".executeUpdate()
    SQL"delete from jobs_files where jobexecution_id = $jobExecutionId".executeUpdate()
    Seq("stations_hydro", "stations_points_prelevement", "hydrometrie_chroniques", "braralio_journal", "braralio_historique",
      "stations_references_temporelles")
      .foreach(table => SQL(s"delete from $table where codestation in ({s})").on("s" -> stations).executeUpdate())
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    dir.delete()
  }

  private def measure(station: Int, typeId: Int, date: String, value: Double): Unit = withConnection { implicit c =>
    // The value fills both value columns, and the date string is cast to a timestamp.
    SQL"""insert into hydrometrie_chroniques values ($station, $typeId, ${station * 10 + typeId}, $date::timestamp,
          $value, $value, 1, 1, null)""".executeUpdate()
  }

  private def logs = jobLogs(jobExecutionId)

  // Publishes the job and waits for its last log line.
  private def export(jobPath: String, filters: JsObject, logCount: Int): Unit = {
    app
    publish(ExportRouting.EXPORT_BRARALIO, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "tester", "path" -> jobPath,
      "filters" -> (Json.obj("sender" -> 91600, "senderContact" -> 91600, "selectStationsMode" -> "STATIONS",
        "bruteMeasures" -> true, "height" -> true, "flow" -> true) ++ filters)).toString)
    // Waiting for a number of log lines, not for one message, suits jobs that log once per station
    // or file. The assertion message prints the logs when the wait fails.
    assertTrue(logs.toString, eventually(logs.length >= logCount))
  }

  // (file name, station or sensor code, date, value) of every observation of the exported files.
  private def observations = dir.listFiles.toSeq.flatMap { file =>
    // Every file in the folder is read as gzip, so the export is expected to write only compressed
    // files there.
    val xml = XML.load(new GZIPInputStream(new FileInputStream(file)))
    (xml \\ "SerieObsHydro").flatMap(s => (s \\ "ObsHydro").map(o =>
      (file.getName, (s \ "CdCapteur").text, (o \ "DtObsHydro").text, (o \ "ResObsHydro").text)))
  }.toSet

  @Test
  def heightAndFlowOfEachStationAreExportedGzippedAndJournaled(): Unit = {
    measure(91601, 4, "2024-03-01 10:00", 1.5)
    measure(91601, 5, "2024-03-01 10:00", 36)
    export(path, Json.obj("mode" -> "ALL", "stations" -> Seq(91601)), 4)
    val history = withConnection(implicit c => SQL"""select nomfichier from braralio_historique
      where jobexecutionid = $jobExecutionId order by typeid""".as(scalar[String].*))
    // The history keeps the names without .gz and ends each name with an underscore, digits and
    // .xml, which are stripped before comparing. The height file comes first because the rows are
    // ordered by typeid.
    assertEquals(Seq("Y91601_H", "Y91601_Q"), history.map(_.replaceAll("_\\d+\\.xml$", "")))
    // The height 1.5 becomes 1500.0 and the flow 36 becomes 10.0, that is 36 / 3.6.
    assertEquals(Set((history.head + ".gz", sensor(91601, 4), "2024-03-01T10:00:00", "1500.0"),
      (history(1) + ".gz", sensor(91601, 5), "2024-03-01T10:00:00", "10.0")), observations)
    assertEquals(Seq("success", "success"), logs.map(_._1).filter(_ != "info"))
  }

  // DIFF restarts, for a station of the journal, at the start of the day of its oldest change, and then clears it.
  @Test
  def diffExportsFromTheDayOfTheOldestChange(): Unit = {
    measure(91601, 4, "2024-03-01 23:00", 1)
    measure(91601, 4, "2024-03-02 08:00", 2)
    measure(91602, 4, "2024-03-02 08:00", 3)
    withConnection(implicit c => SQL"insert into braralio_journal values (91601, 4, '2024-03-02 15:00')".executeUpdate())
    export(path, Json.obj("mode" -> "DIFF", "stations" -> stations, "flow" -> false), 3)
    assertEquals(Set(sensor(91601, 4) -> "2024-03-02T08:00:00"), observations.map(o => o._2 -> o._3))
    // Station 91602 has a measure but no journal row, so DIFF logs nothing_to_do for it.
    assertTrue(logs.toString, logs.contains("nothing_to_do" -> "No data to export for Y91602"))
    withConnection { implicit c =>
      assertEquals(0, SQL"select count(*) from braralio_journal where codestation = 91601".as(scalar[Int].single))
      assertEquals(Seq("2024-03-02 00:00:00"), SQL"""select to_char(datedebut, 'YYYY-MM-DD HH24:MI:SS') from braralio_historique
        where jobexecutionid = $jobExecutionId""".as(scalar[String].*))
    }
  }

  // The measures of two time reference periods (UTC+2, then UTC) are exported in date order: every validated day.
  @Test
  def measuresOfSeveralTimeReferencesAreExportedInDateOrder(): Unit = {
    Seq("2024-03-03 10:00", "2024-03-04 10:00", "2024-03-05 10:00").foreach(measure(91601, 4, _, 1))
    withConnection { implicit c =>
      // Status 3 is set on every measure of the station so that they pass validMeasures.
      SQL"update hydrometrie_chroniques set statut = 3 where codestation = 91601".executeUpdate()
      // The first period, ending 2024-03-03 with value 3, moves 10:00 on that day to 08:00. The
      // period starting 2024-03-04 with value 1 leaves 10:00 unchanged.
      SQL"""insert into stations_references_temporelles values ('hydrometry', 91601, null, '2024-03-03', 3, null),
        ('hydrometry', 91601, '2024-03-04', null, 1, null)""".executeUpdate()
    }
    export(path, Json.obj("mode" -> "ALL", "stations" -> Seq(91601), "flow" -> false, "validMeasures" -> true), 2)
    assertEquals(Set("2024-03-03T08:00:00", "2024-03-04T10:00:00", "2024-03-05T10:00:00"),
      observations.filter(_._2 == "").map(_._3))
  }

  @Test
  def aPathOutsideTheExportDirectoryIsRefused(): Unit = {
    val outside = new File(exportDir.getParentFile, path)
    outside.mkdirs()
    measure(91601, 4, "2024-03-01 10:00", 1.5)
    try {
      export("../" + path, Json.obj("mode" -> "ALL", "stations" -> Seq(91601)), 1)
      assertEquals("error", logs.head._1)
      assertTrue(logs.head._2.contains("outside of EXPORT_DIRECTORY"))
      assertEquals(0, outside.list.length)
    } finally {
      Option(outside.listFiles).foreach(_.foreach(_.delete()))
      outside.delete()
    }
  }
}
