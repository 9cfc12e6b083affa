// Stand-in for the maker's private referentials library: the parameters of the analyses (analyses_parametres) and those of a campaign.
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.SqlParser.scalar
import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class Parameter(code: String)

object Parameter {
  val parser: RowParser[Parameter] = Macro.parser[Parameter]("code")
}

// A parameter asked by a campaign (campagnes_parametres) or a parameter list.
case class ParameterALNEBEX(parameterCode: String, name: Option[String])

object ParameterALNEBEX {
  val parser: RowParser[ParameterALNEBEX] = Macro.parser[ParameterALNEBEX]("codeparametre", "nom")
}

case class ParameterLight(code: String, name: String, shortLabel: Option[String])

object ParameterLight {
  val parser: RowParser[ParameterLight] = Macro.parser[ParameterLight]("code", "nom", "libellecourt")
}

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getAllLight: Seq[ParameterLight]

  def getName(code: String): Option[String]

  def getAll: Seq[Parameter]

  def getAllParameterALNEBEX(campaignId: Int): Seq[ParameterALNEBEX]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  override def getAllLight: Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"select code, nom, libellecourt from analyses_parametres order by code".as(ParameterLight.parser.*)
  }

  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_parametres where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }

  override def getAll: Seq[Parameter] = database.withConnection { implicit c =>
    SQL"select code from analyses_parametres order by code".as(Parameter.parser.*)
  }

  override def getAllParameterALNEBEX(campaignId: Int): Seq[ParameterALNEBEX] = database.withConnection { implicit c =>
    SQL"""select cp.codeparametre, p.nom from campagnes_parametres cp left join analyses_parametres p on p.code = cp.codeparametre
          where cp.codecampagne = $campaignId order by cp.codeparametre""".as(ParameterALNEBEX.parser.*)
  }
}
