// Stand-in for the maker's private data library: a piezometer (piezometres; code is its BSS code).
package fr.aquasys.daeau.piezometry.model

import anorm.{Macro, RowParser}

case class Piezometer(id: Int, code: String, name: Option[String], townCode: Option[String], x: Option[Double],
                      y: Option[Double], contact: Option[Int], watershed: Option[Long])

object Piezometer {
  val parser: RowParser[Piezometer] = Macro.parser[Piezometer]("codepiezometre", "codebss", "nom", "codecommune", "x", "y",
    "codecontact", "codebv")
}
