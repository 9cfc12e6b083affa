// Stand-in for the maker's private referentials library: the units of the analyses (analyses_unites).
package fr.aquasys.daeau.referentials.unit.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getSymbol(code: String): Option[String]
}

class AnormUnitDao @Inject()(database: Database) extends UnitDao {
  override def getSymbol(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select symbole from analyses_unites where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
