/*
 * Declares contact reads and writes by Int code; update, delete, purge and replace each return an
 * Int.
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contact.Contact

@ImplementedBy(classOf[dao.AnormContactDao])
trait ContactDao {
  def get(code: Int): Option[Contact]
  def getAll(): Seq[Contact]
  def getCount(): Int
  def update(contact: Contact): Int
  def delete(code: Int): Int
  def getCountDelete(code: Int): Int
  def purge(): Int
  def replace(code : Int, newCode : Int) : Int
}
