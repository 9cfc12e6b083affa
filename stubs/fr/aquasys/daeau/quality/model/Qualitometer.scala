// Stand-in for the maker's private quality library: a quality station (qualitometres; code is its BSS code).
package fr.aquasys.daeau.quality.model

import anorm.{Macro, RowParser}

case class Qualitometer(id: Double, code: String, name: Option[String] = None, townCode: Option[String] = None,
                        x: Option[Double] = None, y: Option[Double] = None, contact: Option[Int] = None,
                        watershed: Option[Long] = None)

object Qualitometer {
  val parser: RowParser[Qualitometer] = Macro.parser[Qualitometer]("codequalitometre", "codebss", "nom", "codecommune", "x",
    "y", "codecontact", "codebv")
}
