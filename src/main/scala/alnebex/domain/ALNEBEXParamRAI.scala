package alnebex.domain

import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class SelectedParameter(parameterCode: String)

object SelectedParameter {
  implicit val reads: Reads[SelectedParameter] = Json.reads[SelectedParameter]
}

/**
 * An EDILABO RAI export: the analyses of the stations' samples in the period, from the transmitter to the receiver
 * (contributor ids). campaign restricts and codifies (schemeAgencyID) the stations, select is a parameter list,
 * group a parameter group, producer the producer of the samples' operations and labo the lab of the analyses.
 */
case class ALNEBEXParamRAI(listStation: Seq[QualitometerALNEBEX], exportPath: Option[String], transmitter: Double,
                           receiver: Double, campaign: Option[Int], schemeAgencyID: Option[Int],
                           startDate: Option[DateTime], endDate: Option[DateTime],
                           selectedParameters: Option[Seq[SelectedParameter]], select: Option[Int],
                           producer: Option[Int], group: Option[Double], labo: Option[Double], requestName: String)

object ALNEBEXParamRAI {
  implicit val reads: Reads[ALNEBEXParamRAI] = Json.reads[ALNEBEXParamRAI]
}
