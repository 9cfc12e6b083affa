package alnebex.domain

import fr.aquasys.daeau.campaign.domain.CampaignALNEBEX
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.quality.itf.Selection
import fr.aquasys.daeau.referentials.parameter.itf.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.itf.SupportALNEBEX
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * What the campaign file holds; fileName has no extension.
 */
case class ALNEBEXData(fileName: String, campaign: CampaignALNEBEX, sender: ContributorALNEBEX,
                       receiver: ContributorALNEBEX, stations: Seq[QualitometerALNEBEX],
                       parameters: Seq[ParameterALNEBEX], supports: Seq[SupportALNEBEX])

object ALNEBEXData {

  /**
   * The file is named ALNEBEX_<campaign>_<yyyyMMddHHmmss>. The parameters of the campaign's parameter list
   * (selection) are asked besides the campaign's own, each code once.
   */
  def create(param: ALNEBEXParam, campaign: CampaignALNEBEX, sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
             stations: Seq[QualitometerALNEBEX], parameters: Seq[ParameterALNEBEX], supports: Seq[SupportALNEBEX],
             selection: Option[Selection]): ALNEBEXData = {
    val fileName = "ALNEBEX_" + param.idC + "_" + DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now)
    ALNEBEXData(fileName, campaign, sender, receiver, stations,
      (parameters ++ selection.map(_.parameters).getOrElse(Nil)).distinctBy(_.parameterCode), supports)
  }
}
