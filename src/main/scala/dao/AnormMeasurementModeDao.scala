/*
 * Stores and lists the measurement modes of piezometers. The Joda import lets DateTime values bind
 * as SQL parameters.
 */
package dao

import anorm._
import anorm.JodaParameterMetaData._
import dao.itf.MeasurementModeDao
import javax.inject.Inject
import model.piezometer.MeasurementMode
import play.api.db.Database

class AnormMeasurementModeDao @Inject()(database: Database) extends MeasurementModeDao {

  /**
   * All inserts share one connection but no transaction, so if one fails, the rows already
   * inserted stay. An empty Seq runs no statement.
   */
  override def insert(measurements: Seq[MeasurementMode]): Unit = database.withConnection { implicit c =>
    measurements.foreach { m =>
      SQL"""insert into piezometres_modes_mesure (codepiezometre, datedebut, datefin, methode, periodicite, commentaire,
            precisionmesure, periodiciteacquisition) values (${m.idPiezo}, ${m.startDate}, ${m.endDate}, ${m.method},
            ${m.periodicity}, ${m.comment}, ${m.precision}, ${m.periodicityAcqui})""".executeUpdate()
    }
  }

  override def getByStation(idPiezo: Int): Seq[MeasurementMode] = database.withConnection { implicit c =>
    // Returns a piezometer's modes ordered by start date, or an empty Seq when it has none.
    SQL"select * from piezometres_modes_mesure where codepiezometre = $idPiezo order by datedebut".as(MeasurementMode.parser.*)
  }
}
