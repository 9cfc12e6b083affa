// Stand-in for the maker's private quality library: an analysis found by AnalysisDao.searchAnalysis, with its sample.
package fr.aquasys.daeau.quality.domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class SearchAnalysisResult(id: Double, sample: Double, qualitometer: Double, sampleDate: Option[DateTime],
                                analysisDate: Option[DateTime], parameter: Option[String], unit: Option[String],
                                fraction: Option[String], support: Option[String], result: Option[Double],
                                remark: Option[String], qualification: Option[String], status: Option[String],
                                labo: Option[Double], producer: Option[Double], point: Option[String])

object SearchAnalysisResult {
  val parser: RowParser[SearchAnalysisResult] = Macro.parser[SearchAnalysisResult]("numanalyse", "numprelevement",
    "codequalitometre", "datedebut", "dateanalyse", "codeparametre", "codeunite", "codefraction", "codesupport",
    "resultat", "coderemarque", "codequalification", "statutmesure", "codelabo", "codeproducteurprincipal", "codepoint")
}
