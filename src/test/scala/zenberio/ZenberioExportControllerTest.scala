/*
 * End-to-end tests of the job that finishes selection exports. Each test writes export_tmp rows
 * and their files under EXPORT_DIRECTORY/tmp, inserts waiting selection exports whose params list
 * those rows, publishes the finish message and collects the mails the application publishes.
 * export reads a selection export's status and file path, and archive pulls the zip path out of a
 * mail. The mail queue must be bound before publishing, and cleanUp removes the rows in the
 * 915000-915999 range and every tmp file that appeared during the test.
 */
package zenberio

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}

import anorm.SqlParser.{int, str}
import anorm._
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.{ExportRouting, MailRouting}
import fr.aquasys.utils.FileUtil
import org.junit.Assert._
import org.junit.{After, Test}
import play.api.libs.json.{JsValue, Json}
import support.TestSupport._

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

// Rows and ids 915xxx; the export_tmp files are made in EXPORT_DIRECTORY/tmp as the code reads them: a path relative
// to that folder, a zip holding a folder of its own name.
class ZenberioExportControllerTest {

  private val tmp = new File(sys.env("EXPORT_DIRECTORY"), "tmp")
  /**
   * JUnit creates a new instance for each test, so this snapshot lets cleanUp delete only the
   * files that test produced.
   */
  private val before = { tmp.mkdirs(); tmp.list.toSet }
  private val jobExecutionId = 915000L
  private val login = "zenberio@mail.example"

