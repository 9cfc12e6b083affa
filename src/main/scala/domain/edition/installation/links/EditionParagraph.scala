/*
 * Builds the paragraphs of a visit edition from a form paragraph, pairing each question with the
 * visit's answer and keeping the dangers raised on those questions, then writes them to JSON.
 */
package domain.edition.installation.links

import fr.aquasys.daeau.campaign.domain.{Visit, VisitDanger}
import fr.aquasys.daeau.cms.domain.survey.CMSParagraphWithLinks
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.{Json, OWrites}
import util.EditionUtil.getSandreLabel

/**
 * One question of a paragraph; answer is None when the visit gave no answer to it.
 */
case class EditionQuestion(idQuestion: Int, question: Option[String], answer: Option[String])

case class EditionDanger(dangerType: Option[String], comment: Option[String])

/**
 * A paragraph of the visit form: its questions with the visit's answers, and the dangers noted on them.
 */
case class EditionParagraph(idParagraph: Option[Int],
                            name: Option[String],
                            link_questions: List[EditionQuestion],
                            link_dangers: List[EditionDanger]) {

  /**
   * A danger is kept only if its idLinkedQuestion equals the id of a question in this paragraph,
   * so dangers with no linked question are dropped.
   */
  def this(paragraph: CMSParagraphWithLinks, visit: Visit, sandreCodeDao: SandreCodeDao) = this(
    paragraph.idParagraph,
    paragraph.name,
    EditionParagraph.questions(paragraph, visit),
    EditionParagraph.dangers(visit.link_dangers.getOrElse(Nil)
      .filter(danger => paragraph.link_questions.getOrElse(Nil).exists(q => danger.idLinkedQuestion.contains(q.idQuestion))),
      sandreCodeDao))

  /**
   * Blank form case: every answer is None, and the given dangers are kept without filtering.
   */
  def this(paragraph: CMSParagraphWithLinks, dangers: List[VisitDanger], sandreCodeDao: SandreCodeDao) = this(
    paragraph.idParagraph,
    paragraph.name,
    paragraph.link_questions.getOrElse(Nil).map(q => EditionQuestion(q.idQuestion, q.label, None)),
    EditionParagraph.dangers(dangers, sandreCodeDao))
}

object EditionParagraph {
  implicit val questionWrites: OWrites[EditionQuestion] = Json.writes[EditionQuestion]
  implicit val dangerWrites: OWrites[EditionDanger] = Json.writes[EditionDanger]
  /**
   * Declared after the two writes it depends on; placed above them, it would capture null during
   * the object's initialization.
   */
  implicit val writes: OWrites[EditionParagraph] = Json.writes[EditionParagraph]

  private def questions(paragraph: CMSParagraphWithLinks, visit: Visit): List[EditionQuestion] =
    // When the visit has several answers to the same question, find keeps the first one.
    paragraph.link_questions.getOrElse(Nil).map(q => EditionQuestion(q.idQuestion, q.label,
      visit.link_answers.getOrElse(Nil).find(_.idQuestion == q.idQuestion).flatMap(_.answer)))

  private def dangers(dangers: List[VisitDanger], sandreCodeDao: SandreCodeDao): List[EditionDanger] =
    // The danger type code becomes its label from the sandre list "VISITES.DANGERS", and the
    // comment is copied as it is.
    dangers.map(danger => EditionDanger(
      danger.dangerType.map(code => getSandreLabel(sandreCodeDao.findByCode("VISITES.DANGERS", code))), danger.comment))
}
