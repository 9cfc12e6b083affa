// Stand-in for the maker's private data library: the settings of the application (Anorm over conf/schema.sql).
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getString(name: String, module: String): Option[String]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {

  def getString(name: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"select valeur from parametres where identifiant = $name and module = $module".as(scalar[String].singleOpt)
  }
}
