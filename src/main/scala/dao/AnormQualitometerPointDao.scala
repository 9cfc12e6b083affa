/*
 * Reads and inserts the points of quality stations, and lists the quality stations of a campaign.
 * The support filter runs in Scala after the query, so find and get fetch every point of the
 * station.
 */
package dao

import anorm._
import dao.itf.QualitometerPointDao
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import javax.inject.Inject
import model.QualitometerPoint
import play.api.db.Database

/**
 * The points of a station, all of them or those of one support when it is given.
 */
class AnormQualitometerPointDao @Inject()(database: Database) extends QualitometerPointDao {

  /**
   * Gives the point with the lowest codepoint among those that pass the filter, or None.
   */
  override def get(id: Double, support: Option[String]): Option[QualitometerPoint] = find(id, support).flatMap(_.headOption)

  override def find(idQualito: Double, support: Option[String]): Option[List[QualitometerPoint]] = database.withConnection { implicit c =>
    // A None support keeps all points. Some(s) keeps only points whose support contains s. An
    // empty result becomes None rather than Some(Nil), so callers never receive an empty list.
    Some(SQL"select * from qualitometres_points where codequalitometre = $idQualito order by codepoint"
      .as(QualitometerPoint.parser.*).filter(p => support.forall(p.support.contains))).filter(_.nonEmpty)
  }

  override def insert(qualitometerPoints: Seq[QualitometerPoint], idqualito: Double): Unit =
    // Each point goes through the single insert, so each one opens its own connection and commits
    // alone.
    qualitometerPoints.foreach(insert(_, idqualito))

  override def insert(p: QualitometerPoint, idqualito: Double): Option[QualitometerPoint] = database.withConnection { implicit c =>
    SQL"""insert into qualitometres_points (codequalitometre, codepoint, identifiant, nom, codesupport, x, y, xaval, yaval, largeur)
          values ($idqualito, ${p.codepoint}, ${p.identifier}, ${p.name}, ${p.support}, ${p.x}, ${p.y}, ${p.xDownstream},
          ${p.yDownstream}, ${p.flowWidth})""".executeUpdate()
    // The given point is returned as is, whatever the update count, so fields the database fills
    // are not read back.
    Some(p)
  }

  // The quality stations (site type 3) of the campaign.
  override def getAllALNEBEXByCampaign(campaignId: Double): Seq[QualitometerALNEBEX] = database.withConnection { implicit c =>
    // Only campaign sites with typestation 3 are kept. The parser reads the columns by position, 1
    // to 10, so the select order must not change. The left join on communes leaves the city name
    // None when no commune matches. The last field of QualitometerALNEBEX is always None here.
    SQL"""select q.codequalitometre, q.codebss, q.nom, q.x, q.y, q.typeprojection, c.nom, q.designation, q.localisation, q.codecommune
          from campagnes_sites cs inner join qualitometres q on q.codequalitometre = cs.codesite
          left join communes c on c.codecommune = q.codecommune
          where cs.codecampagne = $campaignId and cs.typestation = 3 order by q.codebss""".as((
      SqlParser.get[Double](1) ~ SqlParser.get[Option[String]](2) ~ SqlParser.get[Option[String]](3) ~ SqlParser.get[Option[Double]](4) ~ SqlParser.get[Option[Double]](5) ~
        SqlParser.get[Option[Int]](6) ~ SqlParser.get[Option[String]](7) ~ SqlParser.get[Option[String]](8) ~ SqlParser.get[Option[String]](9) ~ SqlParser.get[Option[String]](10) map {
        case id ~ code ~ name ~ x ~ y ~ projection ~ cityName ~ designation ~ location ~ cityCode =>
          QualitometerALNEBEX(id, code, name, x, y, projection, cityName, designation, location, cityCode, None)
      }).*)
  }
}
