// Stand-in for the maker's private agri library: the DAO of the rules linked to a scenario (Anorm over conf/schema.sql).
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.LinkScenarioRule

@ImplementedBy(classOf[AnormLinkScenarioRulesDao])
trait LinkScenarioRulesDao {
  def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule]
}

class AnormLinkScenarioRulesDao extends LinkScenarioRulesDao {
  def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule] =
    SQL"select * from agri_scenarios_regles where idscenario = $idScenario".as(LinkScenarioRule.parser.*)
}
