/*
 * Looks up an optional MatKey name by its numeric key id.
 */
package dao.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[dao.AnormBookmarksSpecificDao])
trait BookmarksExportSpecificDao {
  def getMatKeyName(keyId: Double): Option[String]

}
