package model

import anorm.{Macro, RowParser}

/**
 * A basin of a wastewater treatment plant (STEP) installation.
 */
case class ExportStepBasins(id: Int, identifier: Option[Int], name: Option[String])

object ExportStepBasins {
  val parser: RowParser[ExportStepBasins] = Macro.parser[ExportStepBasins]("idbassin", "identifiantbassin", "nombassin")
}
