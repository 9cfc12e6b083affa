package model

import anorm.{Macro, RowParser}

/**
 * The hydrological entity (river) of a qualitometer: its code and name, and the station's kilometre point on it.
 */
case class QualitometerHydrologicalEntityLink(idStation: Double, code: String, name: Option[String], pk: Option[Double])

object QualitometerHydrologicalEntityLink {
  val parser: RowParser[QualitometerHydrologicalEntityLink] = Macro.parser[QualitometerHydrologicalEntityLink](
    "codequalitometre", "codeentite", "nom", "pk")
}
