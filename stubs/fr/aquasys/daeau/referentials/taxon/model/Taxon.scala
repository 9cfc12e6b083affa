// Stand-in for the maker's private referential library: a taxon (its code, latin and common names).
package fr.aquasys.daeau.referentials.taxon.model

import anorm.{Macro, RowParser}

case class Taxon(code: String, latinName: Option[String], name: Option[String])

object Taxon {
  val parser: RowParser[Taxon] = Macro.parser[Taxon]("code", "nomlatin", "nom")
}
