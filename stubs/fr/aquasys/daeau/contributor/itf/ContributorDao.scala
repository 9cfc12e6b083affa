// Stand-in for the maker's private contributor library: the contributors of the ALNEBEX exports (Anorm over conf/schema.sql).
package fr.aquasys.daeau.contributor.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao {
  def getALNEBEX(id: Int): Option[ContributorALNEBEX]
}

class AnormContributorDao @Inject()(database: Database) extends ContributorDao {
  def getALNEBEX(id: Int): Option[ContributorALNEBEX] = database.withConnection { implicit c =>
    SQL"select siret, codesandre from intervenants where codeintervenant = $id"
      .as(ContributorALNEBEX.parser.singleOpt)
  }
}
