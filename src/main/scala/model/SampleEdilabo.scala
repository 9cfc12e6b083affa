/*
 * Reads one EDILABO sample row with a hand-written RowParser, which looks each column up by name
 * instead of relying on parameter order. The last two fields, the lab and producer contributors,
 * are never read from the row. The parser always sets them to None, so they stay empty until a
 * caller replaces them.
 */
package model

import anorm.{RowParser, Success}
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import org.joda.time.DateTime

/**
 * A sample of a quality station as the EDILABO files carry it; producer and operator come from its operation.
 * labContributor and producerContributor are the main lab and producer, when they have been looked up.
 */
case class SampleEdilabo(id: Double, qualitometer: Double, startDate: Option[DateTime], startHour: Option[DateTime],
                         comment: Option[String], producer: Option[Int], producerRef: Option[String],
                         support: Option[String], operation: Double, piezometerLevel: Option[Double],
                         representativeness: Option[Int], operator: Option[Int], startDepth: Option[Double],
                         endDepth: Option[Double], codemethodefractionprincipal: Option[String],
                         zoneverticale: Option[Int], accreditation: Option[String], codeLaboPrincipal: Option[Double],
                         codeProducteurPrincipal: Option[Double], labContributor: Option[ContributorALNEBEX],
                         producerContributor: Option[ContributorALNEBEX])

object SampleEdilabo {
  /**
   * row[T](name) throws when a column is missing or cannot be converted. So although the result is
   * wrapped in Success, a bad row surfaces as an exception rather than as an Anorm Error.
   * numprelevement, codequalitometre and codeoperation are non-optional, so a NULL in any of them
   * fails the row.
   */
  val parser: RowParser[SampleEdilabo] = RowParser(row => Success(SampleEdilabo(row[Double]("numprelevement"),
    row[Double]("codequalitometre"), row[Option[DateTime]]("datedebut"), row[Option[DateTime]]("heuredebut"),
    row[Option[String]]("commentaire"), row[Option[Int]]("codeproducteur"),
    row[Option[String]]("referenceproducteurprincipal"), row[Option[String]]("codesupportprincipal"),
    row[Double]("codeoperation"), row[Option[Double]]("niveaupiezo"), row[Option[Int]]("representativite"),
    row[Option[Int]]("codepreleveur"), row[Option[Double]]("profdebut"), row[Option[Double]]("proffin"),
    row[Option[String]]("codemethodefractionprincipal"), row[Option[Int]]("zoneverticale"),
    row[Option[String]]("accreditation"), row[Option[Double]]("codelaboprincipal"),
    row[Option[Double]]("codeproducteurprincipal"), None, None)))
}
