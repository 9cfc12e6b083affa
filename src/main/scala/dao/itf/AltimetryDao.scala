package dao.itf

import com.google.inject.ImplementedBy
import model.AltimetrySystem

/**
 * The default Guice binding is AnormAltimetryDao. Station codes are passed as Double, and None
 * means no reference was found.
 */
@ImplementedBy( classOf[dao.AnormAltimetryDao])
trait AltimetryDao {
  /*
  Return altimetric reference of a qualitometer
   */
  def getQualitoAltitude(codeQualito: Double): Option[Double]

  /*
Return altimetric reference of a piezometer
 */
  def getPiezoAltitude(codePiezo: Double): Option[Double]

  /*
  Get all altimetrys for a piezo
   */
  def getByStation(codePiezo: Double): Seq[AltimetrySystem]
}
