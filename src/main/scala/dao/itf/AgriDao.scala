/*
 * Declares agricultural reads injected through Guice, which uses the Anorm implementation when no
 * explicit binding exists. Apart from the two volume lookups, every method returns nested
 * sequences of ExportedData for exports, selected by a survey id, exploitation ids, a year range
 * or a PAR id.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.agri.ServicesParameter
import domain.edition.agri.declaration.EditionEmptyVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormAgriDao])
trait AgriDao {
  def getRealVolumesData(idExploitation: Long, year: Int) : Seq[EditionEmptyVolume]
  def getRealVolumesAntifreeze(idExploitation: Long, idSurvey: Long) : Seq[InstallationUsageProvisional]
  def getExploitationsServices(params: ServicesParameter): Seq[Seq[ExportedData]]
  def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login: String): Seq[Seq[ExportedData]]
  def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]]
  /**
   * Both date bounds are Options, so a caller can pass None for either one.
   */
  def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate: Option[DateTime]): Seq[Seq[ExportedData]]
  def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportVolumesHisto(startYear: Int, endYear: Int): Seq[Seq[ExportedData]]
  def getExportPARFull(idPar: Long): Seq[Seq[ExportedData]]
}
