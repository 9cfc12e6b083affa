// Stand-in for the maker's private contributor library: a contributor as the quality exchanges name it.
package fr.aquasys.daeau.contributor.domain

case class ContributorALNEBEX(siret: Option[String], sandreCode: Option[String])
