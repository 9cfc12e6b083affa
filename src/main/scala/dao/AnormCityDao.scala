package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.CityDao
import javax.inject.Inject
import play.api.db.Database

class AnormCityDao @Inject()(database: Database) extends CityDao {

  override def getCityName(towncode: Option[String]): Option[String] = towncode.flatMap { code =>
    database.withConnection { implicit c =>
      SQL"select nom from communes where codecommune = $code".as(scalar[String].singleOpt)
    }
  }
}
