// Stand-in for the maker's private referential library: the units of the analyses (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.unit.itf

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
}

class AnormUnitDao @Inject()(database: Database) extends UnitDao {

  def getAllLight: Seq[UnitLight] = database.withConnection { implicit c =>
    SQL"select code, symbole, nom from analyses_unites order by code".as(UnitLight.parser.*)
  }
}
