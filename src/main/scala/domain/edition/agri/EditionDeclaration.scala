/*
 * Gathers a declaration, its survey, exploitation and operator, together with the edition parts
 * already built, into one record that Play JSON writes for the declaration edition. The secondary
 * constructor takes the three ids, the codification and the operator name from the domain objects
 * and passes every other part through unchanged. The companion's format then turns the record and
 * its nested parts into JSON, so each field name becomes a JSON key.
 */
package domain.edition.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration._
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.referentials.contributor.model.ContributorWithLinks
import play.api.libs.json.Format

/**
 * The data of a declaration edition, the JSON that fills its Jasper model. A blank declaration leaves the last
 * four parts (the synthesis parts: equipment rows, real uses, summary of the requested uses, comment) None.
 */
case class EditionDeclaration(idDeclaration: Long,
                              idSurvey: Long,
                              idExploitation: Long,
                              codification: Option[String],
                              operatorName: Option[String],
                              endDate: Option[String],
                              link_samplingPoints: Option[Seq[EditionSamplingPoint]],
                              link_users: Option[Seq[EditionUser]],
                              link_legalUsers: Option[Seq[EditionLegalUser]],
                              link_variousUsers: Option[Seq[EditionVariousUser]],
                              link_volumes: Option[Seq[EditionEmptyVolume]],
                              link_antifreezeUses: Option[Seq[InstallationUsageProvisional]],
                              year: Option[Int],
                              link_equipmentsInst: Option[Seq[EditionEquipmentInst]],
                              link_pointsUseReal: Option[Seq[EditionPointUseReal]],
                              useRequestedSummary: Option[EditionUseRequestedSummary],
                              comment: Option[String]) {

  /**
   * Callers build every part beforehand; this constructor only adds what comes from the three
   * domain objects. Passing None for the last four parameters gives the blank declaration
   * described above.
   */
  def this(declaration: DeclarationWithLinks, operator: ContributorWithLinks, exploitation: ExploitationWithLinks,
           endDate: Option[String], samplingPoints: Option[Seq[EditionSamplingPoint]], users: Option[Seq[EditionUser]],
           legalUsers: Option[Seq[EditionLegalUser]], variousUsers: Option[Seq[EditionVariousUser]],
           volumes: Option[Seq[EditionEmptyVolume]], antifreezeUses: Option[Seq[InstallationUsageProvisional]],
           year: Option[Int], equipmentsInst: Option[Seq[EditionEquipmentInst]],
           pointsUseReal: Option[Seq[EditionPointUseReal]], useRequestedSummary: Option[EditionUseRequestedSummary],
           comment: Option[String]) =
    // Arguments bind to the primary fields by position, so their order must follow the field
    // order: idExploitation and codification both come from the exploitation, and operatorName is
    // the operator contributor's name.
    this(declaration.idDeclaration, declaration.idSurvey, exploitation.idExploitation, exploitation.codification,
      operator.name, endDate, samplingPoints, users, legalUsers, variousUsers, volumes, antifreezeUses, year,
      equipmentsInst, pointsUseReal, useRequestedSummary, comment)
}

object EditionDeclaration {
  /**
   * Derived from the primary fields, so an implicit format for each nested part type must be in
   * scope, and renaming a field renames its JSON key.
   */
  implicit val format: Format[EditionDeclaration] = Jsonx.formatCaseClass[EditionDeclaration]
}
