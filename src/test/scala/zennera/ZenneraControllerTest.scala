/*
 * Integration tests of the Zennera piezometry, quality and acknowledgment exports. Before each
 * test, rows() seeds the database with two piezometers, one quality station and their reference
 * and analysis rows. Each test then publishes a job through export() and waits for its log lines.
 * It checks the XML files written to the per-run folder dir and the rows the job leaves in
 * jobs_files, ades_historique and ades_journalisation. cleanUp() deletes everything by the fixed
 * station codes and the jobId..jobId+9 range, so a test may only use job ids inside that range.
 */
package zennera

import java.io.File
import java.util.UUID

import anorm.SqlParser.{int, scalar, str}
import anorm._
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.libs.json.{JsObject, Json}
import support.TestSupport._
import zennera.util.ZenneraMeasuresPiezoUtil

import scala.xml.XML

/** Piezometers A (landmark 0.5 m on a 100 m reference until 2024-03-01, then 1 m on a 101 m one) and B (0 m on 50 m),
  * quality station Q with one sample and two analyses. */
class ZenneraControllerTest {

  /**
   * A fresh folder per instance, so files left by another run never match file(). sys.env throws
   * if EXPORT_DIRECTORY is unset. The job message carries only the folder's name, not its full
   * path.
   */
  private val dir = new File(sys.env("EXPORT_DIRECTORY"), s"zennera-${UUID.randomUUID()}")
  /**
   * The remainder keeps the id within 99999 of 9120000; for example, a nanoTime ending in 12345
   * gives 9132345. Tests use jobId and jobId + 1, both inside the range cleanUp deletes.
   */
  private val jobId = 9120000L + (System.nanoTime() % 100000)
  /**
   * These codes appear in the seeded rows, in the expected file names and in the cleanup of the
   * journal and history.
   */
  private val (a, b, q) = ("BSS912A", "BSS912B", "BSS912Q")

  @Before
  def rows(): Unit = {
    // Created first, because file() calls listFiles, which gives null for a missing folder.
    dir.mkdirs()
    // Piezometer A's reference altitude changes from 100 to 101 and its landmark height from 0.5
    // to 1 between the first and second days of the measures. Analysis 2 has no result, only a
    // quantification limit of 0.5, which the quality test expects as its ResultatAnalyse.
    sql(s"""
      insert into piezometres (codepiezometre, nom, codebss, typepointeau) values (91201, 'A', '$a', '2'), (91202, 'B', '$b', '2');
      insert into stations_systemes_altimetriques (typestation, codestation, nature, datedebut, altitude, systemealtimetrique)
        values ('piezometry', 91201, 1, '2000-01-01', 100, 4), ('piezometry', 91201, 2, '2024-03-02', 101, 4),
        ('piezometry', 91202, 1, '2000-01-01', 50, 4);
      insert into stations_reperes (typestation, codestation, datedebut, datefin, hauteur, naturesystalti, datesystalti)
        values ('piezometry', 91201, '2000-01-01', '2024-03-01 23:59', 0.5, 1, '2000-01-01'),
        ('piezometry', 91201, '2024-03-02', null, 1, 2, '2024-03-02'), ('piezometry', 91202, '2000-01-01', null, 0, 1, '2000-01-01');
      insert into piezometres_modes_mesure (codepiezometre, datedebut, methode) values (91201, '2000-01-01', 1), (91202, '2000-01-01', 1);
      insert into intervenants (codeintervenant, nom, siret) values (91210, 'Labo', '11122233300011');
      insert into qualitometres (codequalitometre, codebss, nom) values (91211, '$q', 'Source');
      insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codeproducteur)
        values (91211, 1, '2024-05-02 09:30', 91210);
      insert into prelevements (numprelevement, codequalitometre, codeoperation, datedebut) values (1, 91211, 1, '2024-05-02 09:30');
      insert into chroniques_analyses (numanalyse, numprelevement, codequalitometre, codeoperation, codelabo, resultat,
        limitequantification, codeparametre, codeunite, coderemarque, codefraction, statutmesure)
        values (1, 1, 91211, 1, 91210, 12.5, null, '1340', '162', '1', '23', '2'),
        (2, 1, 91211, 1, 91210, null, 0.5, '1301', '27', '10', '23', '2');""")
  }

