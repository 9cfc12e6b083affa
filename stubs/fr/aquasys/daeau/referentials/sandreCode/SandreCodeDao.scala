// Stand-in for the maker's private data library: the sandre code lists (codes_sandre) and their DAO.
package fr.aquasys.daeau.referentials.sandreCode

package model {

  import anorm.{Macro, RowParser}
  import play.api.libs.json.{Format, Json}

  case class SandreCode(field: String, code: Int, name: String, reference: Option[String])

  object SandreCode {
    implicit val format: Format[SandreCode] = Json.format[SandreCode]
    val parser: RowParser[SandreCode] = Macro.parser[SandreCode]("champ", "code", "libelle", "reference")
  }
}

package dao {

  import anorm.SqlStringInterpolation
  import com.google.inject.ImplementedBy
  import javax.inject.Inject
  import model.SandreCode
  import play.api.db.Database

  @ImplementedBy(classOf[AnormSandreCodeDao])
  trait SandreCodeDao {
    def findByCode(field: String, code: Int): Option[SandreCode]
    def getSandreList(field: String): Seq[SandreCode]
  }

  class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
    def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
      SQL"select champ, code, libelle, reference from codes_sandre where champ = $field and code = $code limit 1"
        .as(SandreCode.parser.singleOpt)
    }

    def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
      SQL"select champ, code, libelle, reference from codes_sandre where champ = $field order by code".as(SandreCode.parser.*)
    }
  }
}
