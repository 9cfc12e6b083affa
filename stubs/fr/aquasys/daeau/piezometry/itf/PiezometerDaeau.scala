// Stand-in for the maker's private data library: the piezometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.Piezometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]

  // The piezometer of that BSS code.
  def find(code: String): Option[Piezometer]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {

  def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select * from piezometres where codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select * from piezometres where codebss = $code order by codepiezometre limit 1".as(Piezometer.parser.singleOpt)
  }
}
