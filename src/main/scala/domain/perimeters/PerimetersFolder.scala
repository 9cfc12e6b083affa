/*
 * Reads rows with a folder name and a city name into a value that Play JSON can also read and
 * write.
 */
package domain.perimeters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import play.api.libs.json._

/**
 * The Some("") defaults apply only when building by hand; the parser always passes both fields, so
 * a null column gives None.
 */
case class PerimetersFolder(folderName: Option[String] = Some(""),
                            cityName: Option[String] = Some("") )

object PerimetersFolder {

  implicit val format: Format[PerimetersFolder] = Jsonx.formatCaseClass[PerimetersFolder] // Json formatter: write and read

  // Parser : get[Type]("columnName")
  val parser: RowParser[PerimetersFolder] = {
    get[Option[String]]("nomDossier") ~
      get[Option[String]]("DenominationCommune")
  }.map {
    // The ~ pattern takes the columns in the order they are chained above.
    case folderName ~ cityName =>
      PerimetersFolder(folderName, cityName)
  }

}
