/*
 * Holds an optional requested-usage summary (usage count, sampling-point count, estimated volume
 * kept as text) and gives it a Play JSON format derived from the case class.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class EditionUseRequestedSummary(
                                       usageCount: Option[Int] = None,
                                       samplingPointCount: Option[Int] = None,
                                       requestedEstimatedVolume: Option[String] = None
                                     )

object EditionUseRequestedSummary {
  /**
   * Jsonx derives reads and writes from the case class fields, so a renamed field changes the JSON
   * key.
   */
  implicit val format: Format[EditionUseRequestedSummary] = Jsonx.formatCaseClass[EditionUseRequestedSummary]
}