  /**
   * app is forced first, so the application is running when Model.connection is used.
   */
  private lazy val channel = { app; Model.connection.createChannel() }
  /**
   * A server-named queue bound to the exchange with the mail routing key; run declares it through
   * this lazy val.
   */
  private lazy val mailQueue = {
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Model.exchange, MailRouting.MAIL_SEND)
    queue
  }
  private val mails = ListBuffer[JsValue]()

  private def run(): Unit = {
    // Declares and binds the queue before publishing, because a message routed to no queue is
    // dropped and the mail would be lost.
    mailQueue
    publish(ExportRouting.EXPORT_ZENBERIO_FINISH, Json.obj("jobExecutionId" -> jobExecutionId).toString)
  }

  /**
   * Each poll takes at most one message; mails accumulates across calls, so n counts every mail
   * received so far in the test.
   */
  private def mailsArrive(n: Int): Boolean = eventually {
    Option(channel.basicGet(mailQueue, true)).foreach(d => mails += Json.parse(d.getBody))
    mails.size >= n
  }

  /**
   * The file path is stored as given, relative to the tmp folder, the same way the code reads it.
   */
  private def exportTmp(id: Int, stationType: String, path: String): Unit = withConnection { implicit c =>
    SQL"""insert into export_tmp (id, login, stationtype, exporttype, statut, filepath)
          values ($id, $login, $stationType, 'stationsMeasures', 3, $path)""".executeUpdate()
  }

  /**
   * Each file's content is its own name; the relative name is returned so it can be stored as the
   * path.
   */
  private def file(name: String): String = { Files.write(new File(tmp, name).toPath, name.getBytes); name }

  /**
   * Each entry lies under a folder named after the zip, and putNextEntry closes the previous
   * entry.
   */
  private def zipped(name: String, files: String*): String = {
    val zip = new ZipOutputStream(new FileOutputStream(new File(tmp, name + ".zip")))
    files.foreach { f => zip.putNextEntry(new ZipEntry(s"$name/$f")); zip.write(f.getBytes) }
    zip.close()
    name + ".zip"
  }

  private def waiting(exportId: Int, selection: Int, name: String, exports: Seq[Int], jobs: Seq[Int] = Nil): Unit =
    withConnection { implicit c =>
      val params = Json.obj("jobs" -> jobs, "exportsIds" -> exports, "url" -> "https://app.example/").toString
      SQL"insert into utilisateurs_selection values ($selection, $name)".executeUpdate()
      SQL"""insert into utilisateurs_selection_export (export_id, selectionid, update_login, statut, params)
            values ($exportId, $selection, $login, 1, $params)""".executeUpdate()
    }

  /**
   * The path column is nullable; singleOpt gives None when the row is missing and fails when there
   * are several.
   */
  private def export(exportId: Int) = withConnection(implicit c =>
    SQL"select statut, filepath from utilisateurs_selection_export where export_id = $exportId"
      .as((int(1) ~ str(2).?).singleOpt).map { case s ~ p => (s, p) })

  private def archive(mail: JsValue): File = {
    // Captures a word folder and a .zip name after contents/EXPORT/tmp/, so "abc/Export.zip"
    // resolves to tmp/abc/Export.zip; .get throws when the mail has no such link.
    val link = "contents/EXPORT/tmp/(\\w+/[^\"]+\\.zip)".r.findFirstMatchIn((mail \ "message").as[String]).get.group(1)
    new File(tmp, link)
  }

  /**
   * Directory entries are skipped, so the set holds only file paths.
   */
  private def entries(zip: File) = new ZipFile(zip).entries.asScala.filterNot(_.isDirectory).map(_.getName).toSet

  @After
  def cleanUp(): Unit = {
    withConnection { implicit c =>
      SQL"delete from utilisateurs_selection_export where export_id between 915000 and 915999".executeUpdate()
      SQL"delete from utilisateurs_selection where selectionid between 915000 and 915999".executeUpdate()
      SQL"delete from utilisateurs_selection_station where selectionid between 915000 and 915999".executeUpdate()
      SQL"delete from export_tmp where id between 915000 and 915999".executeUpdate()
      SQL"delete from jobs where id between 915000 and 915999".executeUpdate()
      SQL"delete from jobs_execution where id between 915000 and 915999".executeUpdate()
      SQL"delete from jobs_logs where jobexecution_id between 915000 and 915999".executeUpdate()
      SQL"delete from qualitometres where codequalitometre = 915501".executeUpdate()
    }
    // Only the files that appeared since construction are removed.
    tmp.listFiles.filterNot(f => before(f.getName)).foreach(f => FileUtil.rmFiles(f.getPath))
  }

  // The zipped measures go into a folder named by the station type, the station list becomes Description_stations.csv;
  // the archive lies in a folder of its own under EXPORT/tmp, the selection is done and its owner gets the link.
  @Test
  def theExportsOfAWaitingSelectionAreZippedAndMailed(): Unit = {
    exportTmp(915001, "PIEZOMETRY", zipped("PIEZOMETRY_01062025_101010", "BSS001.csv"))
    exportTmp(915002, "hydrometry", file("hydrometry_description_01062025_101011.csv"))
    waiting(915101, 915201, "North / East", Seq(915001, 915002))
    run()
    assertTrue(mailsArrive(1))
    // The pattern throws a MatchError unless the status is 3 and a path is set.
    val Some((3, Some(path))) = export(915101)
    val mail = mails.head
    assertEquals(new File(path).getCanonicalFile, archive(mail).getCanonicalFile)
    // The selection name "North / East" becomes "North_-_East" in the archive's root folder.
    assertEquals(Set("Export_North_-_East/PIEZOMETRY/BSS001.csv", "Export_North_-_East/Description_stations.csv"),
      entries(new File(path)))
    assertEquals(login, (mail \ "to").as[String])
    assertTrue((mail \ "message").as[String].contains("North / East"))
    // Both export_tmp rows are consumed by the job.
    assertEquals(0, withConnection(implicit c =>
      SQL"select count(*) from export_tmp where id in (915001, 915002)".as(int(1).single)))
  }

  // A quality job whose last execution found no samples for a station: its files leave the quality folder, the
  // station leaves the selection and the qualitometers; every job of the selection is deleted, the selection export done.
  @Test
  def theStationsWithoutSamplesAreDropped(): Unit = withConnection { implicit c =>
    exportTmp(915003, "QUALITY", zipped("QUALITY_01062025_101012", "Q_BSS100.csv", "Q_BSS200.csv"))
    // Only the first job has the quality type; the second is deleted along with it.
    SQL"insert into jobs (id, jobtype) values (915301, 'wsAdesQualito'), (915302, 'other')".executeUpdate()
    SQL"insert into jobs_execution (id, job_id) values (915401, 915301), (915402, 915301)".executeUpdate()
    // Two executions of the same job: the earlier one logs BSS100 and the later one BSS200, so
    // only BSS200 counts as having no samples and BSS100 stays.
    SQL"""insert into jobs_logs (jobexecution_id, value) values (915401, 'No samples found for bss BSS100'),
          (915402, 'No samples found for bss BSS200')""".executeUpdate()
    SQL"insert into qualitometres (codequalitometre, codebss) values (915501, 'BSS200')".executeUpdate()
    SQL"insert into utilisateurs_selection_station values (915202, 'BSS100', 'qualito'), (915202, 'BSS200', 'qualito')"
      .executeUpdate()
    waiting(915102, 915202, "Quality", Seq(915003), Seq(915301, 915302))
    run()
    assertTrue(mailsArrive(1))
    assertEquals(Set("Export_Quality/QUALITY/Q_BSS100.csv"), entries(archive(mails.head)))
    assertEquals(List("BSS100"), SQL"select codebss from utilisateurs_selection_station where selectionid = 915202"
      .as(str(1).*))
    assertEquals(0, SQL"""select (select count(*) from qualitometres where codebss = 'BSS200') +
                          (select count(*) from jobs where id in (915301, 915302))""".as(int(1).single))
    assertEquals(Some(3), export(915102).map(_._1))
  }

  // An export id that the owner's exports lack fails its selection alone; the export_tmp rows older than 7 days that
  // no job schedules are purged, not the selection exports of the same ids.
  @Test
  def aFailedSelectionIsMarkedAndOldExportsArePurged(): Unit = {
    exportTmp(915004, "pluviometry", file("pluviometry_description_01062025_101013.csv"))
    exportTmp(915005, "pluviometry", "old.csv")
    exportTmp(915006, "pluviometry", "recent.csv")
    exportTmp(915007, "pluviometry", "scheduled.csv")
    // 915999 is not among the owner's exports, so this selection alone is expected to fail.
    waiting(915103, 915203, "Broken", Seq(915999))
    waiting(915104, 915204, "Rain", Seq(915004))
    withConnection { implicit c =>
      // 915005 and 915007 are 8 days old, but 915007 is scheduled on a job, so only 915005 is
      // purged and the recent 915006 stays.
      SQL"update export_tmp set creationdate = now() - interval '8 days' where id in (915005, 915007)".executeUpdate()
      SQL"update export_tmp set scheduledonjob = 1 where id = 915007".executeUpdate()
      // Selection exports sharing the ids of the purged rows must keep their status.
      SQL"""insert into utilisateurs_selection_export (export_id, selectionid, statut) values (915005, 915205, 3),
            (915006, 915205, 3)""".executeUpdate()
    }
    run()
    assertTrue(mailsArrive(1))
    // Polled with eventually, because the failed selection may be updated after the mail of the
    // other one arrives.
    assertTrue(eventually(export(915103).exists(_._1 == 4)))
    assertEquals(Seq(3), export(915104).map(_._1).toSeq)
    assertEquals(Seq(Some(3), Some(3)), Seq(915005, 915006).map(id => export(id).map(_._1)))
    assertEquals(List(915006, 915007), withConnection(implicit c =>
      SQL"select id from export_tmp where id between 915005 and 915007 order by id".as(int(1).*)))
    assertEquals(List("error"), withConnection(implicit c =>
      SQL"select state from jobs_logs where jobexecution_id = $jobExecutionId and value like '%915203'".as(str(1).*)))
    // Waits, then asserts that no second mail was sent, since the failed selection produces none.
    Thread.sleep(500)
    assertEquals(None, Option(channel.basicGet(mailQueue, true)))
  }
}
