/*
 * Decodes a JSON object with an integer id and a string name.
 */
package controllers.exportTmp.stationMeasures

import play.api.libs.json.{Json, Reads}

case class DataTypeInput(
  id: Int,
  name: String
)

object DataTypeInput {
  implicit val reads: Reads[DataTypeInput] = Json.reads[DataTypeInput]
}
