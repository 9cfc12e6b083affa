/*
 * Holds the parameters for a service request and provides their Play JSON format, derived from the
 * case class.
 */
package domain.agri

import org.joda.time.DateTime
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

/**
 * The derived format uses these field names as JSON keys, so renaming a field changes the JSON it
 * reads and writes.
 */
case class ServicesParameter(
  ids: Seq[Int],
  calculationDate: DateTime,
  quoteDate: DateTime,
  codification: Int,
  exportType: String,
  orderTitle: String
)

object ServicesParameter {
  /**
   * Derivation relies on the imported datetimeFormat for both DateTime fields.
   */
  implicit val format: Format[ServicesParameter] = Jsonx.formatCaseClass[ServicesParameter]
}
