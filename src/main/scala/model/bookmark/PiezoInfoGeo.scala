/***
  * Bookmark form values
  */

package model.bookmark

import anorm.{SqlParser, ~, RowParser}

/**
  * Piezo information geology- Object mapping from DB
  * @param idPiezo : Piezo id
  * @param ignMap : information geology - Ign map reference
  * @param geoMap : information geology - Geo map reference
  * @param parcel : information geology - Parcel
  * @param section : Information geology - Section
  */

case class PiezoInfoGeo(
                       idPiezo: Double,
                       ignMap: Option[String] = None,
                       geoMap: Option[String] = None,
                       parcel: Option[String] = None,
                       section: Option[String] = None
                       )

/**
  * Piezo information geology - Anorm row parser
  */
object PiezoInfoGeo{

  val parser: RowParser[PiezoInfoGeo] = {
    // Column names must match the query's select. codepiezometre must be non-null, while the other
    // columns map NULL to None.
    SqlParser.get[Double]("codepiezometre") ~
      SqlParser.get[Option[String]]("carteign") ~
      SqlParser.get[Option[String]]("cartegeologique") ~
      SqlParser.get[Option[String]]("parcelle") ~
      SqlParser.get[Option[String]]("section") map{
      // The pattern must list the values in the same order as the ~ chain above.
      case idPiezo ~ ignMap ~ geoMap ~ parcel ~ section =>
        PiezoInfoGeo(idPiezo, ignMap, geoMap, parcel, section)
    }
  }
}
