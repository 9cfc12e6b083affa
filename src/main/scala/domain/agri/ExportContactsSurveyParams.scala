/*
 * Carries the exploitation ids and file type for a contacts export, with a derived JSON format.
 */
package domain.agri

import play.api.libs.json._
import ai.x.play.json.Jsonx._
import ai.x.play.json.Encoders.encoder

case class ExportContactsSurveyParams(idsExploitations: Seq[Int], typeFile: String)

object ExportContactsSurveyParams {

  /**
   * JSON keys follow the case class field names.
   */
  implicit val format: OFormat[ExportContactsSurveyParams] = formatCaseClass[ExportContactsSurveyParams]

}
