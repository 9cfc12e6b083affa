// Stand-in for the maker's private quality library: the saved quality researches (qualite_recherches).
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.Json

@ImplementedBy(classOf[AnormSavedResearchDao])
trait SavedResearchDao {
  def getName(id: Long): Option[String]
  def getQualityFilter(id: Long): Option[QualityFilter]
}

class AnormSavedResearchDao @Inject()(database: Database) extends SavedResearchDao {

  override def getName(id: Long): Option[String] = database.withConnection { implicit c =>
    SQL"select nom from qualite_recherches where id = $id".as(scalar[Option[String]].singleOpt).flatten
  }

  // A research whose filter is empty reads as the filter that selects everything.
  override def getQualityFilter(id: Long): Option[QualityFilter] = database.withConnection { implicit c =>
    SQL"select filtre from qualite_recherches where id = $id".as(scalar[Option[String]].singleOpt)
      .map(_.filter(_.trim.nonEmpty).map(Json.parse(_).as[QualityFilter]).getOrElse(QualityFilter()))
  }
}
