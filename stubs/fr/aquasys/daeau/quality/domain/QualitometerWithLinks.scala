// Stand-in for the maker's private quality library: a quality station with its networks.
package fr.aquasys.daeau.quality.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class StationNetworkLink(idNetwork: Option[Double])

case class QualitometerWithLinks(id: Option[Double], code: Option[String], name: Option[String], townCode: Option[String],
                                 river: Option[String], x: Option[Double], y: Option[Double], altitude: Option[Double],
                                 frType: Option[Int], link_networks: Option[Seq[StationNetworkLink]])

object QualitometerWithLinks {
  // The station row, without its links.
  val parser: RowParser[QualitometerWithLinks] =
    get[Option[Double]]("codequalitometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[String]]("coursdeau") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Double]]("altitude") ~ get[Option[Int]]("typefr") map {
      case id ~ code ~ name ~ townCode ~ river ~ x ~ y ~ altitude ~ frType =>
        QualitometerWithLinks(id, code, name, townCode, river, x, y, altitude, frType, None)
    }
}
