// Stand-in for the maker's private export library: one cell of an exported table.
package fr.aquasys.daeau.export

import play.api.libs.functional.syntax._
import play.api.libs.json._

// color is an RGB triple.
case class ExportedData(value: Option[String], format: Option[String] = None, cellType: Option[String] = None,
                        color: Option[(Int, Int, Int)] = None)

object ExportedData {
  // A value may come as text or as a number; a color as [r, g, b].
  implicit val reads: Reads[ExportedData] = (
    (JsPath \ "value").readNullable[JsValue].map(_.collect {
      case JsString(text) => text
      case json if json != JsNull => json.toString
    }) and
      (JsPath \ "format").readNullable[String] and
      (JsPath \ "cellType").readNullable[String] and
      (JsPath \ "color").readNullable[Seq[Int]].map(_.collect { case Seq(r, g, b) => (r, g, b) })
    )(ExportedData.apply _)
}
