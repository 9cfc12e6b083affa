/*
 * Resolves an optional town code to an optional city name.
 */
package dao.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[dao.AnormCityDao])
trait CityDao {

  def getCityName(towncode: Option[String]): Option[String]
}
