package zennera.adesExportDao

import anorm.SqlParser.{bool, get, scalar}
import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.export.zennera.QuesoutJournalDao
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The ZENNERA export journal (ades_journalisation) and history of the files sent (ades_historique). The default
 * binding is AnormAdesExportDao.
 */
@ImplementedBy(classOf[AnormAdesExportDao])
trait AdesExportDao {
  /**
   * Records in the journal, for each station (piezometers, or quality stations when quality) whose data were updated
   * since the date, the date of its oldest updated data; returns the number of stations recorded.
   */
  def updateAdesJournalisationWithUpdateDate(stations: Seq[Int], since: DateTime, jobExecutionId: Option[Long], user: String,
                                             quality: Boolean): Int

  // Whether the file num of the station was a quality export.
  def isAdesQualite(code: String, num: Double): Boolean

  // The history row of the file num.
  def findHistory(num: Double, quality: Boolean): Option[Long]
}

class AnormAdesExportDao @Inject()(database: Database, quesoutJournalDao: QuesoutJournalDao) extends AdesExportDao {

  override def updateAdesJournalisationWithUpdateDate(stations: Seq[Int], since: DateTime, jobExecutionId: Option[Long],
                                                      user: String, quality: Boolean): Int = {
    val updated = if (stations.isEmpty) Nil else database.withConnection { implicit c =>
      (if (quality)
        SQL"""select q.codebss, min(p.datedebut) from chroniques_analyses a
              join prelevements p on p.codequalitometre = a.codequalitometre and p.numprelevement = a.numprelevement
              join qualitometres q on q.codequalitometre = a.codequalitometre
              where a.codequalitometre in ($stations) and a.datemaj >= $since group by q.codebss"""
      else
        SQL"""select p.codebss, min(c.datemesure) from chroniques_brutes c join piezometres p on p.codepiezometre = c.codepiezometre
              where c.typeid = -1 and c.codepiezometre in ($stations) and c.datemaj >= $since group by p.codebss""")
        .as((get[String](1) ~ get[DateTime](2)).map { case code ~ date => (code, date) }.*)
    }
    updated.foreach { case (code, date) =>
      quesoutJournalDao.updateJournal(date, code, user, "update date mode", jobExecutionId, quality)
    }
    updated.size
  }

  override def isAdesQualite(code: String, num: Double): Boolean = database.withConnection { implicit c =>
    SQL"select qualite from ades_historique where numero = $num and codebss = upper($code) limit 1"
      .as(bool(1).singleOpt).getOrElse(false)
  }

  override def findHistory(num: Double, quality: Boolean): Option[Long] = database.withConnection { implicit c =>
    SQL"select id from ades_historique where numero = $num and qualite = $quality limit 1".as(scalar[Long].singleOpt)
  }
}
