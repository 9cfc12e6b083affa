// Stand-in for the maker's private quality library: which threshold applies to an analysis, and which class its result falls in.
package fr.aquasys.daeau.quality.utils

import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.threshold.ParameterThreshold

object QualityThresholdUtil {

  // The threshold of the analysis's parameter whose unit, fraction and station (when set) are the analysis's;
  // among several, the one that sets the most of them.
  def getThreshold(thresholds: Seq[ParameterThreshold], analysis: QualityAnalysis): Option[ParameterThreshold] =
    thresholds.filter(t => analysis.parameter.contains(t.parameter) && t.unit.forall(analysis.unit.contains) &&
      t.fraction.forall(analysis.fraction.contains) && t.station.forall(_ == analysis.qualitometer.toInt))
      .maxByOption(t => Seq(t.unit, t.fraction, t.station).count(_.isDefined))

  // 0 when the result exceeds no threshold, else the number (1 to 4) of the highest threshold it exceeds.
  def calculateIndexThreshold(analysis: QualityAnalysis, threshold: Option[ParameterThreshold]): Int =
    (for (t <- threshold; value <- analysis.result) yield exceeded(value, t)).getOrElse(0)

  private[utils] def exceeded(value: Double, t: ParameterThreshold): Int =
    Seq(t.threshold1, t.threshold2, t.threshold3, t.threshold4).zipWithIndex
      .collect { case (Some(limit), index) if value > limit => index + 1 }.maxOption.getOrElse(0)
}

object QualityFilterUtil {
  private val colors = Seq("blue", "green", "yellow", "orange", "red")

  /**
   * The class of a result: its color (blue under every threshold, then green, yellow, orange, red above
   * threshold 1 to 4), the index (0 to 3) of the highest threshold exceeded (-1 for none) and that threshold's
   * value (threshold 1's when none is exceeded). The caller passes four more options (always None) that are not read.
   */
  def getAnalysisThresholdValue(value: Double, threshold: ParameterThreshold, unread: Option[Any]*): (String, Int, Double) = {
    val index = QualityThresholdUtil.exceeded(value, threshold)
    val limits = Seq(threshold.threshold1, threshold.threshold2, threshold.threshold3, threshold.threshold4)
    (colors(index), index - 1, limits(math.max(index - 1, 0)).getOrElse(0d))
  }
}
