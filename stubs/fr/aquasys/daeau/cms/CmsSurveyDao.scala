// Stand-in for the maker's private data library: the CMS surveys (paragraphs and questions of a visit form).
package fr.aquasys.daeau.cms

package domain.survey {

  case class CMSQuestion(idQuestion: Int, label: Option[String])

  case class CMSParagraphWithLinks(idSurvey: Option[Int], idParagraph: Option[Int], name: Option[String],
                                   displayOrder: Option[Int], link_questions: Option[List[CMSQuestion]])

  case class CMSSurvey(link_paragraphs: Option[List[CMSParagraphWithLinks]])
}

package itf {

  import anorm.SqlParser.{get, int}
  import anorm.{Macro, SqlStringInterpolation, ~}
  import com.google.inject.ImplementedBy
  import domain.survey.{CMSParagraphWithLinks, CMSQuestion, CMSSurvey}
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormCmsSurveyDao])
  trait CmsSurveyDao {
    def getCMSSurvey(idSurvey: Int): CMSSurvey
  }

  class AnormCmsSurveyDao @Inject()(database: Database) extends CmsSurveyDao {
    def getCMSSurvey(idSurvey: Int): CMSSurvey = database.withConnection { implicit c =>
      val paragraphs = SQL"select idenquete, idparagraphe, nom, ordre from cms_paragraphes where idenquete = $idSurvey order by ordre"
        .as((int("idparagraphe") ~ get[Option[String]]("nom") ~ get[Option[Int]]("ordre")).map {
          case idParagraph ~ name ~ order => CMSParagraphWithLinks(Some(idSurvey), Some(idParagraph), name, order, None)
        }.*)
      CMSSurvey(Some(paragraphs.map(paragraph => paragraph.copy(link_questions = Some(
        SQL"select idquestion, libelle from cms_questions where idenquete = $idSurvey and idparagraphe = ${paragraph.idParagraph} order by ordre"
          .as(Macro.parser[CMSQuestion]("idquestion", "libelle").*))))))
    }
  }
}
