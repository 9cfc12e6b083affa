package model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * An altimetric system of a piezometer: the NGF altitude of the ground over a period, its nature, its system
 * (altimetrySystem), how it was obtained (productionMode), all Sandre codes.
 */
case class AltimetrySystem(natureCode: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime],
                           altitude: Option[Double], altimetrySystem: Option[Int], productionMode: Option[Int],
                           comment: Option[String])

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = Macro.parser[AltimetrySystem]("nature", "datedebut", "datefin", "altitude",
    "systemealtimetrique", "modeobtention", "commentaire")
}
