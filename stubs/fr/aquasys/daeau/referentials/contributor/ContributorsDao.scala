// Stand-in for the maker's private data library: contributors (intervenants) and their DAO.
package fr.aquasys.daeau.referentials.contributor

package model {

  import anorm.{Macro, RowParser}

  case class ContributorWithLinks(id: Long, name: Option[String], road: Option[String], addressComplement: Option[String],
                                  cityCode: Option[String], postalCode: Option[String], phoneTel: Option[String],
                                  mobile: Option[String], fax: Option[String], email: Option[String], siret: Option[String],
                                  comments: Option[String], sandre: Option[String], legalRepresentative: Option[Long],
                                  structureType: Option[Int])

  object ContributorWithLinks {
    val parser: RowParser[ContributorWithLinks] = Macro.parser[ContributorWithLinks]("codeintervenant", "nom", "rue",
      "complementadresse", "codecommune", "codepostal", "telephone", "portable", "fax", "email", "siret", "commentaire",
      "codesandre", "representantlegal", "typestructure")
  }

  case class Contributor(name: Option[String], department: Option[String])

  object Contributor {
    val parser: RowParser[Contributor] = Macro.parser[Contributor]("nom", "departement")
  }
}

package itf {

  import anorm.SqlStringInterpolation
  import com.google.inject.ImplementedBy
  import javax.inject.Inject
  import model.ContributorWithLinks
  import play.api.db.Database

  @ImplementedBy(classOf[AnormContributorsDao])
  trait ContributorsDao {
    def getWithId(id: Int): Option[ContributorWithLinks]
  }

  class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
    def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
      SQL"select * from intervenants where codeintervenant = $id".as(ContributorWithLinks.parser.singleOpt)
    }
  }
}
