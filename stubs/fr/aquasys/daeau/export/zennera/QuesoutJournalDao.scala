// Stand-in for the maker's private export library: the ZENNERA export journal and history (Anorm over conf/schema.sql).
package fr.aquasys.daeau.export.zennera

import anorm.JodaParameterMetaData._
import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
 * One journal row per station (upper-case code) and kind (quality or piezometry): datemaj, its oldest change not sent
 * yet; datemajenvoyee, the oldest change of the file sent and not yet acknowledged; acquittement 1 positive, 2 negative.
 * Every file sent or failed gets an ades_historique row; the sent ones carry the file number (numero).
 */
@ImplementedBy(classOf[AnormQuesoutJournalDao])
trait QuesoutJournalDao {
  // The stations with changes not sent yet.
  def getAllUnsent(quality: Boolean): Seq[QuesoutJournal]
  def getAllSentWaitingAck(quality: Boolean): Seq[QuesoutJournal]
  // Records a change from the date (the row is created when missing).
  def updateJournal(date: DateTime, code: String, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit
  def setExportFailed(code: String, start: DateTime, end: DateTime, date: DateTime, user: String, error: String,
                      jobExecutionId: Option[Long], quality: Boolean): Unit
  // Records the file sent and returns its number.
  def setSendDate(code: String, journal: Option[QuesoutJournal], start: DateTime, end: DateTime, sendDate: DateTime,
                  user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Int
  def positiveAck(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit
  def positiveAckHistory(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit
  def negativeAck(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit
  def negativeAckHistory(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit
}

class AnormQuesoutJournalDao @Inject()(database: Database) extends QuesoutJournalDao {

  private val select = "select codebss, dateenvoi, least(datemaj, datemajenvoyee) datemajavecenvoi from ades_journalisation"

  def getAllUnsent(quality: Boolean): Seq[QuesoutJournal] = database.withConnection { implicit c =>
    anorm.SQL(s"$select where qualite = {q} and datemaj is not null").on("q" -> quality).as(QuesoutJournal.parser.*)
  }

  def getAllSentWaitingAck(quality: Boolean): Seq[QuesoutJournal] = database.withConnection { implicit c =>
    anorm.SQL(s"$select where qualite = {q} and dateenvoi is not null and acquittement is null").on("q" -> quality)
      .as(QuesoutJournal.parser.*)
  }

  def updateJournal(date: DateTime, code: String, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit =
    database.withTransaction { implicit c =>
      val updated = SQL"""update ades_journalisation set datemaj = least(datemaj, $date), login = $user, commentaire = $comment,
            jobexecutionid = $jobExecutionId where codebss = upper($code) and qualite = $quality""".executeUpdate()
      if (updated == 0) SQL"""insert into ades_journalisation (codebss, qualite, datemaj, login, commentaire, jobexecutionid)
            values (upper($code), $quality, $date, $user, $comment, $jobExecutionId)""".executeUpdate()
    }

  def setExportFailed(code: String, start: DateTime, end: DateTime, date: DateTime, user: String, error: String,
                      jobExecutionId: Option[Long], quality: Boolean): Unit = database.withTransaction { implicit c =>
    SQL"""update ades_journalisation set commentaire = $error, login = $user, jobexecutionid = $jobExecutionId
          where codebss = upper($code) and qualite = $quality""".executeUpdate()
    SQL"""insert into ades_historique (codebss, qualite, datedebut, datefin, dateevenement, login, commentaire, jobexecutionid)
          values (upper($code), $quality, $start, $end, $date, $user, $error, $jobExecutionId)""".executeUpdate()
  }

  def setSendDate(code: String, journal: Option[QuesoutJournal], start: DateTime, end: DateTime, sendDate: DateTime,
                  user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Int =
    database.withTransaction { implicit c =>
      val num = SQL"select coalesce(max(numero), 0) + 1 from ades_historique".as(scalar[Int].single)
      SQL"""insert into ades_historique (numero, codebss, qualite, datedebut, datefin, dateenvoi, dateevenement, login,
            commentaire, jobexecutionid) values ($num, upper($code), $quality, $start, $end, $sendDate, $sendDate, $user,
            $comment, $jobExecutionId)""".executeUpdate()
      if (journal.isDefined) SQL"""update ades_journalisation set datemajenvoyee = least(datemaj, datemajenvoyee),
            datemaj = null, dateenvoi = $sendDate, numero = $num, acquittement = null, login = $user, commentaire = $comment,
            jobexecutionid = $jobExecutionId where codebss = upper($code) and qualite = $quality""".executeUpdate()
      num
    }

  private def ack(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long],
                  quality: Boolean, status: Int, journal: Boolean): Unit = database.withTransaction { implicit c =>
    // A negative acknowledgment puts the changes of the file back among those to send.
    if (journal) SQL"""update ades_journalisation set acquittement = $status, dateacquittement = now(),
          datemaj = case when $status = 2 then least(datemaj, datemajenvoyee) else datemaj end, datemajenvoyee = null,
          login = $user, commentaire = $comment, jobexecutionid = $jobExecutionId
          where codebss = upper($code) and qualite = $quality and dateenvoi = $sendDate""".executeUpdate()
    SQL"""update ades_historique set acquittement = $status, dateacquittement = now(), commentaire = $comment
          where numero = $num and qualite = $quality""".executeUpdate()
  }

  def positiveAck(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit =
    ack(code, num, sendDate, user, comment, jobExecutionId, quality, 1, journal = true)

  def positiveAckHistory(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit =
    ack(code, num, sendDate, user, comment, jobExecutionId, quality, 1, journal = false)

  def negativeAck(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit =
    ack(code, num, sendDate, user, comment, jobExecutionId, quality, 2, journal = true)

  def negativeAckHistory(code: String, num: Double, sendDate: DateTime, user: String, comment: String, jobExecutionId: Option[Long], quality: Boolean): Unit =
    ack(code, num, sendDate, user, comment, jobExecutionId, quality, 2, journal = false)
}
