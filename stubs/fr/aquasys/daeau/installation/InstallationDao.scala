// Stand-in for the maker's private data library: an installation (aep_installations) with its links, its types and its DAO.
package fr.aquasys.daeau.installation

package domain {

  import anorm.SqlParser.get
  import anorm.{RowParser, ~}
  import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample

  case class InstallationGeo(parcel: Option[String], section: Option[String])

  case class InstallationContributor(idContributor: Option[Long], contributorType: Option[Long])

  case class InstallationType(id: Int, name: String)

  case class InstallationWithLinks(id: Option[Int], code: Option[String], name: Option[String], installationType: Option[Int],
                                   townCode: Option[String], location: Option[String], x: Option[Double], y: Option[Double],
                                   projection: Option[Double], comments: Option[String], managementCode: Option[Long],
                                   subManagementCode: Option[Long], ownerCode: Option[Int],
                                   link_geo: Option[Seq[InstallationGeo]] = None,
                                   link_sampleCharacteristics: Option[Seq[InstallationSample]] = None,
                                   link_contributors: Option[Seq[InstallationContributor]] = None)

  object InstallationWithLinks {
    val parser: RowParser[InstallationWithLinks] = get[Option[Int]]("codeinstallation") ~ get[Option[String]]("identifiant") ~
      get[Option[String]]("nom") ~ get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") ~
      get[Option[String]]("localisation") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Double]]("typeprojection") ~ get[Option[String]]("commentaire") ~ get[Option[Long]]("codeuge") ~
      get[Option[Long]]("codesousuge") ~ get[Option[Int]]("codeproprietaire") map {
      case id ~ code ~ name ~ installationType ~ townCode ~ location ~ x ~ y ~ projection ~ comments ~ managementCode ~
        subManagementCode ~ ownerCode => InstallationWithLinks(id, code, name, installationType, townCode, location, x, y,
        projection, comments, managementCode, subManagementCode, ownerCode)
    }
  }
}

package itf {

  import anorm.{Macro, SqlStringInterpolation}
  import com.google.inject.ImplementedBy
  import domain.{InstallationContributor, InstallationGeo, InstallationType, InstallationWithLinks}
  import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
  import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormInstallationDao])
  trait InstallationDao {
    def getWithLinks(id: Int): Option[InstallationWithLinks]
    def getInstallationTypes(): Seq[InstallationType]
  }

  class AnormInstallationDao @Inject()(database: Database, sandreCodeDao: SandreCodeDao) extends InstallationDao {
    def getWithLinks(id: Int): Option[InstallationWithLinks] = database.withConnection { implicit c =>
      SQL"select * from aep_installations where codeinstallation = $id".as(InstallationWithLinks.parser.singleOpt).map(_.copy(
        link_geo = Some(SQL"select parcelle, section from lien_installations_info_geo where codeinstallation = $id"
          .as(Macro.parser[InstallationGeo]("parcelle", "section").*)),
        link_sampleCharacteristics = Some(SQL"select * from agri_prel where codeinstallation = $id".as(InstallationSample.parser.*)),
        link_contributors = Some(SQL"select codeintervenant, typeintervenant from lien_installations_intervenants where codeinstallation = $id"
          .as(Macro.parser[InstallationContributor]("codeintervenant", "typeintervenant").*))))
    }

    // The installation types are the sandre list INSTALLATIONS.TYPE.
    def getInstallationTypes(): Seq[InstallationType] =
      sandreCodeDao.getSandreList("INSTALLATIONS.TYPE").map(code => InstallationType(code.code, code.name))
  }
}
