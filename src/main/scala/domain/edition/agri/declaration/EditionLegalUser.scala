/*
 * Flattens contact data into an all-string legal-user record for edition output, serialized to
 * JSON through a Jsonx-derived format. Each builder reads the same two implicit lookups: the
 * civility code becomes its "CONTACTS.CIVILITE" sandre label and the city code becomes a city
 * name. Birthdates are written as "dd/MM/YYYY" text, and each phone, mobile and fax value goes
 * through StringUtil.formatPhoneNumber. The legal-user fields can come from a Contact or an
 * updated contributor, and the trailing user fields can be merged in from an EditionUser.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import util.EditionUtil

object EditionLegalUser {
  import play.api.libs.json._

  /**
   * Jsonx generates the format from the case class fields, so it follows any field that is added,
   * renamed or removed.
   */
  implicit val format: Format[EditionLegalUser] = Jsonx.formatCaseClass[EditionLegalUser]

  /**
   * Builds the same value as the secondary constructor that takes a contributor, civility and
   * birthdate. The civility Long is narrowed with toInt before the sandre lookup. A missing phone,
   * mobile or fax becomes "" before formatting, so those three fields are always Some.
   */
  def toEditionLegalUser(updatedContributor: UpdatedContributorWithLinks, civility: Long, birthdate: Option[DateTime])
                        (implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao): EditionLegalUser = {
    new EditionLegalUser(
      updatedContributor.idContributor, Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility.toInt))),
      updatedContributor.name, birthdate.map(_.toString("dd/MM/YYYY")), updatedContributor.road, updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode), updatedContributor.postalCode, Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))), Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email
    )
  }
}

/**
 * Legal-user fields default to Some("") and the id defaults to Some(-1), whereas the three user
 * fields default to None.
 */
case class EditionLegalUser(
  idLegalUser: Option[Long] = Some(-1),
  civilityLegalUser: Option[String] = Some(""),
  nameLegalUser: Option[String] = Some(""),
  birthDateLegalUser: Option[String] = Some(""),
  addressLegalUser: Option[String] = Some(""),
  additionalAddressLegalUser: Option[String] = Some(""),
  cityLegalUser: Option[String] = Some(""),
  postalCodeLegalUser: Option[String] = Some(""),
  phoneLegalUser: Option[String] = Some(""),
  mobilePhoneLegalUser: Option[String] = Some(""),
  faxLegalUser: Option[String] = Some(""),
  emailLegalUser: Option[String] = Some(""),
  nameUser: Option[String] = None,
  siretUser: Option[String] = None,
  pacageUser: Option[String] = None) {

  /**
   * A contact with no civility looks up code -1. The postal code field is filled from
   * contact.postalBox rather than from a postal-code field.
   */
  def this(contact: Contact)(implicit cityDao: CityDao, sandreCodeDao: SandreCodeDao) = this(
      Some(contact.id), Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", contact.civility.map(_.toInt).getOrElse(-1)))),
      contact.name, contact.birthdate.map(_.toString("dd/MM/YYYY")), contact.address, contact.additionalAddress, cityDao.getCityName(contact.cityCode), contact.postalBox,
      Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))), Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))), Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))), contact.email)

  /**
   * Here the civility and birthdate come from the caller rather than from the contributor.
   */
  def this(updatedContributor: UpdatedContributorWithLinks, civility: Long,
           birthdate: Option[DateTime])(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = {
    this(updatedContributor.idContributor, Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", civility.toInt))),
      updatedContributor.name, birthdate.map(_.toString("dd/MM/YYYY")), updatedContributor.road, updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode), updatedContributor.postalCode, Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))), Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email)
  }

  /**
   * Civility and birthdate are set to None, not to the Some("") defaults, so they stay None in the
   * JSON. Every other field is mapped as in the civility-taking constructor.
   */
  def this(updatedContributor: UpdatedContributorWithLinks)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = {
    this(updatedContributor.idContributor, None,
      updatedContributor.name, None, updatedContributor.road, updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode), updatedContributor.postalCode, Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))), Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email)
  }

  /**
   * Copies every legal-user field from legalUser and takes nameUser, siretUser and pacageUser from
   * user. Any user fields already set on legalUser are replaced.
   */
  def this(legalUser: EditionLegalUser, user: EditionUser) = this(idLegalUser = legalUser.idLegalUser, civilityLegalUser = legalUser.civilityLegalUser,
    nameLegalUser = legalUser.nameLegalUser, birthDateLegalUser = legalUser.birthDateLegalUser, addressLegalUser = legalUser.addressLegalUser,
    additionalAddressLegalUser = legalUser.additionalAddressLegalUser, cityLegalUser = legalUser.cityLegalUser, postalCodeLegalUser = legalUser.postalCodeLegalUser,
    phoneLegalUser = legalUser.phoneLegalUser, mobilePhoneLegalUser = legalUser.mobilePhoneLegalUser, faxLegalUser = legalUser.faxLegalUser, emailLegalUser = legalUser.emailLegalUser,
    nameUser = user.nameUser, siretUser = user.siretUser, pacageUser = user.pacageUser)

}
