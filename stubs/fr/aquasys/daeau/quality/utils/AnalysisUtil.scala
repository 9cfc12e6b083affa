// Stand-in for the maker's private quality library: statistics over the results of analyses.
package fr.aquasys.daeau.quality.utils

import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.utils.{MathUtil, StringUtil}

object AnalysisUtil {

  private def withResult(analyses: Seq[QualityAnalysis]) = analyses.filter(_.result.isDefined)

  def searchMinAnalysis(analyses: Seq[QualityAnalysis]): Option[QualityAnalysis] = withResult(analyses).minByOption(_.result.get)

  def searchMaxAnalysis(analyses: Seq[QualityAnalysis]): Option[QualityAnalysis] = withResult(analyses).maxByOption(_.result.get)

  // The analysis of the latest sample.
  def searchLastAnalysis(analyses: Seq[QualityAnalysis]): Option[QualityAnalysis] =
    analyses.filter(_.sampleDate.isDefined).maxByOption(_.sampleDate.get.getMillis)

  // The 90th percentile by nearest rank: of 10 results sorted ascending, the 9th.
  def searchP90Analysis(analyses: Seq[QualityAnalysis]): Option[QualityAnalysis] = {
    val sorted = withResult(analyses).sortBy(_.result.get)
    sorted.lift(math.ceil(sorted.length * 0.9).toInt - 1)
  }

  // The result as shown: "<" before a result under the detection or quantification limit (remark 2, 7 or 10),
  // ">" before a result over the saturation (remark 3).
  def calculateValue(analysis: QualityAnalysis): Option[String] = analysis.result.map { value =>
    val sign = analysis.remark match {
      case Some("2" | "7" | "10") => "<"
      case Some("3") => ">"
      case _ => ""
    }
    sign + StringUtil.smallDoubleToString(value)
  }

  // The mean of the results; the caller passes two more options (always None) that are not read.
  def calculateAverage(analyses: Seq[QualityAnalysis], unread: Option[Any]*): Option[Double] = {
    val results = analyses.flatMap(_.result)
    if (results.isEmpty) None else Some(MathUtil.average(results))
  }
}
