// Stand-in for the maker's private referential library: the fractions of the analysed samples (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.fraction.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class FractionLight(code: String, name: Option[String])

object FractionLight {
  val parser: RowParser[FractionLight] = Macro.parser[FractionLight]("code", "nom")
}

@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao {
  def getAllLight: Seq[FractionLight]
}

class AnormFractionDao @Inject()(database: Database) extends FractionDao {

  def getAllLight: Seq[FractionLight] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_fractions order by code".as(FractionLight.parser.*)
  }
}
