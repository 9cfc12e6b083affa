package model.piezometer

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * How a piezometer is measured over a period: the method and periodicity (Sandre codes), the precision and the
 * acquisition periodicity.
 */
case class MeasurementMode(idPiezo: Int, startDate: Option[DateTime], endDate: Option[DateTime], method: Option[Double],
                           periodicity: Option[Int], comment: Option[String], precision: Option[Double],
                           periodicityAcqui: Option[String])

object MeasurementMode {
  val parser: RowParser[MeasurementMode] = Macro.parser[MeasurementMode]("codepiezometre", "datedebut", "datefin",
    "methode", "periodicite", "commentaire", "precisionmesure", "periodiciteacquisition")
}
