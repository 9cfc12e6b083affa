package zennera.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Zennera filter rest class
 *
 * @param siret SIRET of the sender
 * @param mode mode of export: ALL, CUSTOM (startDate to endDate), DIFF (the journal's changes), UPDATE_DATE (the data
 *             updated since updateDateModeDate, then as DIFF)
 * @param bruteMode the measures are exported whatever their status and qualification
 * @param producer producer of the quality samples
 * @param campaignIds campaigns of the quality samples
 * @param selectStationsMode STATIONS (the list stations) or else the stations of network, city and stationsFilter
 */
case class ZenneraFilter(
  siret: String,
  mode: Option[String] = None,
  updateDateModeDate: Option[DateTime] = None,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  bruteMode: Option[Boolean] = None,
  producer: Option[Int] = None,
  campaignIds: Option[Seq[Int]] = None,
  selectStationsMode: Option[String] = None,
  stations: Option[Seq[Int]] = None,
  network: Option[Int] = None,
  city: Option[String] = None,
  stationsFilter: Option[Int] = None
)

object ZenneraFilter {
  /**
   * The DateTime fields are read and written through the imported datetimeFormat and
   * datetimeFormatOpt implicits, so the date layout comes from DateTimeFormatUtil.
   */
  implicit val format: Format[ZenneraFilter] = Jsonx.formatCaseClass[ZenneraFilter]
}
