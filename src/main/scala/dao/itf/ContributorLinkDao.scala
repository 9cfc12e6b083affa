package dao.itf

import com.google.inject.ImplementedBy
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}

/**
 * The default binding is AnormContributorLinkDao. Piezometer and qualitometer lookups return
 * different link types.
 */
@ImplementedBy( classOf[dao.AnormContributorLinkDao])
trait ContributorLinkDao {
  /*
Get all contributor for a piezo
 */
  def getByStationPiezo(idPiezometer: Int): Seq[PiezometerContributorLink]

  /*
  Get all contributor for a qualitometer
  */
  def getByStationQualito(idQualitometer: Int): Seq[QualitometerContributorLinkOutput]
}
