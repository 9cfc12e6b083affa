/*
 * Carries a research export request's id, format string and optional sliding period and
 * repository, with a JSON format for it.
 */
package norraTor.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ExportResearchParam(researchId: Long,
                               slidingPeriod: Option[String],
                               repository: Option[String],
                               format: String
                        )

object ExportResearchParam {
  /**
   * Jsonx derives both reading and writing from the four case class fields, keyed by their names.
   */
  implicit val format: Format[ExportResearchParam] = Jsonx.formatCaseClass[ExportResearchParam]
}
