// Stand-in for the maker's private referential library: the codes of a contributor (intervenant).
package fr.aquasys.daeau.referentials.contributor.model

import anorm.{Macro, RowParser}

case class ContributorCode(id: Int, name: Option[String], sandre: Option[String], siret: Option[String])

object ContributorCode {
  val parser: RowParser[ContributorCode] = Macro.parser[ContributorCode]("codeintervenant", "nom", "codesandre", "siret")
}
