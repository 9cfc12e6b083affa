package dao.itf

import com.google.inject.ImplementedBy

/**
 * The default binding is AnormLocalisationDao. None means no Z value was found.
 */
@ImplementedBy( classOf[dao.AnormLocalisationDao])
trait LocalisationDao {
  /*
Return altimetric reference of a station
 */
  def getQualitoZAxis(codeQualito: Double): Option[Double]

  def getPiezoZAxis(codePiezo: Double): Option[Double]
}
