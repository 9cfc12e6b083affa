// Stand-in for the maker's private referential library: the analysis parameters (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class ParameterLight(code: String, name: String, shortLabel: Option[String])

object ParameterLight {
  val parser: RowParser[ParameterLight] = Macro.parser[ParameterLight]("code", "nom", "libellecourt")
}

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getAllLight: Seq[ParameterLight]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {

  def getAllLight: Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"select code, nom, libellecourt from analyses_parametres order by code".as(ParameterLight.parser.*)
  }
}
