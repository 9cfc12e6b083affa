// Stand-in for the maker's private agri library: a PAR (row of agri_pars) with its surveys and scenarios.
package fr.aquasys.daeau.agri_mobile.par.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class PARSurvey(idPAR: Long, idSurvey: Long)

case class PARScenario(id: Long, idPAR: Long, managementCode: Long, statusCode: Option[Int])

case class PARWithLinks(id: Long, name: Option[String], linkSurveys: Option[Seq[PARSurvey]] = None,
                        linkScenarios: Option[Seq[PARScenario]] = None)

object PARWithLinks {
  val parser: RowParser[PARWithLinks] = get[Long]("id") ~ get[Option[String]]("nom") map {
    case id ~ name => PARWithLinks(id, name)
  }
  val surveyParser: RowParser[PARSurvey] = get[Long]("idpar") ~ get[Long]("idenquete") map {
    case idPAR ~ idSurvey => PARSurvey(idPAR, idSurvey)
  }
  val scenarioParser: RowParser[PARScenario] =
    get[Long]("id") ~ get[Long]("idpar") ~ get[Long]("codegestion") ~ get[Option[Int]]("codestatut") map {
      case id ~ idPAR ~ managementCode ~ statusCode => PARScenario(id, idPAR, managementCode, statusCode)
    }
}
