package zenberio

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ZenberioExportParams(jobs: Seq[Int], exportsIds: Seq[Int], url: String)

object ZenberioExportParams {
  /**
   * Macro-derived Format reads and writes the three fields under their own names, so JSON keys
   * must match exactly.
   */
  implicit val format: Format[ZenberioExportParams] = Jsonx.formatCaseClass[ZenberioExportParams]
}
