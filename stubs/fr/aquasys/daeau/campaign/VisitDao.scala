// Stand-in for the maker's private campaign library: the visits of the installations of a campaign.
package fr.aquasys.daeau.campaign

package domain {

  import anorm.SqlParser.get
  import anorm.{RowParser, ~}
  import org.joda.time.DateTime

  case class VisitAnswer(idQuestion: Int, answer: Option[String])

  // A danger seen during a visit; idLinkedQuestion is the question it answers, if any.
  case class VisitDanger(idLinkedQuestion: Option[Int], dangerType: Option[Int], comment: Option[String])

  case class Visit(idVisit: Int, idCampaign: Long, idSurvey: Option[Int], visitDate: Option[DateTime], idTechnician: Option[Int],
                   comment: Option[String], link_answers: Option[List[VisitAnswer]] = None,
                   link_dangers: Option[List[VisitDanger]] = None)

  object Visit {
    val parser: RowParser[Visit] = get[Int]("idvisite") ~ get[Long]("codecampagne") ~ get[Option[Int]]("idenquete") ~
      get[Option[DateTime]]("datevisite") ~ get[Option[Int]]("codeintervenant") ~ get[Option[String]]("commentaire") map {
      case id ~ idCampaign ~ idSurvey ~ date ~ idTechnician ~ comment => Visit(id, idCampaign, idSurvey, date, idTechnician, comment)
    }
  }
}

package itf {

  import anorm.{Macro, SqlStringInterpolation}
  import com.google.inject.ImplementedBy
  import domain.{Visit, VisitAnswer, VisitDanger}
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormVisitDao])
  trait VisitDao {
    def getVisitWithoutCreate(campaignId: Long, idInstallation: Int): Option[Visit]
  }

  // Reads the visit of an installation in a campaign; none is created when there is none.
  class AnormVisitDao @Inject()(database: Database) extends VisitDao {
    def getVisitWithoutCreate(campaignId: Long, idInstallation: Int): Option[Visit] = database.withConnection { implicit c =>
      SQL"select * from campagnes_visites where codecampagne = $campaignId and codeinstallation = $idInstallation"
        .as(Visit.parser.singleOpt).map(visit => visit.copy(
          link_answers = Some(SQL"select idquestion, reponse from campagnes_visites_reponses where idvisite = ${visit.idVisit} order by idquestion"
            .as(Macro.parser[VisitAnswer]("idquestion", "reponse").*)),
          link_dangers = Some(SQL"select idquestion, typedanger, commentaire from campagnes_visites_dangers where idvisite = ${visit.idVisit} order by iddanger"
            .as(Macro.parser[VisitDanger]("idquestion", "typedanger", "commentaire").*))))
    }
  }
}
