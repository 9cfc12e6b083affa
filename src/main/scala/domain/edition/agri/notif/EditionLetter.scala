/*
 * Holds the addressee block of a notification letter as optional text, written to JSON by the
 * companion's format.
 */
package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The addressee block of a notification letter: the exploitation and its operator.
 */
case class EditionLetter(codification: Option[String],
                         name: Option[String],
                         address: Option[String],
                         additionalAddress: Option[String],
                         postalCode: Option[String],
                         city: Option[String],
                         date: Option[String])

object EditionLetter {
  /**
   * Each field name is its JSON key, and every field is optional.
   */
  implicit val format: Format[EditionLetter] = Jsonx.formatCaseClass[EditionLetter]
}
