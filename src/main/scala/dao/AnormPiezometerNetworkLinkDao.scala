/*
 * Lists the links between piezometers and networks from lien_piezo_reseaux: all of them, or
 * filtered on either side of the link.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.PiezometerNetworkLinkDao
import javax.inject.Inject
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput
import play.api.db.Database

class AnormPiezometerNetworkLinkDao @Inject()(database: Database) extends PiezometerNetworkLinkDao {

  override def getAll(): Seq[PiezometerNetworkLink] = database.withConnection { implicit c =>
    // Ordered by piezometer, then network, so the list comes out grouped per piezometer.
    SQL"select codepiezometre, codereseau from lien_piezo_reseaux order by codepiezometre, codereseau".as(PiezometerNetworkLink.parser.*)
  }

  override def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLinkOutput] = database.withConnection { implicit c =>
    // Unlike the other two methods, this one also reads the link dates. Undated links come first,
    // then by network.
    SQL"""select codepiezometre, codereseau, datedebut, datefin from lien_piezo_reseaux where codepiezometre = $idPiezometer
          order by datedebut nulls first, codereseau""".as(PiezometerNetworkLinkOutput.parser.*)
  }

  override def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink] = database.withConnection { implicit c =>
    // Returns the piezometers of one network in code order, or an empty Seq for an unknown
    // network.
    SQL"""select codepiezometre, codereseau from lien_piezo_reseaux where codereseau = $idNetwork
          order by codepiezometre""".as(PiezometerNetworkLink.parser.*)
  }
}
