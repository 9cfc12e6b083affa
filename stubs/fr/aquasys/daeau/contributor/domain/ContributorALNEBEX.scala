// Stand-in for the maker's private contributor library: a contributor (intervenant) as the ALNEBEX and EDILABO files name it.
package fr.aquasys.daeau.contributor.domain

import anorm.{Macro, RowParser}

case class ContributorALNEBEX(siret: Option[String], sandreCode: Option[String])

object ContributorALNEBEX {
  val parser: RowParser[ContributorALNEBEX] = Macro.parser[ContributorALNEBEX]("siret", "codesandre")
}
