/*
 * Defines a land parcel record with eleven optional text fields, a JSON format for it, and an
 * Anorm row parser that builds it from a SQL result row. The parser reads named columns and the
 * pattern match binds them by position into the constructor, so column order and field order must
 * stay aligned.
 */
package domain.perimeters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * Each field defaults to Some("") rather than None; the parser replaces every default, turning a
 * SQL NULL column into None.
 */
case class PerimeterParcel(city: Option[String] = Some(""),
                           cityCode: Option[String] = Some(""),
                           perimeter: Option[String] = Some(""),
                           section: Option[String] = Some(""),
                           number: Option[String] = Some(""),
                           subdi: Option[String] = Some(""),
                           locality: Option[String] = Some(""),
                           area: Option[String] = Some(""),
                           ct: Option[String] = Some(""),
                           perimeterType: Option[String] = Some(""),
                           propertyAccount: Option[String] = Some(""))

object PerimeterParcel {
  /**
   * JSON keys follow these case class field names, not the database column names the parser reads.
   */
  implicit val format: Format[PerimeterParcel] = Jsonx.formatCaseClass[PerimeterParcel]

  val parser: RowParser[PerimeterParcel] = {
    get[Option[String]]("commune") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("perimetre") ~
      get[Option[String]]("section") ~
      get[Option[String]]("numero") ~
      get[Option[String]]("subdi") ~
      get[Option[String]]("lieudit") ~
      get[Option[String]]("surface") ~
      get[Option[String]]("ct") ~
      get[Option[String]]("typeperimetre") ~
      get[Option[String]]("comptepropriete") map {
      // Binding is positional: the seventh column, lieudit, becomes locality, and the eighth,
      // surface, becomes area.
      case city ~ cityCode ~ perimeter ~ section ~ number ~ subdi ~  locality ~ area ~ ct ~ perimeterType ~ propertyAccount => PerimeterParcel(city, cityCode, perimeter, section, number, subdi, locality, area, ct, perimeterType, propertyAccount)
    }
  }
}
