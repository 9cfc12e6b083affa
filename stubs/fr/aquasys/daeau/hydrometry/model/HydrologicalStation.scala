// Stand-in for the maker's private data library: a hydrometric station.
package fr.aquasys.daeau.hydrometry.model

import anorm.{Macro, RowParser}

case class HydrologicalStation(id: Double, code: Option[String], name: Option[String], townCode: Option[String],
                               x: Option[Double], y: Option[Double])

object HydrologicalStation {
  val parser: RowParser[HydrologicalStation] = Macro.parser[HydrologicalStation]("codestation", "code", "nom", "codecommune",
    "x", "y")
}
