package dao

import anorm.SqlStringInterpolation
import dao.itf.AgriDao
import domain.agri.ServicesParameter
import domain.edition.agri.declaration.EditionEmptyVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.export.ExportedData
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db._

/**
 * Until AnormAgriDao.scala comes into the build with the agricultural exports, this holds the two queries of it
 * that the editions read, as they stand there. The exports are not here.
 */
class AnormAgriDao @Inject()(implicit database: Database) extends AgriDao {
  override def getRealVolumesData(idExploitation: Long, yearReal: Int): Seq[EditionEmptyVolume] = database.withConnection {
    implicit c =>
      SQL"""SELECT distinct inst.codeinstallation,
                        vol.debitautorisation,
                        sfc.surface,
                        vol.volumeautorise,
                        vol.volumeautorisetiage,
                        concat(prel.description, ' / ', prel.debitreserve)
                    FROM agri_exploitations_points_prelevements pt
                             inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                             left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                             left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                             left join (
                        select codeinstallation, sum(surface) surface from agri_prel_usages_previ apup
                        where anneedemande = $yearReal and anneeencours is false and idexploitation = $idExploitation group by codeinstallation
                    ) sfc on (sfc.codeinstallation = pt.codeinstallation)
                             left join (
                        select codeinstallation, max(debitautorisation) debitautorisation, sum(volumeautorise) volumeautorise,
                               sum(volumeautorisetiage) volumeautorisetiage from agri_prel_volumes
                        where idexploitation = $idExploitation and anneedemande = $yearReal group by codeinstallation
                    ) vol on (vol.codeinstallation  = pt.codeinstallation)
                    where pt.codeexploitation = $idExploitation and (vol.volumeautorise is not null or vol.volumeautorisetiage is not null);
            """.as(EditionEmptyVolume.parser.*)
  }

  override def getRealVolumesAntifreeze(idExploitation: Long, idSurvey: Long): Seq[InstallationUsageProvisional] = database.withConnection {
    implicit c =>
      SQL"""select * from agri_prel_usages_previ where idusage = 3 and anneeencours is true and enqueteid = $idSurvey and idexploitation = $idExploitation"""
        .as(usage.InstallationUsageProvisional.parser.*)
  }

  private def exports = throw new UnsupportedOperationException("The agricultural exports are not in the build yet")
  override def getExploitationsServices(params: ServicesParameter): Seq[Seq[ExportedData]] = exports
  override def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login: String): Seq[Seq[ExportedData]] = exports
  override def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]] = exports
  override def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]] = exports
  override def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]] = exports
  override def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate: Option[DateTime]): Seq[Seq[ExportedData]] = exports
  override def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]] = exports
  override def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]] = exports
  override def getExportVolumesHisto(startYear: Int, endYear: Int): Seq[Seq[ExportedData]] = exports
  override def getExportPARFull(idPar: Long): Seq[Seq[ExportedData]] = exports
}
