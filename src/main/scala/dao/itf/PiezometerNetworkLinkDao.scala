/*
 * Declares piezometer network link reads: all links, the links of one piezometer as
 * PiezometerNetworkLinkOutput, and the links of one network.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput

@ImplementedBy(classOf[dao.AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {
  def getAll(): Seq[PiezometerNetworkLink]

  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLinkOutput]

  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink]
}
