package model.bookmark

/**
 * Both fields are Double, and order may be None.
 */
case class Lithology(
  id: Double,
  order: Option[Double]
)

object Lithology
