// Stand-in for the maker's private referentials library: the fractions of the analyses (analyses_fractions).
package fr.aquasys.daeau.referentials.fraction.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao {
  def getName(code: String): Option[String]
}

class AnormFractionDao @Inject()(database: Database) extends FractionDao {
  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_fractions where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
