/*
 * Reads the altitude of a qualitometer or piezometer and the altimetric systems of a piezometer;
 * codes arrive as Double and are truncated by toInt, so 12.7 queries station 12.
 */
package dao

import anorm.SqlParser.scalar
import anorm._
import dao.itf.AltimetryDao
import javax.inject.Inject
import model.AltimetrySystem
import play.api.db.Database

class AnormAltimetryDao @Inject()(database: Database) extends AltimetryDao {

  override def getQualitoAltitude(codeQualito: Double): Option[Double] = database.withConnection { implicit c =>
    // None both when no station matches and when its altitude is null; more than one row makes
    // singleOpt throw.
    SQL"select altitude from qualitometres where codequalitometre = ${codeQualito.toInt}".as(scalar[Double].?.singleOpt).flatten
  }

  override def getPiezoAltitude(codePiezo: Double): Option[Double] = database.withConnection { implicit c =>
    SQL"select altitude from piezometres where codepiezometre = ${codePiezo.toInt}".as(scalar[Double].?.singleOpt).flatten
  }

  override def getByStation(codePiezo: Double): Seq[AltimetrySystem] = database.withConnection { implicit c =>
    // Systems come in start date order.
    SQL"""select nature, datedebut, datefin, altitude, systemealtimetrique, modeobtention, commentaire
          from stations_systemes_altimetriques where typestation = 'piezometry' and codestation = ${codePiezo.toInt}
          order by datedebut""".as(AltimetrySystem.parser.*)
  }
}
