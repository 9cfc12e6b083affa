// Stand-in for the maker's private agri library: a survey (row of agri_enquetes).
package fr.aquasys.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

// contributorId is the organization that runs the survey.
case class Survey(idSurvey: Long, year: Option[Int], surveyType: Option[Int], name: Option[String] = None,
                  endDate: Option[DateTime] = None, contributorId: Option[Long] = None)

object Survey {
  val parser: RowParser[Survey] = get[Long]("id") ~ get[Option[Int]]("annee") ~ get[Option[Int]]("typeenquete") ~
    get[Option[String]]("libelle") ~ get[Option[DateTime]]("datefin") ~ get[Option[Long]]("codeintervenant") map {
    case id ~ year ~ surveyType ~ name ~ endDate ~ contributorId => Survey(id, year, surveyType, name, endDate, contributorId)
  }
}
