/*
 * One link of a piezometer (codepiezometre) to a network (codereseau), both by id.
 */
package model

import anorm.{Macro, RowParser}

case class PiezometerNetworkLink(idStation: Int, idNetwork: Int)

object PiezometerNetworkLink {
  val parser: RowParser[PiezometerNetworkLink] = Macro.parser[PiezometerNetworkLink]("codepiezometre", "codereseau")
}