  @After
  def cleanUp(): Unit = {
    // Besides the seeded rows, this also removes the rows the export jobs write: measures,
    // journal, history, job logs and job files.
    sql(s"""
      delete from piezometres where codepiezometre in (91201, 91202);
      delete from chroniques_brutes where codepiezometre in (91201, 91202);
      delete from piezometres_modes_mesure where codepiezometre in (91201, 91202);
      delete from stations_systemes_altimetriques where codestation in (91201, 91202);
      delete from stations_reperes where codestation in (91201, 91202);
      delete from intervenants where codeintervenant = 91210;
      delete from qualitometres where codequalitometre = 91211;
      delete from qualitometres_points_operations where codequalitometre = 91211;
      delete from prelevements where codequalitometre = 91211;
      delete from chroniques_analyses where codequalitometre = 91211;
      delete from ades_journalisation where codebss in ('$a', '$b', '$q');
      delete from ades_historique where codebss in ('$a', '$b', '$q');
      delete from jobs_logs where jobexecution_id between $jobId and ${jobId + 9};
      delete from jobs_files where jobexecution_id between $jobId and ${jobId + 9};""")
    // listFiles gives null if the folder is gone, hence the Option. Only direct files are deleted,
    // and File.delete on the folder succeeds only once it is empty.
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    dir.delete()
  }

  // (station, date, level, status, qualification, update date) rows of chroniques_brutes.
  private def measures(rows: String*): Unit =
    // Each row must start with A or B, which becomes the station code plus typeid -1. For example,
    // "A, 'd', 95.2, 2, 1, null" becomes "(91201, -1, 'd', 95.2, 2, 1, null)".
    sql("insert into chroniques_brutes (codepiezometre, typeid, datemesure, mesure, statut, qualification, datemaj) values " +
      rows.map(r => s"($r)".replace("(A,", "(91201, -1,").replace("(B,", "(91202, -1,")).mkString(", "))

  // Publishes the job and waits for its logCount-th log line.
  private def export(key: String, job: Long, logCount: Int, filters: JsObject = Json.obj(), more: JsObject = Json.obj()): Seq[(String, String)] = {
    // Evaluated only for its side effect before publishing; the value is dropped.
    app
    // JsObject ++ lets later keys win, so a test's filters replace the defaults (for example
    // "stations"), and `more` adds top-level keys such as propertiesFile.
    publish(key, (Json.obj("jobExecutionId" -> job, "user" -> "tester", "path" -> dir.getName, "filters" -> (Json.obj(
      "siret" -> "12345678901234", "selectStationsMode" -> "STATIONS", "stations" -> Seq(91201, 91202)) ++ filters)) ++ more).toString)
    // The assert prints the logs seen so far when the expected count is not reached. The logs are
    // read again on return, so there may be more than logCount.
    val done = eventually(jobLogs(job).length >= logCount)
    assertTrue(jobLogs(job).toString, done)
    jobLogs(job)
  }

  /**
   * The trailing "_" before .xml excludes the "_ACK.xml" files.
   * ZENNERA_912002_BSS912B_03042024-110000_.xml matches; the same name ending in _ACK.xml does
   * not.
   */
  private def file(code: String) = dir.listFiles.filter(_.getName.matches(s"ZENNERA_\\d+_${code}_\\d{8}-\\d{6}_\\.xml")).toSeq

  // (day, depth) of the file's measures.
  private def depths(code: String) = file(code).flatMap(f => (XML.loadFile(f) \\ "ChroniquePiezometrique")
    .map(m => (m \ "DateMesure").text -> (m \ "ValeurMesure").text))

