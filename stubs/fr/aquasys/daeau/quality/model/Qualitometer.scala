// Stand-in for the maker's private quality library: a quality station (qualitometres).
package fr.aquasys.daeau.quality.model

import anorm.{Macro, RowParser}

// code: the BSS code; stateCode and waterSourceType: Sandre codes of its state and of its water point type;
// contact: the code of its contact, watershed: of its watershed.
case class Qualitometer(id: Double, code: String, name: Option[String] = None, designation: Option[String] = None,
                        stateCode: Option[Int] = None, waterSourceType: Option[String] = None,
                        townCode: Option[String] = None, x: Option[Double] = None, y: Option[Double] = None,
                        contact: Option[Int] = None, watershed: Option[Long] = None)

object Qualitometer {
  val parser: RowParser[Qualitometer] = Macro.parser[Qualitometer]("codequalitometre", "codebss", "nom", "designation",
    "codeetat", "typepointeau", "codecommune", "x", "y", "codecontact", "codebv")
}
