/*
 * Reads and inserts networks, keyed by codereseau or by mnemonique. It also finds a station's
 * network links through link and type tables whose names the caller supplies.
 */
package dao

import anorm._
import dao.itf.NetworkDao
import javax.inject.Inject
import model.{Network, QualitometerNetworkLink}
import play.api.db.Database

class AnormNetworkDao @Inject()(database: Database) extends NetworkDao {

  override def get(mnemonic: String): Option[Network] = database.withConnection { implicit c =>
    // singleOpt gives None when no network has the mnemonic and fails if several share it.
    SQL"select * from reseaux where mnemonique = $mnemonic".as(Network.parser.singleOpt)
  }

  override def find(id: Double): Option[Network] = database.withConnection { implicit c =>
    SQL"select * from reseaux where codereseau = $id".as(Network.parser.singleOpt)
  }

  override def getAll: Seq[Network] = database.withConnection { implicit c =>
    SQL"select * from reseaux order by codereseau".as(Network.parser.*)
  }

  /**
   * Inserts one row per network on one connection with no transaction, so a failure keeps the
   * earlier rows.
   */
  override def insert(networks: Seq[Network]): Unit = database.withConnection { implicit c =>
    networks.foreach { n =>
      SQL"""insert into reseaux (codereseau, mnemonique, nom, codesandre)
            values (${n.id}, ${n.mnemonic}, ${n.name}, ${n.sandreCode})""".executeUpdate()
    }
  }

  /**
   * The links of the station in linkTable (keyed by the codeDefinition column) to the networks of typeTable.
   */
  override def findNetworksByStation(id: Double, linkTable: String, typeTable: String, codeDefinition: String): Seq[QualitometerNetworkLink] =
    database.withConnection { implicit c =>
      // The #$ parts paste the three names into the SQL text as they are, and only id is a bound
      // parameter. With codeDefinition "c", the query selects l.c as codestation and filters on
      // l.c = id. The inner join drops links to networks absent from typeTable.
      SQL"""select l.#$codeDefinition codestation, l.codereseau from #$linkTable l
            inner join #$typeTable r on r.codereseau = l.codereseau
            where l.#$codeDefinition = $id order by l.codereseau""".as(QualitometerNetworkLink.parser.*)
    }
}
