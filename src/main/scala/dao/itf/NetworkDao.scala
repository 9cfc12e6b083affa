/*
 * Declares network reads by mnemonic or id and a batch insert; findNetworksByStation takes its
 * link table, type table and code definition as strings.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.{Network, QualitometerNetworkLink}

@ImplementedBy(classOf[dao.AnormNetworkDao])
trait NetworkDao {
  def get(mnemonic: String): Option[Network]

  def find(id: Double): Option[Network]

  def getAll: Seq[Network]

  def insert(networks: Seq[Network]): Unit

  def findNetworksByStation(id : Double, linkTable : String, typeTable : String, codeDefinition : String) : Seq[QualitometerNetworkLink]
}
