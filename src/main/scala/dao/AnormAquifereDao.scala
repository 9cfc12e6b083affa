/*
 * Looks up the aquifer of a piezometer by joining aquiferes to piezometres on the aquifer code.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.AquifereDao
import javax.inject.Inject
import model.Aquifer
import play.api.db.Database

class AnormAquifereDao @Inject()(database: Database) extends AquifereDao {

  /**
   * The Double id is cut to an Int, so 12.7 matches piezometer 12. No match gives None.
   */
  override def getByStation(idPiezo: Double): Option[Aquifer] = database.withConnection { implicit c =>
    SQL"""select a.codeaquifere, a.libelle from aquiferes a join piezometres p on p.codeaquifere = a.codeaquifere
          where p.codepiezometre = ${idPiezo.toInt}""".as(Aquifer.parser.singleOpt)
  }
}
