// Stand-in for the maker's private quality library: a parameter list (selection) with its parameters (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.itf.ParameterALNEBEX
import javax.inject.Inject
import play.api.db.Database

case class Selection(parameters: Seq[ParameterALNEBEX])

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  def get(code: String): Option[Selection]
}

class AnormSelectionDao @Inject()(database: Database) extends SelectionDao {
  // None when the list holds no parameter.
  def get(code: String): Option[Selection] = database.withConnection { implicit c =>
    Some(SQL"""select s.codeparametre, p.nom from selections_parametres s left join analyses_parametres p on p.code = s.codeparametre
               where s.codeselection = $code order by s.codeparametre""".as(ParameterALNEBEX.parser.*))
      .filter(_.nonEmpty).map(Selection)
  }
}
