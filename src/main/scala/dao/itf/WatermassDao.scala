/*
 * Declares watermass link reads for a piezometer or for a qualitometer, each giving at most one
 * link.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.{WaterMassLinkPiezometer, WaterMassLinkQualitometer}

@ImplementedBy( classOf[dao.AnormWatermassDao])
trait WatermassDao {
  /*
  Return watermass of a piezometer
   */
  def getByStationPiezo(codePiezo: Double): Option[WaterMassLinkPiezometer]

  def getByStationQualito(codeQualito: Double): Option[WaterMassLinkQualitometer]
}
