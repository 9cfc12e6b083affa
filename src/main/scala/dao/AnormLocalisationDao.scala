/*
 * Reads the altitude of a quality station or a piezometer from the station's own table. Both
 * methods run the same single-column query.
 */
package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.LocalisationDao
import javax.inject.Inject
import play.api.db.Database

// The altitude (Z) given in the station's own row.
class AnormLocalisationDao @Inject()(database: Database) extends LocalisationDao {

  override def getQualitoZAxis(codeQualito: Double): Option[Double] = database.withConnection { implicit c =>
    // The Double code is cut to an Int. flatten makes both a missing station and a null altitude
    // None.
    SQL"select altitude from qualitometres where codequalitometre = ${codeQualito.toInt}".as(scalar[Option[Double]].singleOpt).flatten
  }

  override def getPiezoZAxis(codePiezo: Double): Option[Double] = database.withConnection { implicit c =>
    // Same as for quality stations, on piezometres, with the same truncation and flattening.
    SQL"select altitude from piezometres where codepiezometre = ${codePiezo.toInt}".as(scalar[Option[Double]].singleOpt).flatten
  }
}
