// Stand-in for the maker's private referentials library: the units of the analyses (analyses_unites).
package fr.aquasys.daeau.referentials.unit.itf

import anorm.SqlParser.scalar
import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class UnitLight(code: String, symbol: Option[String], name: Option[String])

object UnitLight {
  val parser: RowParser[UnitLight] = Macro.parser[UnitLight]("code", "symbole", "nom")
}

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getAllLight: Seq[UnitLight]

  def getSymbol(code: String): Option[String]
}

class AnormUnitDao @Inject()(database: Database) extends UnitDao {
  override def getAllLight: Seq[UnitLight] = database.withConnection { implicit c =>
    SQL"select code, symbole, nom from analyses_unites order by code".as(UnitLight.parser.*)
  }

  override def getSymbol(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select symbole from analyses_unites where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
