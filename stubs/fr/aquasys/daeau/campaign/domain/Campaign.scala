// Stand-in for the maker's private campaign library: a campaign (campagnes), as read by the exports, and a planning of it.
package fr.aquasys.daeau.campaign.domain

import anorm.{Macro, RowParser}
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.referentials.parameter.itf.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.itf.SupportALNEBEX
import org.joda.time.DateTime

// The application dates as dd/MM/yyyy text.
case class Campaign(name: Option[String], campaignType: Option[Int], beginningApplication: Option[String],
                    endingApplication: Option[String])

object Campaign {
  val parser: RowParser[Campaign] = Macro.parser[Campaign]("nom", "typecampagne", "datedebut", "datefin")
}

// parameterListCode: the parameter list (quality selection) the campaign asks for besides its own parameters.
case class CampaignALNEBEX(id: Int, name: Option[String], startDate: Option[DateTime], endDate: Option[DateTime],
                           requestType: Option[String], parameterListCode: Option[String])

object CampaignALNEBEX {
  val parser: RowParser[CampaignALNEBEX] = Macro.parser[CampaignALNEBEX]("codecampagne", "nom", "datedebut", "datefin",
    "typedemande", "codelisteparametres")
}

case class CampaignPlanALNEBEX(id: Long, campaignId: Long, startDate: Option[DateTime], endDate: Option[DateTime],
                               comment: Option[String], stations: Seq[QualitometerALNEBEX],
                               parameters: Seq[ParameterALNEBEX], supports: Seq[SupportALNEBEX])
