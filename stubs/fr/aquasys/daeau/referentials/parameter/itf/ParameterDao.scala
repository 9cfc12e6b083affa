// Stand-in for the maker's private referentials library: the parameters of the analyses (analyses_parametres).
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getName(code: String): Option[String]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  override def getName(code: String): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from analyses_parametres where code = $code".as(scalar[Option[String]].singleOpt).flatten
  }
}
