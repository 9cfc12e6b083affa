/*
 * Resolves a commune name from its optional code.
 */
package dao

import anorm._
import dao.itf.CityDao
import javax.inject.Inject
import play.api.db.Database

class AnormCityDao @Inject()(database: Database) extends CityDao {

  /**
   * A None code returns None without opening a connection. An unknown code also gives None.
   */
  override def getCityName(towncode: Option[String]): Option[String] = towncode.flatMap { code =>
    database.withConnection { implicit c =>
      SQL"select nom from communes where codecommune = $code".as(SqlParser.str("nom").singleOpt)
    }
  }
}
