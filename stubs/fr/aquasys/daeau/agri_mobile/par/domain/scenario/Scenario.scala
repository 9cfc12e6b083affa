// Stand-in for the maker's private agri library: the rules of the PAR scenarios and what a scenario computes.
package fr.aquasys.daeau.agri_mobile.par.domain.scenario

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

// A rule (row of agri_regles); ruleType is "ecremage" (skimming) or "arbitrage" (arbitration).
case class RuleScenarios(id: Long, ruleType: String, label: String)

object RuleScenarios {
  val parser: RowParser[RuleScenarios] = get[Long]("id") ~ get[String]("typeregle") ~ get[String]("libelle") map {
    case id ~ ruleType ~ label => RuleScenarios(id, ruleType, label)
  }
}

// A rule applied by a scenario (row of agri_scenarios_regles).
case class LinkScenarioRule(idScenario: Option[Long], idRule: Option[Long], active: Option[Boolean])

object LinkScenarioRule {
  val parser: RowParser[LinkScenarioRule] =
    get[Option[Long]]("idscenario") ~ get[Option[Long]]("idregle") ~ get[Option[Boolean]]("actif") map {
      case idScenario ~ idRule ~ active => LinkScenarioRule(idScenario, idRule, active)
    }
}

// One requested usage of a point as a scenario leaves it: asked volumes and the volumes left after the rules.
case class ScenarioRuleData(idExploitation: Long, idInstallation: Long, idUsagePrevi: Long, idSurvey: Long,
                            managementCode: Long, subManagementCode: Option[Long], volumeAsked: Option[Double],
                            volumeAskedLowWater: Option[Double], volumeAskedNotLowWater: Option[Double], idUsage: Option[Long],
                            idCulture: Option[Long], surface: Option[Double], irrigationMode: Option[Long], typePrel: Option[Long],
                            statusCodeExploitation: Option[Int], endDateExploitation: Option[DateTime],
                            volumeImpacted: Option[Double] = None, volumeImpactedLowWater: Option[Double] = None,
                            volumeImpactedNotlowWater: Option[Double] = None)

// The volume that one rule of a scenario takes from one requested usage (row of agri_scenarios_ecarts).
case class ScenarioDiffData(idExploitation: Long, idInstallation: Long, idUsagePrevi: Long, idRule: Long, exempt: Boolean,
                            volumeDiff: Option[Double] = None, volumeDiffLowWater: Option[Double] = None,
                            volumeDiffNotlowWater: Option[Double] = None, typePrel: Option[Long])

object ScenarioDiffData {
  val parser: RowParser[ScenarioDiffData] =
    get[Long]("idexploitation") ~ get[Long]("codeinstallation") ~ get[Long]("idusageprevi") ~ get[Long]("idregle") ~
      get[Boolean]("exempte") ~ get[Option[Double]]("volumeecart") ~ get[Option[Double]]("volumeecartetiage") ~
      get[Option[Double]]("volumeecarthorsetiage") ~ get[Option[Long]]("typeprelevement") map {
      case idExploitation ~ idInstallation ~ idUsagePrevi ~ idRule ~ exempt ~ diff ~ diffLowWater ~ diffNotLowWater ~ typePrel =>
        ScenarioDiffData(idExploitation, idInstallation, idUsagePrevi, idRule, exempt, diff, diffLowWater, diffNotLowWater, typePrel)
    }
}
