// Stand-in for the maker's private export library: the journal of the hydrometry exports (Anorm over conf/schema.sql).
package fr.aquasys.daeau.export.braralio

import anorm.JodaParameterMetaData._
import anorm.SqlParser.scalar
import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import fr.aquasys.utils.FileUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// A station whose measures of one type changed since its last export, from the oldest change on.
case class BraralioJournal(id: Int, oldestUpdate: DateTime)

object BraralioJournal {
  val parser: RowParser[BraralioJournal] = Macro.parser[BraralioJournal]("codestation", "datemaj")
}

@ImplementedBy(classOf[AnormBraralioJournalDao])
trait BraralioJournalDao {
  def getAll(typeId: Int): Seq[BraralioJournal]

  def sendExport(journal: Option[BraralioJournal], stationId: Int, stationCode: String, typeId: Int, start: DateTime,
                 end: DateTime, user: String, jobExecutionId: Long, comment: String): (Long, String)
}

class AnormBraralioJournalDao @Inject()(database: Database) extends BraralioJournalDao {

  def getAll(typeId: Int): Seq[BraralioJournal] = database.withConnection { implicit c =>
    SQL"select codestation, datemaj from braralio_journal where typeid = $typeId".as(BraralioJournal.parser.*)
  }

  // Records the export in the history and returns its number and the name of the file to write;
  // the journal entry it comes from is done.
  def sendExport(journal: Option[BraralioJournal], stationId: Int, stationCode: String, typeId: Int, start: DateTime,
                 end: DateTime, user: String, jobExecutionId: Long, comment: String): (Long, String) =
    database.withTransaction { implicit c =>
      val num = SQL"""insert into braralio_historique(codestation, code, typeid, datedebut, datefin, dateenvoi, login,
                        jobexecutionid, commentaire)
                      values ($stationId, $stationCode, $typeId, $start, $end, now(), $user, $jobExecutionId, $comment)"""
        .executeInsert(scalar[Long].single)
      val fileName = FileUtil.sanitizeFileName(s"${stationCode}_${if (typeId == 4) "H" else "Q"}_$num.xml")
      SQL"update braralio_historique set nomfichier = $fileName where numero = $num".executeUpdate()
      journal.foreach(j => SQL"delete from braralio_journal where codestation = ${j.id} and typeid = $typeId".executeUpdate())
      (num, fileName)
    }
}
