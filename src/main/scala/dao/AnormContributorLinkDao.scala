/*
 * Lists the contributors of one station by joining stations_intervenants to intervenants. A single
 * private query serves both piezometers and quality stations. It differs only by the typestation
 * string and the row parser each public method passes.
 */
package dao

import anorm.{RowParser, SqlStringInterpolation}
import dao.itf.ContributorLinkDao
import javax.inject.Inject
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}
import play.api.db.Database

/**
 * The contributors of a station (stations_intervenants) with their details, by role then start date.
 */
class AnormContributorLinkDao @Inject()(database: Database) extends ContributorLinkDao {

  /**
   * Links with no start date sort first within each contributor type. The parser must read the
   * fifteen columns selected here. An inner join drops links whose contributor no longer exists.
   */
  private def links[T](stationType: String, id: Int, parser: RowParser[T]): Seq[T] = database.withConnection { implicit c =>
    SQL"""select l.codestation, l.codeintervenant, l.typeintervenant, l.datedebut, l.datefin, i.nom, i.siret, i.rue,
            i.codepostal, i.codecommune, i.telephone, i.telephone2, i.portable, i.fax, i.email
          from stations_intervenants l join intervenants i on i.codeintervenant = l.codeintervenant
          where l.typestation = $stationType and l.codestation = $id
          order by l.typeintervenant, l.datedebut nulls first""".as(parser.*)
  }

  /**
   * Same query as for quality stations, filtered on typestation 'piezometry'.
   */
  override def getByStationPiezo(idPiezometer: Int): Seq[PiezometerContributorLink] =
    links("piezometry", idPiezometer, PiezometerContributorLink.parser)

  /**
   * Same query as for piezometers, filtered on typestation 'quality'.
   */
  override def getByStationQualito(idQualitometer: Int): Seq[QualitometerContributorLinkOutput] =
    links("quality", idQualitometer, QualitometerContributorLinkOutput.parser)
}
