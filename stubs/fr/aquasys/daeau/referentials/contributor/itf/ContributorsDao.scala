// Stand-in for the maker's private referential library: the codes of contributors (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.contributor.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class ContributorCode(id: Int, name: Option[String], sandre: Option[String], siret: Option[String])

object ContributorCode {
  val parser: RowParser[ContributorCode] = Macro.parser[ContributorCode]("codeintervenant", "nom", "codesandre", "siret")
}

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getCodesWithIds(ids: Seq[Int]): Seq[ContributorCode]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
  def getCodesWithIds(ids: Seq[Int]): Seq[ContributorCode] =
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"select * from intervenants where codeintervenant in ($ids) order by codeintervenant".as(ContributorCode.parser.*)
    }
}
