/*
 * Declares qualitometer point access, with each read filtered by an optional support. The batch
 * insert returns Unit, while the single-point insert returns an Option[QualitometerPoint].
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import model.QualitometerPoint

@ImplementedBy(classOf[dao.AnormQualitometerPointDao])
trait QualitometerPointDao {
  def get(id: Double, support: Option[String]): Option[QualitometerPoint]

  def find(idQualito: Double, support: Option[String]): Option[List[QualitometerPoint]]

  def insert(qualitometerPoints: Seq[QualitometerPoint], idqualito: Double): Unit

  def insert(qualitometerPoint: QualitometerPoint, idqualito: Double): Option[QualitometerPoint]

  def getAllALNEBEXByCampaign(campaignId: Double): Seq[QualitometerALNEBEX]

}
