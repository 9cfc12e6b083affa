package model.piezometer

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * The link of a piezometer to a network over a period.
 */
case class PiezometerNetworkLinkOutput(idStation: Int, idNetwork: Int, startDate: Option[DateTime], endDate: Option[DateTime])

object PiezometerNetworkLinkOutput {
  val parser: RowParser[PiezometerNetworkLinkOutput] = Macro.parser[PiezometerNetworkLinkOutput]("codepiezometre", "codereseau",
    "datedebut", "datefin")
}
