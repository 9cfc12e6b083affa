// Stand-in for the maker's private referential library: a Sandre code of a field (its code, label and reference).
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.{Macro, RowParser}
import play.api.libs.json.{Format, Json}

case class SandreCode(code: Int, name: String, reference: Option[String] = None)

object SandreCode {
  implicit val format: Format[SandreCode] = Json.format[SandreCode]
  val parser: RowParser[SandreCode] = Macro.parser[SandreCode]("code", "libelle", "reference")
}
