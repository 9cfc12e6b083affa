package alnebex.domain

import play.api.libs.json.{Json, Reads}

/**
 * The code of the agency (codification) under which a station of the campaign is named.
 */
case class StationCodification(stationId: Double, codification: Int)

object StationCodification {
  implicit val reads: Reads[StationCodification] = Json.reads[StationCodification]
}

/**
 * One campaign to export (idC) from the sender to the receiver (contributor ids).
 */
case class ALNEBEXParam(idC: Int, sender: Int, receiver: Int, codifications: Option[Seq[StationCodification]])

object ALNEBEXParam {
  implicit val reads: Reads[ALNEBEXParam] = Json.reads[ALNEBEXParam]
}
