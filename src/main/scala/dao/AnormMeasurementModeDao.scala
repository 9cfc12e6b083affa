package dao

import anorm.JodaParameterMetaData._
import anorm.SqlStringInterpolation
import dao.itf.MeasurementModeDao
import javax.inject.Inject
import model.piezometer.MeasurementMode
import play.api.db.Database

class AnormMeasurementModeDao @Inject()(database: Database) extends MeasurementModeDao {

  override def insert(measurements: Seq[MeasurementMode]): Unit = database.withTransaction { implicit c =>
    measurements.foreach { m =>
      SQL"""insert into piezometres_modes_mesure (codepiezometre, datedebut, datefin, methode, periodicite, commentaire)
            values (${m.idStation}, ${m.startDate}, ${m.endDate}, ${m.method}, ${m.periodicity}, ${m.comment})""".executeUpdate()
    }
  }

  override def getByStation(idPiezo: Int): Seq[MeasurementMode] = database.withConnection { implicit c =>
    SQL"""select * from piezometres_modes_mesure where codepiezometre = $idPiezo
          order by datedebut nulls first""".as(MeasurementMode.parser.*)
  }
}
