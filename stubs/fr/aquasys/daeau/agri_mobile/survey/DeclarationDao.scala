// Stand-in for the maker's private data library: declarations (agri_declarations) and their points.
package fr.aquasys.daeau.agri_mobile.survey

package domain {

  import anorm.SqlParser.get
  import anorm.{Macro, RowParser, ~}

  // A point of a declaration (agri_declarations_pt_prel); stateCode 1 is a used point.
  case class DeclarationInstallationWithLinks(idExploitation: Long, idInstallation: Long, stateCode: Option[Int])

  object DeclarationInstallationWithLinks {
    val parser: RowParser[DeclarationInstallationWithLinks] = Macro.parser[DeclarationInstallationWithLinks](
      "codeexploitation", "codeinstallation", "codeetat")
  }

  case class DeclarationWithLinks(idDeclaration: Long, idSurvey: Long, idExploitation: Option[Long], comment: Option[String],
                                  link_declarationInstallation: Option[Seq[DeclarationInstallationWithLinks]] = None)

  object DeclarationWithLinks {
    val parser: RowParser[DeclarationWithLinks] = get[Long]("id") ~ get[Long]("enqueteid") ~
      get[Option[Long]]("codeexploitation") ~ get[Option[String]]("commentaires") map {
      case id ~ idSurvey ~ idExploitation ~ comment => DeclarationWithLinks(id, idSurvey, idExploitation, comment)
    }
  }
}

package itf {

  import anorm.SqlStringInterpolation
  import com.google.inject.ImplementedBy
  import domain.{DeclarationInstallationWithLinks, DeclarationWithLinks}
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormDeclarationDao])
  trait DeclarationDao {
    def getDeclaration(id: Long): Option[DeclarationWithLinks]
  }

  class AnormDeclarationDao @Inject()(database: Database) extends DeclarationDao {
    def getDeclaration(id: Long): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
      SQL"select * from agri_declarations where id = $id".as(DeclarationWithLinks.parser.singleOpt).map(declaration =>
        declaration.copy(link_declarationInstallation = Some(
          SQL"""select * from agri_declarations_pt_prel where enqueteid = ${declaration.idSurvey}
                and codeexploitation = ${declaration.idExploitation} order by codeinstallation"""
            .as(DeclarationInstallationWithLinks.parser.*))))
    }
  }
}
