package model

import anorm.{Macro, RowParser}

/**
 * A station linked to another one: its type, id, code and name.
 */
case class LinkedStation(stationType: String, id: Int, code: Option[String], name: Option[String])

object LinkedStation {
  val parser: RowParser[LinkedStation] = Macro.parser[LinkedStation]("typestationliee", "codestationliee", "code", "nom")
}
