/*
 * Reads the samples (prelevements) of a quality station. It can list them within optional date
 * bounds or find the point a given sample was taken at. Both methods go through the operation that
 * links a sample to a point.
 */
package dao

import anorm._
import anorm.JodaParameterMetaData._
import dao.itf.SampleDao
import javax.inject.Inject
import model.{QualitometerPoint, SampleEdilabo}
import org.joda.time.DateTime
import play.api.db.Database

class AnormSampleDao @Inject()(database: Database) extends SampleDao {

  // The samples of the station taken within the bounds that are given, in date order.
  override def getByDate(id: Double, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[SampleEdilabo] =
    database.withConnection { implicit c =>
      // Each bound is optional: cast(... as timestamp) is null lets a None bound through
      // untouched. Both bounds are inclusive. For example, startDate alone keeps samples on or
      // after it. A null codeoperation is read as 0. The left join keeps samples with no
      // operation, leaving the producer and sampler codes null.
      SQL"""select p.numprelevement, p.codequalitometre, p.datedebut, p.heuredebut, p.commentaire, o.codeproducteur,
              p.referenceproducteurprincipal, p.codesupportprincipal, coalesce(p.codeoperation, 0) codeoperation,
              p.niveaupiezo, p.representativite, o.codepreleveur, p.profdebut, p.proffin, p.codemethodefractionprincipal,
              p.zoneverticale, p.accreditation, p.codelaboprincipal, p.codeproducteurprincipal
            from prelevements p left join qualitometres_points_operations o
              on o.codequalitometre = p.codequalitometre and o.codeoperation = p.codeoperation
            where p.codequalitometre = $id and (cast($startDate as timestamp) is null or p.datedebut >= $startDate)
              and (cast($endDate as timestamp) is null or p.datedebut <= $endDate)
            order by p.datedebut, p.numprelevement""".as(SampleEdilabo.parser.*)
    }

  // The point of the operation of the station's sample.
  override def getcodePoint(id: Int, prel: Int): Option[QualitometerPoint] = database.withConnection { implicit c =>
    // Both joins are inner, so a sample with no operation, or an operation whose point is missing,
    // gives None.
    SQL"""select qp.* from prelevements p
            join qualitometres_points_operations o on o.codequalitometre = p.codequalitometre and o.codeoperation = p.codeoperation
            join qualitometres_points qp on qp.codequalitometre = o.codequalitometre and qp.codepoint = o.codepoint
          where p.codequalitometre = $id and p.numprelevement = $prel""".as(QualitometerPoint.parser.singleOpt)
  }
}
