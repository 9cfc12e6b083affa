/*
 * Declares reads of qualitometer hydrological entity links, either for one station id or for all
 * stations.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.QualitometerHydrologicalEntityLink

@ImplementedBy(classOf[dao.AnormQualitometerHydrologicalEntityLinkDao])
trait QualitometerHydrologicalEntityDao {
  def find(idStation: Double): Seq[QualitometerHydrologicalEntityLink]

  def getAll(): Seq[QualitometerHydrologicalEntityLink]
}
