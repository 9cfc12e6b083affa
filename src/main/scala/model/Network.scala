package model

import anorm.{Macro, RowParser}

/**
 * A network of stations: its numeric id, its mnemonic and its Sandre code.
 */
case class Network(id: Double, mnemonic: Option[String], name: Option[String], sandreCode: Option[String])

object Network {
  val parser: RowParser[Network] = Macro.parser[Network]("codereseau", "mnemonique", "nom", "codesandre")
}
