/*
 * Assembles the header of an installation visit edition: the installation's identity and location,
 * its campaign, operator, technical centre and entity, and, when a visit is known, the visit's
 * date, technician, comment and question paragraphs. Names that need the referential are looked up
 * here, the projection through the sandre list "PROJECTION" and the technician through the
 * contributors DAO. The other names arrive already resolved. The companion only writes JSON, so
 * this record is sent to the edition and is never parsed back.
 */
package domain.edition.installation

import domain.edition.installation.links.EditionParagraph
import fr.aquasys.daeau.campaign.domain.Visit
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.{Json, OWrites}
import util.EditionUtil.getSandreName

/**
 * The data of an installation visit edition, the JSON that fills installations/mainVisiteForage.jasper. A
 * no-argument instance is the edition of an unknown installation.
 */
case class EditionInstallation(idInstallation: Option[Int] = None,
                               code: Option[String] = None,
                               name: Option[String] = None,
                               typeName: Option[String] = None,
                               cityName: Option[String] = None,
                               townCode: Option[String] = None,
                               location: Option[String] = None,
                               x: Option[Double] = None,
                               y: Option[Double] = None,
                               projectionName: Option[String] = None,
                               campaignCode: Option[Long] = None,
                               campaignName: Option[String] = None,
                               campaignTypeName: Option[String] = None,
                               operatorName: Option[String] = None,
                               technicalCenterName: Option[String] = None,
                               entityName: Option[String] = None,
                               visitDate: Option[String] = None,
                               technicianName: Option[String] = None,
                               visitComment: Option[String] = None,
                               link_paragraphs: Option[List[EditionParagraph]] = None) {

  /**
   * Visit case: the campaign code is the visit's idCampaign and the date prints as dd/MM/YYYY. The
   * technician name is found by idTechnician and is None when the id is missing or unknown, or
   * when the contributor has no name. Paragraphs are passed in already built.
   */
  def this(installation: InstallationWithLinks, typeName: Option[String], visit: Visit, campaignName: Option[String],
           campaignTypeName: Option[String], operatorName: Option[String], technicalCenterName: Option[String],
           entityName: Option[String], cityName: Option[String], paragraphs: Option[List[EditionParagraph]],
           sandreCodeDao: SandreCodeDao, installationDao: InstallationDao, contributorsDao: ContributorsDao) = this(
    installation.id, installation.code, installation.name, typeName, cityName, installation.townCode, installation.location,
    installation.x, installation.y,
    installation.projection.flatMap(code => getSandreName(sandreCodeDao.findByCode("PROJECTION", code.toInt))),
    Some(visit.idCampaign), campaignName, campaignTypeName, operatorName, technicalCenterName, entityName,
    visit.visitDate.map(_.toString("dd/MM/YYYY")),
    visit.idTechnician.flatMap(contributorsDao.getWithId).flatMap(_.name),
    visit.comment, paragraphs)

  /**
   * Campaign-only case: with no visit, visitDate, technicianName, visitComment and link_paragraphs
   * stay None, and campaignCode comes from the argument.
   */
  def this(installation: InstallationWithLinks, typeName: Option[String], campaignCode: Long, campaignName: Option[String],
           campaignTypeName: Option[String], operatorName: Option[String], technicalCenterName: Option[String],
           entityName: Option[String], cityName: Option[String], sandreCodeDao: SandreCodeDao,
           contributorsDao: ContributorsDao) = this(
    installation.id, installation.code, installation.name, typeName, cityName, installation.townCode, installation.location,
    installation.x, installation.y,
    installation.projection.flatMap(code => getSandreName(sandreCodeDao.findByCode("PROJECTION", code.toInt))),
    Some(campaignCode), campaignName, campaignTypeName, operatorName, technicalCenterName, entityName)
}

object EditionInstallation {
  /**
   * Only an OWrites is defined, so this record can be serialized but not parsed; Json.writes finds
   * the paragraph writes in EditionParagraph's companion.
   */
  implicit val writes: OWrites[EditionInstallation] = Json.writes[EditionInstallation]
}
