package dao.itf

import com.google.inject.ImplementedBy
import model.Aquifer

/**
 * The default binding is AnormAquifereDao. None means the piezometer has no aquifer.
 */
@ImplementedBy( classOf[dao.AnormAquifereDao])
trait AquifereDao {
  /*
  Return aquifer of a piezometer
  */
  def getByStation(idPiezo: Double): Option[Aquifer]
}
