/*
 * Drives the temporary export runner end to end through the broker. Tests insert export_tmp rows
 * for login tmp-test, publish a job message carrying an execution id, and wait until that
 * execution logs "No export to do." before reading rows and files back. insertRows registers two
 * jobs with their executions and one piezometer. deleteRows first deletes the files named by the
 * rows' paths, then every inserted row. insert returns the generated id, so each test checks its
 * own rows' status, job and path through rows.
 */
package controllers.exportTmp

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.ZipFile

import anorm.SqlParser.{get, scalar}
import anorm._
import org.junit.Assert._
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.{After, Before, Test}
import support.TestSupport._
import support.WordModels

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class ExportTmpControllerTest {

  private val tmpDir = new File(sys.env("EXPORT_DIRECTORY"), "tmp")
  // Executions of the manual (-2) and scheduled (-20) export jobs.
  private val (manual, scheduled) = (1150L, 1151L)
  private val stations = """{"exportData": [{"station": {"id": 1150, "stationType": "piezometry", "code": "P1150"}}]}"""

  @Before
  def insertRows(): Unit = {
    app
    tmpDir.mkdirs()
    // "on conflict do nothing" keeps jobs left over from an earlier run from failing the insert.
    sql("insert into jobs (id, name) values (-2, 'tmp-test'), (-20, 'tmp-test') on conflict do nothing",
      s"insert into jobs_execution (id, job_id) values ($manual, -2), ($scheduled, -20)",
      "insert into piezometres (codepiezometre, nom, codebss) values (1150, 'Puits T', 'BSS1150')")
  }

  @After
  def deleteRows(): Unit = {
    // Paths are read from the rows, so files must go before the rows are deleted.
    val paths = rows.values.flatMap(_._3).map(_.split("/").last).toSet
    Option(tmpDir.listFiles).toSeq.flatten.filter(f => paths(f.getName)).foreach(_.delete())
    sql("delete from jobs where name = 'tmp-test'", s"delete from jobs_execution where id in ($manual, $scheduled)",
      s"delete from jobs_logs where jobexecution_id in ($manual, $scheduled)", "delete from piezometres where codepiezometre = 1150",
      "delete from export_tmp where login = 'tmp-test'")
  }

  /**
   * more and values add columns and their SQL values in the same order, each starting with a
   * comma, for example ", jobid" with ", 99". The generated id is returned.
   */
  private def insert(exportType: String, status: Int, more: String = "", values: String = "", params: String = stations): Int =
    withConnection { implicit c =>
    SQL(s"insert into export_tmp (login, stationtype, exporttype, statut, params$more) values ('tmp-test', 'piezometry', {t}, {s}, {p}$values)")
      .on("t" -> exportType, "s" -> status, "p" -> params).executeInsert(scalar[Int].single)
  }

  // id -> (status, job, file path) of the test's rows
  private def rows: Map[Int, (Int, Option[Long], Option[String])] = withConnection { implicit c =>
    SQL"select id, statut, jobid, filepath from export_tmp where login = 'tmp-test'"
      .as((get[Int]("id") ~ get[Int]("statut") ~ get[Option[Long]]("jobid") ~ get[Option[String]]("filepath")).map {
        case id ~ s ~ j ~ f => id -> (s, j, f) }.*).toMap
  }

  private def logs(execution: Long): Seq[String] = jobLogs(execution).map(_._2)

  // Publishes the job message and waits for the runner's last pass, which finds nothing left to do.
  private def run(key: String, execution: Long): Seq[String] = {
    publish(key, s"""{"jobExecutionId": $execution}""")
    // Waits up to 60 seconds for the runner's last pass.
    assertTrue(logs(execution).toString, eventually(logs(execution).contains("No export to do."), 60.seconds))
    logs(execution)
  }

  private def content(path: String): String = new String(Files.readAllBytes(new File(tmpDir, path).toPath))

  // The waiting exports of the job end done with their file, or failed; others are left as they are.
  @Test
  def aJobMessageRunsTheWaitingExportsOfItsJob(): Unit = {
    val list = insert("stationsList", 1)
    val unknown = insert("fooBar", 1)
    val otherJob = insert("stationsList", 1, ", jobid", ", 99")
    val done = insert("stationsList", 3, ", calculautojob, filepath", ", true, 'done.csv'")
    val log = run("export.tmp.run", manual)
    val after = rows
    // The waiting row moves from status 1 to 3 with a description file of the piezometer.
    assertEquals(3, after(list)._1)
    assertEquals("Code;Nom;Type\nP1150;Puits T;piezometry\n", content(after(list)._3.get))
    // An unknown export type ends at status 4 with a log line.
    assertEquals(4, after(unknown)._1)
    assertTrue(log.toString, log.contains("Unkwnown exportType : fooBar"))
    // A row tied to job 99 and a row already at status 3 are left untouched.
    assertEquals((1, Some(99L), None), after(otherJob))
    assertEquals((3, None, Some("done.csv")), after(done))
  }

  // The scheduled key runs the auto-calculated exports again; rows older than a week not scheduled on a job go, with
  // their file.
  @Test
  def theScheduledKeyRequeuesAutoCalculatedExportsAndPurgesOldOnes(): Unit = {
    val auto = insert("stationsList", 3, ", calculautojob, filepath", ", true, 'before.csv'")
    Files.write(new File(tmpDir, "tmp-test-old.csv").toPath, "old".getBytes)
    val old = insert("stationsList", 3, ", creationdate, filepath", ", now() - interval '8 days', 'tmp-test-old.csv'")
    val kept = insert("stationsList", 3, ", creationdate, scheduledonjob", ", now() - interval '8 days', 7")
    run("export.tmp.scheduledjob", scheduled)
    val after = rows
    assertEquals(3, after(auto)._1)
    // The auto-calculated row gets a new description file in place of before.csv.
    assertTrue(after(auto)._3.toString, after(auto)._3.exists(_.contains("_description_")))
    assertFalse(after.contains(old))
    assertFalse(new File(tmpDir, "tmp-test-old.csv").exists())
    // The row scheduled on job 7 stays despite its age.
    assertTrue(after.contains(kept))
  }

  // An execution asked to abort runs none of its exports and logs why.
  @Test
  def anAbortedExecutionRunsNoExport(): Unit = {
    val waiting = insert("stationsList", 1)
    sql(s"update jobs_execution set abort = true where id = $manual")
    publish("export.tmp.run", s"""{"jobExecutionId": $manual}""")
    // An aborted run never logs "No export to do.", so the test waits for the abort line instead,
    // and the row stays at status 1.
    assertTrue(eventually(logs(manual).contains(s"Execution $manual aborted")))
    assertEquals(1, rows(waiting)._1)
  }

  // A Word model with a bookmark a paragraph, filled for each station; the files are zipped.
  @Test
  def stationsModelsZipsTheModelFileOfEachStation(): Unit = {
    val model = new File(sys.env("MODELS_DIRECTORY"), "PIEZOMETRIE/m11.docx")
    model.getParentFile.mkdirs()
    val out = new FileOutputStream(model)
    // The model holds the CODE_PIEZO and NOM_STATION bookmarks.
    try WordModels.withBookmarks(Seq("CODE_PIEZO", "NOM_STATION")).write(out) finally out.close()
    val id = insert("stationsModels", 1, params = """{"exportData": [{"station": {"id": 1150, "stationType": "piezometry",
      "code": "BSS1150"}, "filename": "fiche1150"}], "model": "m11.docx"}""")
    try {
      run("export.tmp.run", manual)
      val (status, _, path) = rows(id)
      assertEquals(3, status)
      // The zip is named after the station type, with an 8-digit date and a 6-digit time.
      assertTrue(path.toString, path.exists(_.matches("EXPORT/tmp/piezometry_\\d{8}_\\d{6}\\.zip")))
      val zip = new ZipFile(new File(tmpDir, path.get.split("/").last))
      val filled = try new XWPFDocument(zip.getInputStream(zip.getEntry("fiche1150.docx"))).getParagraphs.asScala.map(_.getText.trim)
        finally zip.close()
      // The bookmarks are filled with the code given in params and the name taken from the
      // piezometer table.
      assertEquals(Seq("BSS1150", "Puits T"), filled.toSeq)
    } finally {
      model.delete()
      // Files named fiche1150 at the root of EXPORT_DIRECTORY are removed along with the model.
      new File(sys.env("EXPORT_DIRECTORY")).listFiles.filter(_.getName.startsWith("fiche1150")).foreach(_.delete())
    }
  }
}
