// Stand-in for the maker's private quality library: a quality station of a campaign with its city and codification.
package fr.aquasys.daeau.quality.domain

case class QualitometerALNEBEX(id: Double, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double],
                               projection: Option[Int], cityName: Option[String], designation: Option[String],
                               location: Option[String], cityCode: Option[String], codification: Option[Int])
