package lorvonor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Lorvonor filter rest class
 *
 * @param sender Id of the sender contributor (Emetteur)
 * @param receiver Id of the receiver contributor (Destinataire)
 * @param startDate Start of the period of the samples
 * @param endDate End of the period of the samples
 * @param stations Ids of the quality stations
 * @param producer Id of the producer contributor, when the analyses of one producer are exported
 */
case class LorvonorFilter(
  sender: Int = 0,
  receiver: Int = 0,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  stations: Option[Seq[Int]] = None,
  producer: Option[Int] = None
)

object LorvonorFilter {
  implicit val format: Format[LorvonorFilter] = Jsonx.formatCaseClass[LorvonorFilter]
}
