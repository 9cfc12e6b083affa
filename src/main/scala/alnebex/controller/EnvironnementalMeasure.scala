package alnebex.controller

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * A measure of the environment (weather, water temperature...) taken during an operation of a quality station.
 */
case class EnvironnementalMeasure(qualitometer: Double, operation: Double, parameter: Option[String],
                                  measureDate: Option[DateTime], value: Option[Double], remark: Option[String])

object EnvironnementalMeasure {
  val parser: RowParser[EnvironnementalMeasure] = Macro.parser[EnvironnementalMeasure]("codequalitometre",
    "codeoperation", "codeparametre", "datemesure", "valeur", "coderemarque")
}
