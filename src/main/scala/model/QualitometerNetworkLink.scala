package model

import anorm.{Macro, RowParser}

/**
 * The link of a station to a network.
 */
case class QualitometerNetworkLink(idStation: Double, idNetwork: Double)

object QualitometerNetworkLink {
  val parser: RowParser[QualitometerNetworkLink] = Macro.parser[QualitometerNetworkLink]("codestation", "codereseau")
}
