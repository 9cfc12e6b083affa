/*
 * A watershed row, with codebv as its id and nom as its optional name.
 */
package model

import anorm.{Macro, RowParser}

case class Watershed(id: Long, name: Option[String])

object Watershed {
  val parser: RowParser[Watershed] = Macro.parser[Watershed]("codebv", "nom")
}
