// Stand-in for the maker's private data library: a measure of a station's chronicle with its corrected and initial values.
package fr.aquasys.daeau.station.model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class SmallMeasure(date: DateTime, value: Double, initialValue: Double, codepoint: Int, status: Int,
                        qualification: Int, intialPoint: Option[Int])

object SmallMeasure {
  val parser: RowParser[SmallMeasure] = Macro.parser[SmallMeasure]("datemesure", "valeur", "valeurinitiale", "codepoint",
    "statut", "qualification", "pointinitial")
}
