// Stand-in for the maker's private quality library: an analysis found by AnalysisDao.searchAnalysis, with its sample.
package fr.aquasys.daeau.quality.domain

import anorm.{Macro, RowParser}

case class SearchAnalysisResult(id: Double, sample: Double, parameter: Option[String])

object SearchAnalysisResult {
  val parser: RowParser[SearchAnalysisResult] = Macro.parser[SearchAnalysisResult]("numanalyse", "numprelevement",
    "codeparametre")
}
