package controllers.fileExport

import anorm._
import dao.itf.{AgriDao, CityDao}
import domain.edition.agri.EditionNotif
import domain.edition.agri.notif.{EditionLetter, EditionNotifSurvey}
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import util.StringUtil.formatThousandNullableDouble

/**
 * Builds the notification of an exploitation for a survey: a letter to its operator and the volumes allowed to
 * each of its points for the survey's year.
 */
class NotifEdition @Inject()(implicit database: Database, declarationDao: DeclarationDao, exploitationDao: ExploitationDao,
                             contributorsDao: ContributorsDao, cityDao: CityDao, agriDao: AgriDao) {

  /**
   * The notification of the declaration's exploitation, its file name and the survey year. It throws if the
   * declaration, its exploitation or the survey year is missing.
   */
  def getNotif(idDeclaration: Long): (EditionNotif, String, Int) = {
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val survey = database.withConnection { implicit c =>
      SQL"""select * from agri_enquetes where id = ${declaration.idSurvey}""".as(Survey.parser.single)
    }
    val (notif, targetName) = createNotif(declaration.idExploitation.get, survey)
    (notif, targetName, survey.year.get)
  }

  /**
   * The survey is the one of type 1 and of that year holding a declaration of the exploitation, the latest ending
   * one first, as for the default notification model. It throws when there is none.
   */
  def getNotif(idExploitation: Long, year: Int): (EditionNotif, String) = {
    val survey = database.withConnection { implicit c =>
      SQL"""select * from agri_enquetes ae
            where ae.annee = $year and ae.typeenquete = 1
              and ae.id in (select ad.enqueteid from agri_declarations ad where ad.codeexploitation = $idExploitation)
            order by ae.datefin desc limit 1""".as(Survey.parser.single)
    }
    createNotif(idExploitation, survey)
  }

  // For codification "A12" and year 2024 the file is "Notification_A12_2024.pdf".
  private def createNotif(idExploitation: Long, survey: Survey): (EditionNotif, String) = {
    val exploitation = exploitationDao.getExploitation(idExploitation).get
    val operator = exploitation.operatorCode.flatMap(code => contributorsDao.getWithId(code.toInt))
    val volumes = agriDao.getRealVolumesData(idExploitation, survey.year.get)
    val letter = EditionLetter(exploitation.codification, operator.flatMap(_.name), operator.flatMap(_.road),
      operator.flatMap(_.addressComplement), operator.flatMap(_.postalCode), cityDao.getCityName(operator.flatMap(_.cityCode)),
      Some(new DateTime().toString("dd/MM/YYYY")))
    val notifSurvey = EditionNotifSurvey(survey.idSurvey, survey.name, survey.year,
      formatThousandNullableDouble(Some(volumes.flatMap(_.totalVolumeAllowed).sum)),
      formatThousandNullableDouble(Some(volumes.flatMap(_.totalVolumeAllowedEtiage).sum)), volumes)
    (EditionNotif(Some(letter), Some(notifSurvey)), s"Notification_${exploitation.codification.getOrElse("")}_${survey.year.get}.pdf")
  }
}
