/*
 * Finds a station's water mass through stations_masses_eau. One private query serves piezometers
 * and quality stations, differing only by type string and parser.
 */
package dao

import anorm.{RowParser, SqlStringInterpolation}
import dao.itf.WatermassDao
import javax.inject.Inject
import model.{WaterMassLinkPiezometer, WaterMassLinkQualitometer}
import play.api.db.Database

// The first water mass (by code) of the station in stations_masses_eau.
class AnormWatermassDao @Inject()(database: Database) extends WatermassDao {

  private def waterMass[T](stationType: String, id: Double, parser: RowParser[T]): Option[T] = database.withConnection { implicit c =>
    // When several water masses are linked, limit 1 after ordering by m.code keeps the one with
    // the lowest code. The Double id is cut to an Int.
    SQL"""select l.codestation, m.code, m.libelle, m.codeeu from stations_masses_eau l join masses_eau m on m.code = l.codemasseeau
          where l.typestation = $stationType and l.codestation = ${id.toInt} order by m.code limit 1""".as(parser.singleOpt)
  }

  override def getByStationPiezo(codePiezo: Double): Option[WaterMassLinkPiezometer] =
    // Piezometer case: typestation 'piezometry'.
    waterMass("piezometry", codePiezo, WaterMassLinkPiezometer.parser)

  override def getByStationQualito(codeQualito: Double): Option[WaterMassLinkQualitometer] =
    // Quality station case: typestation 'quality'.
    waterMass("quality", codeQualito, WaterMassLinkQualitometer.parser)
}
