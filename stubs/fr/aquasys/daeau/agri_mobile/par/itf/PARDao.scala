// Stand-in for the maker's private agri library: the DAO of the PARs and of what their scenarios compute (Anorm over conf/schema.sql).
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm.SqlParser.{get, scalar}
import anorm.{SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.PARWithLinks
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.{LinkScenarioRule, RuleScenarios, ScenarioDiffData, ScenarioRuleData}
import fr.aquasys.daeau.referentials.cultures.model.CultureVentilation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPARDao])
trait PARDao {
  def getPAR(id: Long): Option[PARWithLinks]

  def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Long, linkRules: Seq[LinkScenarioRule],
                       rulesSkimming: Option[Seq[RuleScenarios]], rulesArbitration: Option[Seq[RuleScenarios]],
                       par: Option[PARWithLinks], culturesVentilations: Option[Seq[CultureVentilation]])
                      (implicit c: Connection): (Seq[ScenarioRuleData], Seq[ScenarioDiffData])
}

class AnormPARDao @Inject()(database: Database) extends PARDao {

  def getPAR(id: Long): Option[PARWithLinks] = database.withConnection { implicit c =>
    SQL"select id from agri_pars where id = $id".as(scalar[Long].singleOpt).map(_ => PARWithLinks(
      Some(SQL"select * from agri_pars_enquetes where idpar = $id order by idenquete".as(PARWithLinks.surveyParser.*)),
      Some(SQL"select * from agri_pars_scenarios where idpar = $id order by id".as(PARWithLinks.scenarioParser.*))))
  }

  // The requests (not of the current year) of the PAR's surveys on the points of the scenario's management unit,
  // each with what is left once the volumes taken by the scenario's active rules are subtracted; exempt diffs take nothing.
  def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Long, linkRules: Seq[LinkScenarioRule],
                       rulesSkimming: Option[Seq[RuleScenarios]], rulesArbitration: Option[Seq[RuleScenarios]],
                       par: Option[PARWithLinks], culturesVentilations: Option[Seq[CultureVentilation]])
                      (implicit c: Connection): (Seq[ScenarioRuleData], Seq[ScenarioDiffData]) = {
    val diffs = SQL"""select e.*, p.typeprelevement from agri_scenarios_ecarts e
                      left join agri_prel p on (p.codeinstallation = e.codeinstallation)
                      where e.idscenario = $idScenario""".as(ScenarioDiffData.parser.*)
    val activeRules = linkRules.filter(_.active.contains(true)).flatMap(_.idRule)
    val usages = SQL"""select u.*, p.typeprelevement from agri_prel_usages_previ u
                       inner join agri_pars_enquetes pe on (pe.idenquete = u.enqueteid and pe.idpar = $idPAR)
                       inner join aep_installations ai on (ai.codeinstallation = u.codeinstallation and ai.codeuge = $managementCode)
                       left join agri_prel p on (p.codeinstallation = u.codeinstallation)
                       where u.anneeencours is not true order by u.idusageprevi""".as((
      get[Long]("idexploitation") ~ get[Long]("codeinstallation") ~ get[Long]("idusageprevi") ~ get[Long]("enqueteid") ~
        get[Option[Double]]("volumedemandeannuel") ~ get[Option[Double]]("volumeetiage") ~ get[Option[Long]]("idusage") ~
        get[Option[Double]]("surface") ~ get[Option[Long]]("modeirrigation") ~ get[Option[Long]]("typeprelevement") map {
        case idExploitation ~ idInstallation ~ idUsagePrevi ~ idSurvey ~ asked ~ askedLowWater ~ idUsage ~ surface ~ mode ~ typePrel =>
          val askedNotLowWater = asked.map(_ - askedLowWater.getOrElse(0d))
          val taken = diffs.filter(d => d.idUsagePrevi == idUsagePrevi && d.idExploitation == idExploitation &&
            d.idInstallation == idInstallation && !d.exempt && activeRules.contains(d.idRule))
          def left(volume: Option[Double], diff: ScenarioDiffData => Option[Double]) = volume.map(_ - taken.flatMap(diff).sum)
          ScenarioRuleData(idExploitation, idInstallation, idUsagePrevi, idSurvey, managementCode, None, asked, askedLowWater,
            askedNotLowWater, idUsage, None, surface, mode, typePrel, None, None, left(asked, _.volumeDiff),
            left(askedLowWater, _.volumeDiffLowWater), left(askedNotLowWater, _.volumeDiffNotlowWater))
      }).*)
    (usages, diffs)
  }
}
