package alnebex.domain

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * The planning of a campaign, from the sender to the receiver (contributor ids), written as
 * <requestName>_<campaignId>_<yyMMddHHmm>.xml under EXPORT_ALNEBEX_DIRECTORY/<exportPath>.
 */
case class ALNEBEXParamPlanning(campaignId: Int, sender: Int, receiver: Int, startDate: Option[DateTime],
                                endDate: Option[DateTime], exportPath: Option[String], requestName: String)

object ALNEBEXParamPlanning {
  implicit val reads: Reads[ALNEBEXParamPlanning] = Json.reads[ALNEBEXParamPlanning]
}
