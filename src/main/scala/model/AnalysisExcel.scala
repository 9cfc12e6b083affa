package model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * An analysis of a qualitometer: its date, parameter, result and unit.
 */
case class AnalysisExcel(date: Option[DateTime], parameter: Option[String], result: Option[Double], unit: Option[String])

object AnalysisExcel {
  val parser: RowParser[AnalysisExcel] = Macro.parser[AnalysisExcel]("dateanalyse", "codeparametre", "resultat", "codeunite")
}