  // The depth is the reference altitude plus the landmark height less the level, with the landmark in force that day.
  @Test
  def allExportsEachPiezometerWithItsDailyDepths(): Unit = {
    // On the first day, A has levels 95.2 and 95.6, and the expected 4.9 is 100 + 0.5 − 95.6, the
    // day's highest level. On the second day, 101 + 1 − 96 = 6.0. For B, 50 + 0 − 40 = 10.0.
    measures(s"A, '2024-03-01 08:00', 95.2, 2, 1, null", "A, '2024-03-01 18:00', 95.6, 2, 1, null",
      "A, '2024-03-02 08:00', 96, 2, 1, null", "B, '2024-03-01 08:00', 40, 4, 2, null")
    export(ExportRouting.EXPORT_ZENNERA, jobId, 8, Json.obj("mode" -> "ALL"))
    assertEquals(Seq("2024-03-01" -> "4.9", "2024-03-02" -> "6.0"), depths(a))
    assertEquals(Seq("2024-03-01" -> "10.0"), depths(b))
    withConnection { implicit c =>
      // Every data file written must be recorded in jobs_files with filetype 1, and no other file
      // may be.
      assertEquals((file(a) ++ file(b)).map(_.getName).toSet,
        SQL"select filename from jobs_files where jobexecution_id = $jobId and filetype = 1".as(str(1).*).toSet)
      val numbers = SQL"select codebss, numero from ades_historique where jobexecutionid = $jobId".as((str(1) ~ int(2)).*)
      // The first three "_" parts of a file name, ZENNERA_<numero>_<codebss>, must match the
      // numbers the history gives each station for this job.
      assertEquals(numbers.map(n => s"ZENNERA_${n._2}_${n._1}").toSet, (file(a) ++ file(b)).map(_.getName.split("_").take(3).mkString("_")).toSet)
    }
  }

  // Outside brute mode only checked measures are sent; in brute mode all are, and a status that disagrees with the
  // qualification fails the station (RG4), which is recorded in the journal and history.
  @Test
  def uncheckedMeasuresAreLeftOutOrFailTheStationInBruteModeWhenDisagreeing(): Unit = {
    // The first day's measure is checked (status 2). The second day has status 1 with
    // qualification 1, and the third has status 1 with qualification 0.
    measures("A, '2024-03-01 08:00', 95, 2, 1, null", "A, '2024-03-02 08:00', 95, 1, 1, null",
      "A, '2024-03-03 08:00', 95, 1, 0, null")
    // Only A is exported. Although the start is at noon, the first day's 08:00 measure is still
    // expected in the file.
    val custom = Json.obj("mode" -> "CUSTOM", "startDate" -> "2024-03-01T12:00:00", "endDate" -> "2024-03-03T23:00:00",
      "stations" -> Seq(91201))
    export(ExportRouting.EXPORT_ZENNERA, jobId, 4, custom)
    assertEquals(Seq("2024-03-01"), depths(a).map(_._1))
    // Removed so that the brute run's absence of a file can be checked.
    file(a).foreach(_.delete())
    // The brute run stops at its first log line, the RG4 error for the second day; the third day's
    // status 1 with qualification 0 agrees.
    val brute = export(ExportRouting.EXPORT_ZENNERA, jobId + 1, 1, custom + ("bruteMode" -> Json.toJson(true)))
    assertEquals(Seq("error" -> "RG4: measure status 1 must have qualification 0 or 4. Found on measure 02/03/2024"), brute)
    assertEquals(Nil, file(a))
    withConnection { implicit c =>
      // A failed station is recorded in the history without a number, carrying the logged error as
      // its comment.
      assertEquals(Some(brute.head._2), SQL"select commentaire from ades_historique where codebss = $a and numero is null".as(str(1).singleOpt))
      assertEquals(1, SQL"select count(*) from ades_journalisation where codebss = $a".as(scalar[Int].single))
    }
  }

