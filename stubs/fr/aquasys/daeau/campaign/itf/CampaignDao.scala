// Stand-in for the maker's private campaign library: the campaigns and their plannings (Anorm over conf/schema.sql).
package fr.aquasys.daeau.campaign.itf

import anorm.{SqlParser, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import dao.itf.QualitometerPointDao
import fr.aquasys.daeau.campaign.domain.{Campaign, CampaignALNEBEX, CampaignPlanALNEBEX}
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  def get(id: Long, user: String): Option[Campaign]

  def getCampaignALNEBEX(id: Int): Option[CampaignALNEBEX]
}

class AnormCampaignDao @Inject()(database: Database) extends CampaignDao {
  def get(id: Long, user: String): Option[Campaign] = database.withConnection { implicit c =>
    SQL"""select nom, typecampagne, to_char(datedebut, 'DD/MM/YYYY') datedebut, to_char(datefin, 'DD/MM/YYYY') datefin
          from campagnes where codecampagne = $id""".as(Campaign.parser.singleOpt)
  }

  def getCampaignALNEBEX(id: Int): Option[CampaignALNEBEX] = database.withConnection { implicit c =>
    SQL"select * from campagnes where codecampagne = $id".as(CampaignALNEBEX.parser.singleOpt)
  }
}

@ImplementedBy(classOf[AnormCampaignPlanningDao])
trait CampaignPlanningDao {
  def getPlanALNEBEX(campaignId: Int): Seq[CampaignPlanALNEBEX]
}

// A stored planning gives its dates; its stations, parameters and supports are those of the campaign.
class AnormCampaignPlanningDao @Inject()(database: Database, qualitometerPointDao: QualitometerPointDao,
                                         parameterDao: ParameterDao, supportDao: SupportDao) extends CampaignPlanningDao {
  def getPlanALNEBEX(campaignId: Int): Seq[CampaignPlanALNEBEX] = {
    val plannings = database.withConnection { implicit c =>
      SQL"""select id, datedebut, datefin, commentaire from campagnes_planifications where codecampagne = $campaignId
            order by datedebut, id""".as((SqlParser.long("id") ~ SqlParser.get[Option[DateTime]]("datedebut") ~
        SqlParser.get[Option[DateTime]]("datefin") ~ SqlParser.get[Option[String]]("commentaire")).*)
    }
    if (plannings.isEmpty) Nil
    else {
      val (stations, parameters, supports) = (qualitometerPointDao.getAllALNEBEXByCampaign(campaignId),
        parameterDao.getAllParameterALNEBEX(campaignId), supportDao.getAllSupportALNEBEX(campaignId))
      plannings.map { case id ~ start ~ end ~ comment =>
        CampaignPlanALNEBEX(id, campaignId, start, end, comment, stations, parameters, supports)
      }
    }
  }
}
