// Stand-in for the maker's private referential library: the taxa (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.taxon.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTaxonDao])
trait TaxonDao {
  def getAll: Seq[Taxon]
}

class AnormTaxonDao @Inject()(database: Database) extends TaxonDao {
  def getAll: Seq[Taxon] = database.withConnection { implicit c =>
    SQL"select * from taxons order by code".as(Taxon.parser.*)
  }
}
