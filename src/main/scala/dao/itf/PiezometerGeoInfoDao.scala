package dao.itf

import com.google.inject.ImplementedBy
import model.bookmark.PiezoInfoGeo

/**
 * The default binding is AnormPiezometerGeoInfoDao, keyed by a Double piezometer id.
 */
@ImplementedBy(classOf[dao.AnormPiezometerGeoInfoDao])
trait PiezometerGeoInfoDao {
  def get(idPiezo: Double): Option[PiezoInfoGeo]

}
