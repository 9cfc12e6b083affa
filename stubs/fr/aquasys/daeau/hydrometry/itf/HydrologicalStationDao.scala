// Stand-in for the maker's private data library: the DAO of the hydrometric stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.hydrometry.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.model.HydrologicalStation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  // Every station when ids is None.
  def getAll(ids: Option[Seq[Double]]): Seq[HydrologicalStation]

  def get(id: Double): Option[HydrologicalStation]
}

class AnormHydrologicalStationDao @Inject()(database: Database) extends HydrologicalStationDao {

  def getAll(ids: Option[Seq[Double]]): Seq[HydrologicalStation] = ids match {
    case Some(Seq()) => Seq()
    case Some(list) => database.withConnection { implicit c =>
      SQL"select * from stations_hydro where codestation in (${list.map(_.toInt)}) order by codestation"
        .as(HydrologicalStation.parser.*)
    }
    case None => database.withConnection { implicit c =>
      SQL"select * from stations_hydro order by codestation".as(HydrologicalStation.parser.*)
    }
  }

  def get(id: Double): Option[HydrologicalStation] = database.withConnection { implicit c =>
    SQL"select * from stations_hydro where codestation = ${id.toInt}".as(HydrologicalStation.parser.singleOpt)
  }
}
