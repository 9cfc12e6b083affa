// Stand-in for the maker's private utilities: rounding and averages.
package fr.aquasys.utils

import scala.math.BigDecimal.RoundingMode

object MathUtil {

  def roundAt(precision: Int, value: Double): Double = BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toDouble

  def roundAt(precision: Int): Double => Double = value => roundAt(precision, value)

  def roundAt2(value: Double): Double = roundAt(2, value)

  def average(values: Seq[Double]): Double = values.sum / values.size
}
