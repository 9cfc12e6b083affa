// Stand-in for the maker's private quality library: a quality station of a campaign with its city and codification.
package fr.aquasys.daeau.quality.domain

import play.api.libs.json.{Json, Reads}

// codification: the code of the agency whose code names the station in the exported files.
case class QualitometerALNEBEX(id: Double, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double],
                               projection: Option[Int], cityName: Option[String], designation: Option[String],
                               location: Option[String], cityCode: Option[String], codification: Option[Int])

object QualitometerALNEBEX {
  implicit val reads: Reads[QualitometerALNEBEX] = Json.reads[QualitometerALNEBEX]

  def formatWithCodification(qualitometer: QualitometerALNEBEX, codification: Int): QualitometerALNEBEX =
    qualitometer.copy(codification = Some(codification))
}
