// Stand-in for the maker's private referentials library: the fractions of the analyses (analyses_fractions).
package fr.aquasys.daeau.referentials.fraction.itf

import anorm.SqlParser.scalar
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

  def getName(code: String): Option[String]
}

class AnormFractionDao @Inject()(database: Database) extends FractionDao {
  override def getAllLight: Seq[FractionLight] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_fractions order by code".as(FractionLight.parser.*)
  }

  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_fractions where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
