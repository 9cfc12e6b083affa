/*
 * Pairs an optional letter with an optional survey notification, with a Play JSON format derived
 * by Jsonx.
 */
package domain.edition.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.notif.{EditionLetter, EditionNotifSurvey}
import play.api.libs.json.Format

case class EditionNotif(
    letter: Option[EditionLetter] = None,
    survey: Option[EditionNotifSurvey] = None
)

object EditionNotif {
  /**
   * Jsonx builds this from the case class fields, so both nested types need their own implicit
   * formats in scope.
   */
  implicit val format: Format[EditionNotif] = Jsonx.formatCaseClass[EditionNotif]
}
