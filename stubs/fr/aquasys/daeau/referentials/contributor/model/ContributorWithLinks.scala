// Stand-in for the maker's private referential library: a contributor (intervenant) with its address and links.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.{Macro, RowParser}

case class ContributorWithLinks(id: Long, name: Option[String], road: Option[String], addressComplement: Option[String],
                                cityCode: Option[String], postalCode: Option[String], phoneTel: Option[String],
                                mobile: Option[String], fax: Option[String], email: Option[String], siret: Option[String],
                                comments: Option[String], sandre: Option[String], legalRepresentative: Option[Long],
                                structureType: Option[Int])

object ContributorWithLinks {
  val parser: RowParser[ContributorWithLinks] = Macro.parser[ContributorWithLinks]("codeintervenant", "nom", "rue",
    "complementadresse", "codecommune", "codepostal", "telephone", "portable", "fax", "email", "siret", "commentaire",
    "codesandre", "representantlegal", "typestructure")
}

// The name and department of a contributor, read from a row of intervenants.
case class Contributor(name: Option[String], department: Option[String])

object Contributor {
  val parser: RowParser[Contributor] = Macro.parser[Contributor]("nom", "departement")
}
