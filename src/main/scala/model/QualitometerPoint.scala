package model

import anorm.{Macro, RowParser}

/**
 * A sampling point of a quality station, with its upstream (x, y) and downstream coordinates.
 */
case class QualitometerPoint(codepoint: Option[Double], identifier: Option[String], name: Option[String],
                             support: Option[String], x: Option[Double], y: Option[Double], xDownstream: Option[Double],
                             yDownstream: Option[Double], flowWidth: Option[Double])

object QualitometerPoint {
  val parser: RowParser[QualitometerPoint] = Macro.parser[QualitometerPoint]("codepoint", "identifiant", "nom",
    "codesupport", "x", "y", "xaval", "yaval", "largeur")
}
