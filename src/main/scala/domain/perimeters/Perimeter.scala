/*
 * Holds an optional perimeter name and total surface, read from SQL rows by an Anorm parser and
 * converted to and from JSON through a derived play-json format.
 */
package domain.perimeters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import play.api.libs.json._

/**
 * Defaults are Some("") rather than None, so they apply only to hand-built values; the parser
 * always passes both fields.
 */
case class Perimeter(perimeterName : Option[String] = Some(""), totalSurface:Option[String] = Some(""))

object Perimeter {
  implicit val format: Format[Perimeter] = Jsonx.formatCaseClass[Perimeter]

  /**
   * Column nomperimetre fills perimeterName; a SQL NULL in either column becomes None.
   */
  val parser = get[Option[String]]("nomperimetre") ~
    get[Option[String]]("totalsurface") map {
    case perimeterName ~ totalSurface => Perimeter(perimeterName, totalSurface)
  }
}
