package model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * An altimetric system of a station: the NGF altitude of its ground from startDate, and its nature.
 */
case class AltimetrySystem(idStation: Int, nature: Option[Int], startDate: Option[DateTime], altitude: Option[Double])

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = Macro.parser[AltimetrySystem]("codestation", "nature", "datedebut", "altitude")
}
