// Stand-in for the maker's private station library: a station named in an export's parameters.
package fr.aquasys.daeau.station.model

import play.api.libs.json.{Json, Reads}

case class StationLight(id: Int, stationType: String, code: Option[String], name: Option[String])

object StationLight {
  implicit val reads: Reads[StationLight] = Json.reads[StationLight]
}
