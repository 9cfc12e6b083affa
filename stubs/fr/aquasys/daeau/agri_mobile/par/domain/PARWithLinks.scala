// Stand-in for the maker's private agri library: a PAR (row of agri_pars) with its surveys and scenarios.
package fr.aquasys.daeau.agri_mobile.par.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class PARSurvey(idSurvey: Long)

case class PARScenario(id: Long, idPAR: Long, managementCode: Long, statusCode: Option[Int])

case class PARWithLinks(linkSurveys: Option[Seq[PARSurvey]], linkScenarios: Option[Seq[PARScenario]])

object PARWithLinks {
  val surveyParser: RowParser[PARSurvey] = get[Long]("idenquete").map(PARSurvey)
  val scenarioParser: RowParser[PARScenario] =
    get[Long]("id") ~ get[Long]("idpar") ~ get[Long]("codegestion") ~ get[Option[Int]]("codestatut") map {
      case id ~ idPAR ~ managementCode ~ statusCode => PARScenario(id, idPAR, managementCode, statusCode)
    }
}
