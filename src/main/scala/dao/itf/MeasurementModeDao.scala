/*
 * Declares measurement mode reads per piezometer and a batch insert that returns Unit.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.piezometer.MeasurementMode

@ImplementedBy(classOf[dao.AnormMeasurementModeDao])
trait MeasurementModeDao {
  def insert(measurements: Seq[MeasurementMode]): Unit

  def getByStation(idPiezo: Int): Seq[MeasurementMode]
}
