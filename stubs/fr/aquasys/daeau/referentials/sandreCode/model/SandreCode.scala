// Stand-in for the maker's private referential library: a Sandre code of a field (its code and label).
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.{Macro, RowParser}

case class SandreCode(code: Int, name: String)

object SandreCode {
  val parser: RowParser[SandreCode] = Macro.parser[SandreCode]("code", "libelle")
}
