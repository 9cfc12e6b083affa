/*
 * Declares installation exports: full data for a list of ids, step basins for one id, and hydro
 * observations for one campaign.
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.export.ExportedData
import model.ExportStepBasins

@ImplementedBy(classOf[dao.AnormInstallationDao])
trait InstallationDao {
  def getInstallationsDataFull(ids: Seq[Int]): Seq[Seq[ExportedData]]
  def getStepBasins(id: Int): Seq[ExportStepBasins]
  def getHydroObsCampaign(idCampaign: Int): Seq[Seq[ExportedData]]
}
