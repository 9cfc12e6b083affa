/*
 * Lists the stations linked to the station with the given codebss.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.LinkedStation

@ImplementedBy(classOf[dao.AnormLinkedStationDao])
trait LinkedStationDao{
  def getLinkedStations(codebss: String): Seq[LinkedStation]
}