  // UPDATE_DATE records in the journal the stations whose measures changed since the date, from the day of their oldest
  // changed measure; they are then sent as in DIFF, which has nothing left to send afterwards.
  @Test
  def updateDateThenDiffSendTheChangesOnce(): Unit = {
    // Only A's second- and third-day measures were updated after the requested date, so B has
    // nothing new.
    measures("A, '2024-03-01 08:00', 95, 2, 1, '2024-03-05'", "A, '2024-03-02 10:00', 95, 2, 1, '2024-04-02'",
      "A, '2024-03-03 08:00', 95, 2, 1, '2024-04-02'", "B, '2024-03-01 08:00', 40, 2, 1, '2024-03-05'")
    val logs = export(ExportRouting.EXPORT_ZENNERA, jobId, 7, Json.obj("mode" -> "UPDATE_DATE", "updateDateModeDate" -> "2024-04-01"))
    assertTrue(logs.toString, logs.contains("info" -> "1 stations updated in ades_journalisation"))
    assertTrue(logs.toString, logs.contains("nothing_to_do" -> s"No data to export for $b"))
    // A's file starts at its oldest changed measure's day, leaving the first day out.
    assertEquals(Seq("2024-03-02", "2024-03-03"), depths(a).map(_._1))
    // The UPDATE_DATE run has already consumed the journal, so DIFF logs exactly one nothing_to_do
    // per station.
    assertEquals(Seq("nothing_to_do", "nothing_to_do"), export(ExportRouting.EXPORT_ZENNERA, jobId + 1, 2, Json.obj("mode" -> "DIFF")).map(_._1))
  }

  // Over 50000 measures are read by 5-year windows; an automatic brute export still leaves out a last day not valid.
  @Test
  def automaticBruteExportLeavesOutAnInvalidLastDayOverManyMeasures(): Unit = {
    // The series makes 50002 hourly measures (about 2083 days), more than five years, starting six
    // years before today. Only the very last measure is then set to status 1.
    sql("""insert into chroniques_brutes (codepiezometre, typeid, datemesure, mesure, statut, qualification)
      select 91202, -1, date_trunc('day', now()) - interval '6 years' + n * interval '1 hour', 40, 2, 1 from generate_series(0, 50001) n;
      update chroniques_brutes set statut = 1 where codepiezometre = 91202 and datemesure = (select max(datemesure)
      from chroniques_brutes where codepiezometre = 91202);""")
    // The journal entry starts at the first measure, so DIFF covers the whole series.
    sql(s"insert into ades_journalisation (codebss, qualite, datemaj) select '$b', false, min(datemesure) from chroniques_brutes where codepiezometre = 91202")
    export(ExportRouting.EXPORT_ZENNERA, jobId, 4, Json.obj("mode" -> "DIFF", "bruteMode" -> true, "stations" -> Seq(91202)))
    // Formatted like DateMesure so it can be compared with the file's days.
    val last = withConnection(implicit c => SQL"select to_char(max(datemesure), 'YYYY-MM-DD') from chroniques_brutes where codepiezometre = 91202".as(str(1).single))
    val days = depths(b).map(_._1)
    // The last day holds many status-2 measures and one status-1 measure, yet the whole day must
    // be absent.
    assertFalse(days.contains(last))
    // About 2084 days exist, so more than 2000 shows that every reading window was exported.
    assertTrue(days.length > 2000)
  }

  @Test
  def qualityExportsEachStationWithItsSamplesAndAnalyses(): Unit = {
    export(ExportRouting.EXPORT_ZENNERA_QUALITO, jobId, 2, Json.obj("mode" -> "ALL", "stations" -> Seq(91211)))
    val analyses = XML.loadFile(file(q).head) \\ "Prelevement" \ "Analyse"
    // CdParametre is nested, hence \\. For 1301, the 0.5 comes from the quantification limit,
    // since the result is null.
    assertEquals(Seq("1340" -> "12.5", "1301" -> "0.5"), analyses.map(x => (x \\ "CdParametre").text -> (x \ "ResultatAnalyse").text))
    // The lab is identified by the seeded intervenant's siret, and both analyses share it.
    assertEquals(Seq("11122233300011"), (analyses \ "IntLab" \ "CdIntervenant").map(_.text).distinct)
    // Retried through eventually and compared as an ordered Seq, so exactly this one file must be
    // recorded.
    assertTrue(eventually(file(q).map(_.getName) == withConnection(implicit c =>
      SQL"select filename from jobs_files where jobexecution_id = $jobId and filetype = 1".as(str(1).*))))
  }

