// Stand-in for the maker's private referential library: a contributor (intervenant) and its codes.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.{Macro, RowParser}

case class ContributorLight(id: Option[Int], sandreCode: Option[String], siret: Option[String], name: Option[String] = None)

object ContributorLight {
  val parser: RowParser[ContributorLight] = Macro.parser[ContributorLight]("codeintervenant", "codesandre", "siret", "nom")
}
