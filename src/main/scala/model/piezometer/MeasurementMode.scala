package model.piezometer

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * How a piezometer's level is measured over a period: the method and periodicity codes and a comment.
 */
case class MeasurementMode(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], method: Option[Int],
                           periodicity: Option[Int], comment: Option[String])

object MeasurementMode {
  val parser: RowParser[MeasurementMode] = Macro.parser[MeasurementMode]("codepiezometre", "datedebut", "datefin", "methode",
    "periodicite", "commentaire")
}
