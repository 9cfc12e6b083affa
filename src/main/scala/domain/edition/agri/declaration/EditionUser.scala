/*
 * Turns contributor data into a flat user record for a declaration edition, with every field an
 * optional string, and serializes it to JSON. Two auxiliary constructors build it, one from a
 * referential contributor with links and one from an updated contributor. Each looks up the city
 * name through an implicit CityDao and formats the phone numbers and SIRET through StringUtil.
 * Organization name and department come from an optional Contributor, and the companion object
 * supplies the Play JSON Format.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * siretUser holds the formatted SIRET, while unformatedSiretUser keeps the raw value.
 * organizationName and organizationDepartment default to None, so callers may leave them out.
 */
case class EditionUser(idUser : Option[Long],
                       nameUser : Option[String] ,
                       legalRepName: Option[String],
                       birthDateUser : Option[String],
                       addressUser : Option[String],
                       additionalAddressUser : Option[String],
                       cityUser : Option[String],
                       postalCodeUser : Option[String],
                       phoneUser : Option[String],
                       mobilePhoneUser : Option[String],
                       faxUser: Option[String],
                       emailUser : Option[String],
                       siretUser : Option[String],
                       unformatedSiretUser : Option[String],
                       pacageUser : Option[String],
                       commentUser : Option[String],
                       sandreUser: Option[String],
                       interlocutorAE : Option[String],
                       organizationName: Option[String] = None,
                       organizationDepartment: Option[String] = None
                      )
{
  /**
   * The id is always wrapped in Some, pacage is passed in by the caller, and the comment and
   * sandre values are read from the contributor. The city name comes from a CityDao lookup on the
   * contributor's city code.
   */
  def this(contributor: ContributorWithLinks,
           pacageUser: Option[String],
           birthDate: Option[DateTime],
           interlocutorAE : Option[String],
           organization: Option[Contributor],
           legalRepName: Option[String]
          )(implicit cityDao: CityDao) = {
    // A missing phone, mobile, fax or SIRET is formatted from an empty string, so those fields are
    // always Some. For the organization, None stays None, while a present organization with no
    // name gives Some("").
    this(Some(contributor.id),
      contributor.name,
      legalRepName,
      birthDate.map(_.toString("dd/MM/YYYY")),
      contributor.road,
      contributor.addressComplement,
      cityDao.getCityName(contributor.cityCode),
      contributor.postalCode,
      Some(StringUtil.formatPhoneNumber(contributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contributor.fax.getOrElse(""))),
      contributor.email,
      Some(StringUtil.formatSiret(contributor.siret.getOrElse(""))),
      contributor.siret,
      pacageUser,
      contributor.comments,
      contributor.sandre,
      interlocutorAE,
      organization.map(_.name.getOrElse("")),
      organization.map(_.department.getOrElse(""))
    )
  }

  /**
   * Unlike the other constructor, the id is passed on as an Option and pacage is read from the
   * updated contributor. The caller supplies sandre, and commentUser is always Some("").
   */
  def this(updatedContributor: UpdatedContributorWithLinks, birthDate: Option[DateTime],
           sandre: Option[String], interlocutorAE : Option[String],
           organization: Option[Contributor], legalRepName: Option[String])(implicit cityDao: CityDao) = {
    this(
      updatedContributor.idContributor,
      updatedContributor.name,
      legalRepName,
      birthDate.map(_.toString("dd/MM/YYYY")),
      updatedContributor.road,
      updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode),
      updatedContributor.postalCode,
      Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email,
      Some(StringUtil.formatSiret(updatedContributor.siret.getOrElse(""))),
      updatedContributor.siret,
      updatedContributor.pacage,
      Some(""), // commentUser left empty
      sandre,
      interlocutorAE,
      organization.map(_.name.getOrElse("")),
      organization.map(_.department.getOrElse(""))
    )
  }
}

object EditionUser {
  /**
   * The Format is derived from the case class fields and used both to read and to write
   * EditionUser as JSON.
   */
  implicit val format: Format[EditionUser] = Jsonx.formatCaseClass[EditionUser]
}
