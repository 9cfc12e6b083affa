package braralio

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Braralio filter rest class
 *
 * @param sender Id of the sender
 * @param senderContact Id of the sender contact
 * @param startDate Start date
 * @param endDate End date
 * @param stations list of stations
 * @param mode mode of export
 */
case class BraralioFilter(
  sender: Int = 0,
  senderContact: Int = 0,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  stations: Option[Seq[Int]] = None,
  mode: Option[String] = None,
  selectStationsMode : Option[String] = Some("FILTERS"),
  stationsFilter: Option[Int] = None,
  bruteMeasures: Option[Boolean] = None,
  validMeasures: Option[Boolean] = None,
  height: Option[Boolean] = None,
  flow: Option[Boolean] = None
)

object BraralioFilter {
  /**
   * The DateTime fields are read and written through the imported datetimeFormat and
   * datetimeFormatOpt implicits, so the date layout comes from DateTimeFormatUtil; this format
   * compiles only while they are in scope.
   */
  implicit val format: Format[BraralioFilter] = Jsonx.formatCaseClass[BraralioFilter]
}
