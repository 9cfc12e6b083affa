// Stand-in for the maker's private referentials library: the parameters of the analyses (analyses_parametres).
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.SqlParser.scalar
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

  def getName(code: String): Option[String]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  override def getAllLight: Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"select code, nom, libellecourt from analyses_parametres order by code".as(ParameterLight.parser.*)
  }

  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_parametres where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
