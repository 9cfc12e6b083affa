/*
 * Two row types for the water mass of a piezometer or of a qualitometer. They have identical
 * fields and columns and differ only by type. code is non-optional, so a NULL code fails the row.
 */
package model

import anorm.{Macro, RowParser}

/**
 * The water mass of a station: its code, label and European code.
 */
case class WaterMassLinkPiezometer(idStation: Double, code: String, label: Option[String], euCode: Option[String])

object WaterMassLinkPiezometer {
  val parser: RowParser[WaterMassLinkPiezometer] = Macro.parser[WaterMassLinkPiezometer]("codestation", "code", "libelle", "codeeu")
}

case class WaterMassLinkQualitometer(idStation: Double, code: String, label: Option[String], euCode: Option[String])

object WaterMassLinkQualitometer {
  val parser: RowParser[WaterMassLinkQualitometer] = Macro.parser[WaterMassLinkQualitometer]("codestation", "code", "libelle",
    "codeeu")
}
