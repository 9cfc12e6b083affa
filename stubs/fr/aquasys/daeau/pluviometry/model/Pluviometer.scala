// Stand-in for the maker's private data library: a pluviometer (pluviometres).
package fr.aquasys.daeau.pluviometry.model

import anorm.{Macro, RowParser}

case class Pluviometer(id: Int, code: Option[String], name: Option[String], townCode: Option[String], x: Option[Double],
                       y: Option[Double])

object Pluviometer {
  val parser: RowParser[Pluviometer] = Macro.parser[Pluviometer]("codepluviometre", "code", "nom", "codecommune", "x", "y")
}
