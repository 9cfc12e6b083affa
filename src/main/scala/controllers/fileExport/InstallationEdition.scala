/*
 * Assembles the data for a PDF export of one installation's visit within a campaign. The single
 * method loads the installation with its links, then resolves display labels through the injected
 * DAOs: installation type, campaign name and type, three contributor roles, and the city. When a
 * visit exists, survey paragraphs are built from it and passed to the visit-based
 * EditionInstallation; otherwise a campaign-only edition is built. The result is paired with a PDF
 * path under EDITION/.
 */
package controllers.fileExport

import javax.inject.Inject

import dao.itf.CityDao
import domain.edition.installation.EditionInstallation
import domain.edition.installation.links.EditionParagraph
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.campaign.itf.{CampaignDao, VisitDao}
import fr.aquasys.daeau.cms.domain.survey.CMSParagraphWithLinks
import fr.aquasys.daeau.cms.itf.CmsSurveyDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao

/**
 * The DAOs are implicit constructor parameters, so they are also in implicit scope for calls made
 * inside this class.
 */
class InstallationEdition @Inject()(implicit installationDao: InstallationDao, visitDao: VisitDao,
									campaignDao: CampaignDao, sandreCodeDao: SandreCodeDao,
									contributorsDao: ContributorsDao, cityDao: CityDao,
									sieauParametersDao: SieauParametersDao, cmsSurveyDao: CmsSurveyDao) {

	/**
	 * Returns an empty EditionInstallation when the installation id is unknown; the target file
	 * name is still computed in that case.
	 */
	def getExportInstallationVisit(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {
		val installation = installationDao.getWithLinks(idInstallation)

		val installationEdition = if(installation.isDefined) {
			// An installation without a type finds none, and gets no type name.
			val installationType = installationDao.getInstallationTypes().find(instType => installation.get.installationType.contains(instType.id))
			val installationTypeName = installationType match {
				case Some(instType) => Some(instType.name)
				case _ => None
			}

			val visitLink = visitDao.getVisitWithoutCreate(campaignCode, idInstallation)

			val campaign = campaignDao.get(campaignCode, user)

			val campaignName = campaign match {
				case Some(c) => c.name
				case _ => None
			}

			val campaignTypeName = campaign match {
				// A campaign without a type is looked up with -10 in its place. Any code not found
				// in CAMPAGNES.TYPE yields "Inconnu", while a missing campaign yields None.
				case Some(c) => sandreCodeDao.findByCode("CAMPAGNES.TYPE", c.campaignType.getOrElse(-10)) match {
					case Some(sc) => Some(sc.name)
					case _ => Some("Inconnu")
				}
				case _ => None
			}

			// Contributor names are resolved through the contributor type codes stored in the parameters
			val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
			// A non-numeric parameter value makes toLong throw NumberFormatException. A missing
			// parameter defaults to -10 below, which differs from the -1 used for contributors
			// without a type, so two missing values never match.
			val operatorCodeLong: Option[Long] = operatorCode.map(_.toLong)
			// Only the first linked contributor of the operator type is used, and a missing
			// contributor id becomes -1 for the lookup. The technical-centre and entity blocks
			// below follow the same steps with their own parameter.
			val installationOperatorName = installation.get.link_contributors match {
				case Some(lc) => lc.find(c => c.contributorType.getOrElse(-1) == operatorCodeLong.getOrElse(-10)) match {
					case Some(o) => contributorsDao.getWithId(o.idContributor.map(_.toInt).getOrElse(-1)) match {
						case Some(cBdd) => cBdd.name
						case _ => None
					}
					case _ => None
				}
				case _ => None
			}

			val technicalCenterCode: Option[String] = sieauParametersDao.getString("contributorTypeTechnicalCenter", "SIEAU")
			val technicalCenterCodeLong: Option[Long] = technicalCenterCode.map(_.toLong)
			val installationTechnicalCenterName = installation.get.link_contributors match {
				case Some(lc) => lc.find(c => c.contributorType.getOrElse(-1) == technicalCenterCodeLong.getOrElse(-10)) match {
					case Some(o) => contributorsDao.getWithId(o.idContributor.map(_.toInt).getOrElse(-1)) match {
						case Some(cBdd) => cBdd.name
						case _ => None
					}
					case _ => None
				}
				case _ => None
			}

			val entityCode: Option[String] = sieauParametersDao.getString("contributorTypeEntity", "SIEAU")
			val entityCodeLong: Option[Long] = entityCode.map(_.toLong)
			val installationEntityName = installation.get.link_contributors match {
				case Some(lc) => lc.find(c => c.contributorType.getOrElse(-1) == entityCodeLong.getOrElse(-10)) match {
					case Some(o) => contributorsDao.getWithId(o.idContributor.map(_.toInt).getOrElse(-1)) match {
						case Some(cBdd) => cBdd.name
						case _ => None
					}
					case _ => None
				}
				case _ => None
			}

			val installationCityName = cityDao.getCityName(installation.get.townCode)
			if (visitLink.isDefined) {
				// When the visit has no survey, the edition gets an empty paragraph list rather
				// than None.
				val paragraphsEdition = if(visitLink.get.idSurvey.isDefined){
					val survey = cmsSurveyDao.getCMSSurvey(visitLink.get.idSurvey.get)
					val paragraphs = survey.link_paragraphs.getOrElse(List()).map((paragraph) => {
						new EditionParagraph(paragraph, visitLink.get, sandreCodeDao)
					})
					// Dangers not linked to a question are gathered in an extra "Autres" paragraph
					if(visitLink.get.link_dangers.getOrElse(List()).filter(ld => ld.idLinkedQuestion.isEmpty).nonEmpty)
						// The extra paragraph uses -1 as its id and receives only the unlinked
						// dangers instead of the whole visit.
						paragraphs :+ new EditionParagraph(CMSParagraphWithLinks(Some(visitLink.get.idSurvey.get), Some(-1), Some("Autres"), None, None),
								visitLink.get.link_dangers.getOrElse(List()).filter(ld => ld.idLinkedQuestion.isEmpty), sandreCodeDao)
					else paragraphs
				}else{
					List()
				}

				val answers = visitLink.get.link_answers

				new EditionInstallation(installation.get, installationTypeName, visitLink.get, campaignName, campaignTypeName,
					installationOperatorName,
					installationTechnicalCenterName,
					installationEntityName,
					installationCityName, Some(paragraphsEdition), sandreCodeDao, installationDao, contributorsDao)
			} else {
				// Without a visit, this constructor takes the campaign code in place of a visit
				// and receives no paragraphs.
				new EditionInstallation(installation.get, installationTypeName, campaignCode, campaignName,
					campaignTypeName,
					installationOperatorName,
					installationTechnicalCenterName,
					installationEntityName,
					installationCityName, sandreCodeDao, contributorsDao)
			}
		} else {
			new EditionInstallation()
		}

		// Uses the installation code, or else its id in brackets; for example, an installation
		// with no code and id 12 gives EDITION/[12].pdf.
		val name = installation.flatMap(_.code).getOrElse("[" + installation.flatMap(_.id).getOrElse("") + "]")
		val targetName = "EDITION/" + name + ".pdf"
		(installationEdition, targetName)
	}
}
