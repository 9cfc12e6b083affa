// Stand-in for the maker's private agri library: the DAO of the scenario rules (Anorm over conf/schema.sql).
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.RuleScenarios

@ImplementedBy(classOf[AnormRulesScenariosDao])
trait RulesScenariosDao {
  def getAllWC(implicit c: Connection): Seq[RuleScenarios]
}

class AnormRulesScenariosDao extends RulesScenariosDao {
  def getAllWC(implicit c: Connection): Seq[RuleScenarios] = SQL"select * from agri_regles order by id".as(RuleScenarios.parser.*)
}
