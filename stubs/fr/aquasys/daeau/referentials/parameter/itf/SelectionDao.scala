// Stand-in for the maker's private referential library: the parameters of a parameter selection (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.parameter.itf

import java.sql.Connection

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy

case class SelectionParam(parameter: Option[String])

object SelectionParam {
  val parser: RowParser[SelectionParam] = Macro.parser[SelectionParam]("codeparametre")
}

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  def getParametersWC(code: String)(implicit c: Connection): Seq[SelectionParam]
}

class AnormSelectionDao extends SelectionDao {
  def getParametersWC(code: String)(implicit c: Connection): Seq[SelectionParam] =
    SQL"select codeparametre from selections_parametres where codeselection = $code order by codeparametre"
      .as(SelectionParam.parser.*)
}
