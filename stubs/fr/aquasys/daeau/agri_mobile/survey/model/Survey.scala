// Stand-in for the maker's private agri library: a survey (row of agri_enquetes).
package fr.aquasys.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class Survey(idSurvey: Long, year: Option[Int], surveyType: Option[Int])

object Survey {
  val parser: RowParser[Survey] = get[Long]("id") ~ get[Option[Int]]("annee") ~ get[Option[Int]]("typeenquete") map {
    case id ~ year ~ surveyType => Survey(id, year, surveyType)
  }
}
