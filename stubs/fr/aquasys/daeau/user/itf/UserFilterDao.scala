// Stand-in for the maker's private user library: the saved filters of the users and their execution (Anorm over conf/schema.sql).
package fr.aquasys.daeau.user.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.user.model.UserFilter
import javax.inject.Inject
import play.api.db.Database

import scala.collection.mutable.ListBuffer
import scala.util.Using

@ImplementedBy(classOf[AnormUserFilterDao])
trait UserFilterDao {
  def get(module: String, code: String): UserFilter

  // The rows of the filter's query: its first column as text and its second (the station id) as a number.
  def execute(sql: String, params: Seq[String]): Seq[(String, Double)]
}

class AnormUserFilterDao @Inject()(database: Database) extends UserFilterDao {

  def get(module: String, code: String): UserFilter = database.withConnection { implicit c =>
    SQL"select requete, parametres from utilisateurs_filtres where module = $module and code = $code"
      .as(UserFilter.parser.singleOpt).getOrElse(throw new Exception(s"Filter $code of module $module not found"))
  }

  // The query's ? take the parameters in order.
  def execute(sql: String, params: Seq[String]): Seq[(String, Double)] = database.withConnection { c =>
    Using.resource(c.prepareStatement(sql)) { statement =>
      params.zipWithIndex.foreach { case (param, index) => statement.setString(index + 1, param) }
      Using.resource(statement.executeQuery()) { rows =>
        val result = ListBuffer[(String, Double)]()
        while (rows.next()) result += ((rows.getString(1), rows.getDouble(2)))
        result.toList
      }
    }
  }
}
