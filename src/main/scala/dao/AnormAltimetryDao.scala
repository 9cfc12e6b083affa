package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.AltimetryDao
import javax.inject.Inject
import model.AltimetrySystem
import play.api.db.Database

/**
 * The altimetric systems of stations_systemes_altimetriques; a station's altitude is the one of its latest system.
 */
class AnormAltimetryDao @Inject()(database: Database) extends AltimetryDao {

  private def lastAltitude(stationType: String, id: Double): Option[Double] = database.withConnection { implicit c =>
    SQL"""select altitude from stations_systemes_altimetriques where typestation = $stationType and codestation = ${id.toInt}
          order by datedebut desc nulls last limit 1""".as(scalar[Option[Double]].singleOpt).flatten
  }

  override def getQualitoAltitude(codeQualito: Double): Option[Double] = lastAltitude("quality", codeQualito)

  override def getPiezoAltitude(codePiezo: Double): Option[Double] = lastAltitude("piezometry", codePiezo)

  override def getByStation(codePiezo: Double): Seq[AltimetrySystem] = database.withConnection { implicit c =>
    SQL"""select codestation, nature, datedebut, altitude from stations_systemes_altimetriques
          where typestation = 'piezometry' and codestation = ${codePiezo.toInt} order by datedebut""".as(AltimetrySystem.parser.*)
  }
}
