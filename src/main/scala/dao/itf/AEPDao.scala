/*
 * Declares AEP model reads, bound by Guice to the Anorm implementation.
 */
package dao.itf

import model.AEPModel

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[dao.AnormAEPDao])
trait AEPDao {
  def getAEP() : Seq[AEPModel]
}
