/*
 * Declares perimeter folder reads, bound to AnormPerimetersDao, where getFolderById expects
 * exactly one row and a None perimeterId returns every parcel of the folder.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.perimeters.{Perimeter, PerimeterParcel, PerimetersFolder}

@ImplementedBy(classOf[dao.AnormPerimetersDao])
trait PerimetersDao {

  def getFolderById(folderId: Int): PerimetersFolder

  def getPerimeterById(folderId: Int,
                       perimeterId: Int): Option[Perimeter]

  def getFolderStateParcels(folderId: Int,
                            perimeterId: Option[Int] = None) : Seq[PerimeterParcel]
}
