package dao.itf

import com.google.inject.ImplementedBy
import model.bookmark.{Lithology, PiezoInfoGeo}

/**
 * The default binding is AnormPiezometerGeoInfoDao, keyed by a Double piezometer id.
 */
@ImplementedBy(classOf[dao.AnormPiezometerGeoInfoDao])
trait PiezometerGeoInfoDao {
  def get(idPiezo: Double): Option[PiezoInfoGeo]

  // The lithology layers of the piezometer, in their order.
  def getLithology(idPiezo: Double): Seq[Lithology]

}
