// Stand-in for the maker's private data library: the pluviometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.pluviometry.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def get(id: Int): Option[Pluviometer]
}

class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  def get(id: Int): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"select * from pluviometres where codepluviometre = $id".as(Pluviometer.parser.singleOpt)
  }
}
