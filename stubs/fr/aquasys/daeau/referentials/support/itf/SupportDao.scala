// Stand-in for the maker's private referential library: the supports of the analyses (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.support.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class SupportLight(code: String, name: Option[String])

object SupportLight {
  val parser: RowParser[SupportLight] = Macro.parser[SupportLight]("code", "nom")
}

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getAllLight: Seq[SupportLight]
}

class AnormSupportDao @Inject()(database: Database) extends SupportDao {

  def getAllLight: Seq[SupportLight] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_supports order by code".as(SupportLight.parser.*)
  }
}
