// Stand-in for the maker's private referential library: the DAO of the contributors (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.contributor.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.model.{ContributorCode, ContributorLight, ContributorWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getAllLight: Seq[ContributorLight]

  def getCodesWithIds(ids: Seq[Int]): Seq[ContributorCode]

  def getWithId(id: Int): Option[ContributorWithLinks]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {

  def getAllLight: Seq[ContributorLight] = database.withConnection { implicit c =>
    SQL"select codeintervenant, codesandre, siret, nom from intervenants order by codeintervenant".as(ContributorLight.parser.*)
  }

  def getCodesWithIds(ids: Seq[Int]): Seq[ContributorCode] =
    if (ids.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""select codeintervenant, nom, codesandre, siret from intervenants where codeintervenant in ($ids)
            order by codeintervenant""".as(ContributorCode.parser.*)
    }

  def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
    SQL"select * from intervenants where codeintervenant = $id".as(ContributorWithLinks.parser.singleOpt)
  }
}
