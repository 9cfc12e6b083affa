// Stand-in for the maker's private quality library: the criteria of an analysis search (AnalysisDao).
package fr.aquasys.daeau.quality.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

// Codes are those of the tables: parameter, unit, fraction, support (codes), producer and laboratory
// (intervenants), network (lien_qualito_reseaux), point (qualitometres_points.identifiant), threshold (seuils_parametres).
case class SearchAnalysisInput(stations: Seq[Int] = Nil, startDate: Option[DateTime] = None,
                               endDate: Option[DateTime] = None, parameter: Option[String] = None,
                               parameters: Option[Seq[String]] = None, groupCode: Option[Int] = None,
                               producer: Option[Int] = None, producers: Option[Seq[Int]] = None,
                               laboratory: Option[Int] = None, laboratories: Option[Seq[Int]] = None,
                               qualification: Option[String] = None, status: Option[String] = None,
                               selectionResults: Option[Seq[String]] = None, support: Option[String] = None,
                               fraction: Option[String] = None, unit: Option[String] = None,
                               units: Option[Seq[String]] = None, method: Option[String] = None,
                               point: Option[String] = None, network: Option[String] = None,
                               quantificationControl: Option[Boolean] = None, campaign: Option[Int] = None,
                               threshold: Option[Int] = None)

object SearchAnalysisInput {
  implicit val format: Format[SearchAnalysisInput] = Jsonx.formatCaseClass[SearchAnalysisInput]
}
