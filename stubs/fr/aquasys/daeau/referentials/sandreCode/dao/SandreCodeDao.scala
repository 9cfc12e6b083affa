// Stand-in for the maker's private referential library: the Sandre codes (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  def getSandreList(field: String): Seq[SandreCode]

  def findByCode(field: String, code: Int): Option[SandreCode]
}

class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
  def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"select code, libelle, reference from codes_sandre where champ = $field order by code".as(SandreCode.parser.*)
  }

  def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    SQL"select code, libelle, reference from codes_sandre where champ = $field and code = $code limit 1"
      .as(SandreCode.parser.singleOpt)
  }
}
