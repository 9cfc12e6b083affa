// Stand-in for the maker's private referentials library: the supports of the analyses (analyses_supports).
package fr.aquasys.daeau.referentials.support.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getName(code: String): Option[String]
}

class AnormSupportDao @Inject()(database: Database) extends SupportDao {
  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_supports where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
