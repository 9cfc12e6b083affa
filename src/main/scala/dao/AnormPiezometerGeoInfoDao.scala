/*
 * Reads a piezometer's geographic details and its ordered lithology layers from two tables keyed
 * by codepiezometre.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.PiezometerGeoInfoDao
import javax.inject.Inject
import model.bookmark.{Lithology, PiezoInfoGeo}
import play.api.db.Database

class AnormPiezometerGeoInfoDao @Inject()(database: Database) extends PiezometerGeoInfoDao {

  /**
   * The Double id is cut to an Int. A piezometer with no geo row gives None.
   */
  override def get(idPiezo: Double): Option[PiezoInfoGeo] = database.withConnection { implicit c =>
    SQL"""select codepiezometre, carteign, cartegeologique, parcelle, section from piezometres_infos_geo
          where codepiezometre = ${idPiezo.toInt}""".as(PiezoInfoGeo.parser.singleOpt)
  }

  override def getLithology(idPiezo: Double): Seq[Lithology] = database.withConnection { implicit c =>
    // Layers with no order come last, so numbered layers keep their sequence.
    SQL"""select codelithologie, ordre from piezometres_lithologie where codepiezometre = ${idPiezo.toInt}
          order by ordre nulls last""".as(Lithology.parser.*)
  }
}
