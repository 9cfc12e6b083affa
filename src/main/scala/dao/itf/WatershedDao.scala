/*
 * Declares watershed reads and writes by numeric code; create returns an optional Long, while
 * update, delete, purge and replace return an Int.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.Watershed

@ImplementedBy(classOf[dao.AnormWatershedDao])
trait WatershedDao {
  def getName(id: Double): Option[String]

  def get(id: Double): Option[Watershed]

  def getAll(): Seq[Watershed]

  def getCount(): Int

  def update(watershed: Watershed): Int

  def create(watershed: Watershed): Option[Long]

  def purge(): Int

  def replace(code: Double, newCode: Double): Int

  def delete(code: Double): Int

  def getCountDelete(code: Double): Int

}
