/*
 * Builds a Lithology from a row's codelithologie column and its nullable ordre column.
 */
package model.bookmark

import anorm.{Macro, RowParser}

case class Lithology(
  id: Double,
  order: Option[Double]
)

object Lithology {
  val parser: RowParser[Lithology] = Macro.parser[Lithology]("codelithologie", "ordre")
}
