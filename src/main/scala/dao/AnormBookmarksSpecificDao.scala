/*
 * Reads a lithology name by its code with a single scalar query on a pooled connection.
 */
package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.BookmarksExportSpecificDao
import javax.inject.Inject
import play.api.db.Database

// The name of a lithology (material) by its code.
class AnormBookmarksSpecificDao @Inject()(database: Database) extends BookmarksExportSpecificDao {

  override def getMatKeyName(keyId: Double): Option[String] = database.withConnection { implicit c =>
    // singleOpt gives None when no row exists, and flatten also turns a null nom into None.
    SQL"select nom from lithologies where code = $keyId".as(scalar[Option[String]].singleOpt).flatten
  }
}
