/*
 * An aquifer row, with codeaquifere as its id and libelle as its optional name.
 */
package model

import anorm.{Macro, RowParser}

case class Aquifer(id: Long, name: Option[String])

object Aquifer {
  val parser: RowParser[Aquifer] = Macro.parser[Aquifer]("codeaquifere", "libelle")
}
