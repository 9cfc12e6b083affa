// Stand-in for the maker's private agri library: the DAO of the surveys (Anorm over conf/schema.sql).
package fr.aquasys.daeau.agri_mobile.survey.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {
  def getSurvey(id: Long, login: String): Option[Survey]
}

class AnormSurveyDao @Inject()(database: Database) extends SurveyDao {
  def getSurvey(id: Long, login: String): Option[Survey] = database.withConnection { implicit c =>
    SQL"select * from agri_enquetes where id = $id".as(Survey.parser.singleOpt)
  }
}