  // The daily average (reduction mode 6) averages the levels and, apart, the values.
  @Test
  def theDailyAverageAveragesTheValuesApartFromTheLevels(): Unit = {
    // m has value 1 and ngf 95; the copy has value 3 and ngf 97.
    val m = PiezometerChronicRawMeasure(new DateTime(2024, 3, 1, 8, 0), Some(1), Some(95), Some(2), Some(1), None, None, None, None)
    Seq(true, false).foreach { brute =>
      // Mode 6 is expected to give 96 and 2, the separate means, in both brute and non-brute
      // cases.
      val day = ZenneraMeasuresPiezoUtil.calculateExtremumValue(Seq(m, m.copy(value = Some(3), ngf = Some(97))), Some(6), brute)
      assertEquals((Some(96d), Some(2d)), (day.ngf, day.value))
    }
  }

  // A waiting file of the journal acknowledged negatively is to be sent again; a file known only by the history,
  // acknowledged positively, is deleted with its acknowledgment.
  @Test
  def acknowledgmentsSetTheJournalAndHistory(): Unit = {
    // A is waiting in the journal under number 912001, while B (912002) is known only by the
    // history.
    sql(s"""insert into ades_journalisation (codebss, qualite, datemajenvoyee, dateenvoi, numero)
        values ('$a', false, '2024-03-02', '2024-04-02 10:15', 912001);
      insert into ades_historique (numero, codebss, qualite, dateenvoi) values (912001, '$a', false, '2024-04-02 10:15'),
        (912002, '$b', false, '2024-04-03 11:00');""")
    def write(name: String, xml: String) = scala.reflect.io.File(new File(dir, name).getPath).writeAll(xml)
    // Rejected (2) with two RG12 errors, which the job is expected to log together as "RG12 [2]
    // RG12 x".
    write(s"ZENNERA_912001_${a}_02042024-101500_ACK.xml", "<A><AccuseReception><Acceptation>2</Acceptation><Erreur><DescriptifErreur>RG12 x" +
      "</DescriptifErreur></Erreur><Erreur><DescriptifErreur>RG12 y</DescriptifErreur></Erreur></AccuseReception></A>")
    // B is accepted (1), and its data file sits beside the acknowledgment.
    write(s"ZENNERA_912002_${b}_03042024-110000_ACK.xml", "<A><AccuseReception><Acceptation>1</Acceptation></AccuseReception></A>")
    write(s"ZENNERA_912002_${b}_03042024-110000_.xml", "<Zennera/>")
    val logs = export(ExportRouting.EXPORT_ZENNERA_ACK, jobId, 4, more = Json.obj("propertiesFile" -> true))
    assertTrue(logs.toString, logs.contains("error" -> "RG12 [2] RG12 x"))
    // B's acknowledgment and data file are deleted, while A's acknowledgment stays.
    assertEquals(Seq(s"ZENNERA_912001_${a}_02042024-101500_ACK.xml"), dir.list.toSeq)
    withConnection { implicit c =>
      assertEquals(Seq(912001 -> 2, 912002 -> 1), SQL"select numero, acquittement from ades_historique where codebss in ($a, $b) order by 1"
        .as((int(1) ~ int(2)).map(r => r._1 -> r._2).*))
      // A's journal row takes the acknowledgment and gets back the update date it was sent from,
      // so it is sent again from that day.
      assertEquals(Some("2024-03-02"), SQL"select to_char(datemaj, 'YYYY-MM-DD') from ades_journalisation where codebss = $a and acquittement = 2"
        .as(str(1).singleOpt))
    }
  }
}
