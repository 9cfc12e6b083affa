// Stand-in for the maker's private data library: the stations of a network (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.links.network

import anorm.SqlParser.int
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

case class StationNetwork(idStation: Int)

@ImplementedBy(classOf[AnormStationNetworkDao])
trait StationNetworkDao {
  def getStations(stationType: String, networkId: Int): Seq[StationNetwork]
}

// The quality stations' links are in lien_qualito_reseaux, the piezometers' in lien_piezo_reseaux.
class AnormStationNetworkDao @Inject()(database: Database) extends StationNetworkDao {
  def getStations(stationType: String, networkId: Int): Seq[StationNetwork] = database.withConnection { implicit c =>
    (if (stationType == StationTypeUtil.QUALITY)
      SQL"select codequalitometre from lien_qualito_reseaux where codereseau = $networkId order by 1"
    else SQL"select codepiezometre from lien_piezo_reseaux where codereseau = $networkId order by 1")
      .as(int(1).*).map(StationNetwork)
  }
}
