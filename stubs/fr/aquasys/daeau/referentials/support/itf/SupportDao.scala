// Stand-in for the maker's private referentials library: the supports of the analyses (analyses_supports) and those of a campaign.
package fr.aquasys.daeau.referentials.support.itf

import anorm.SqlParser.scalar
import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class SupportALNEBEX(code: String, name: Option[String])

object SupportALNEBEX {
  val parser: RowParser[SupportALNEBEX] = Macro.parser[SupportALNEBEX]("codesupport", "nom")
}

case class SupportLight(code: String, name: Option[String])

object SupportLight {
  val parser: RowParser[SupportLight] = Macro.parser[SupportLight]("code", "nom")
}

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getAllLight: Seq[SupportLight]

  def getName(code: String): Option[String]

  def getAllSupportALNEBEX(campaignId: Int): Seq[SupportALNEBEX]
}

class AnormSupportDao @Inject()(database: Database) extends SupportDao {
  override def getAllLight: Seq[SupportLight] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_supports order by code".as(SupportLight.parser.*)
  }

  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_supports where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }

  override def getAllSupportALNEBEX(campaignId: Int): Seq[SupportALNEBEX] = database.withConnection { implicit c =>
    SQL"""select cs.codesupport, s.nom from campagnes_supports cs left join analyses_supports s on s.code = cs.codesupport
          where cs.codecampagne = $campaignId order by cs.codesupport""".as(SupportALNEBEX.parser.*)
  }
}
