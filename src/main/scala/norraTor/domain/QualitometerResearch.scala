/*
 * Maps one SQL result row into a QualitometerResearch. The id column is read as a required Double,
 * and every other column as an Option, so NULL values become None instead of failing the parse.
 */
package norraTor.domain

import anorm.{RowParser, SqlParser, ~}

case class QualitometerResearch(id: Double,code: Option[String], name: Option[String], townCode:Option[String],townName: Option[String], x: Option[Double], y: Option[Double], z: Option[Double], projection: Option[Double])

object QualitometerResearch {
  implicit val parser: RowParser[QualitometerResearch] = {
    (SqlParser.get[Double]("id") ~
      SqlParser.get[Option[String]]("codebss") ~
      SqlParser.get[Option[String]]("nom") ~
      SqlParser.get[Option[String]]("codecommune") ~
      SqlParser.get[Option[String]]("nomcommune") ~
      SqlParser.get[Option[Double]]("x") ~
      SqlParser.get[Option[Double]]("y") ~
      SqlParser.get[Option[Double]]("z") ~
      SqlParser.get[Option[Double]]("projection") map {
      // Anorm's ~ pattern splits the chained results in the order the getters appear, so
      // reordering the getters above means reordering this pattern as well.
      case id ~ code ~ name ~ townCode ~ townName ~ x ~ y ~ z ~ projection  => QualitometerResearch(id,code,name,townCode, townName, x, y,z,projection)
    })
  }
}
