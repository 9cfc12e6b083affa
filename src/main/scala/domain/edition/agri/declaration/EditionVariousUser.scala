/*
 * Turns a contact, an exploitation contributor or an updated contributor into one flat record of
 * display strings for an edition. Each auxiliary constructor resolves coded values through the
 * implicit SandreCodeDao and CityDao: civility and contributor type become sandre labels, and the
 * city code becomes a city name. It also formats phone numbers, then hands everything to the
 * primary constructor. The companion's Format serialises the result as JSON.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import play.api.libs.json.Format
import util.EditionUtil

/**
 * Every field defaults to a Some, so an instance built with no arguments has id -1 and empty
 * strings rather than None.
 */
case class EditionVariousUser (idVariousUser: Option[Int] = Some(-1),
                               jobUser: Option[String] = Some(""),
                               civilityVariousUser: Option[String] = Some(""),
                               nameVariousUser: Option[String] = Some(""),
                               birthDateVariousUser: Option[String] = Some(""),
                               addressVariousUser: Option[String] = Some(""),
                               additionalAddressVariousUser: Option[String] = Some(""),
                               cityVariousUser: Option[String] = Some(""),
                               postalCodeVariousUser: Option[String] = Some(""),
                               phoneVariousUser: Option[String] = Some(""),
                               mobilePhoneVariousUser: Option[String] = Some(""),
                               faxVariousUser: Option[String] = Some(""),
                               emailVariousUser: Option[String] = Some("")){

  /**
   * Leaves jobUser as None because no contributor type is known here. A missing civility is looked
   * up as code -1 under "CONTACTS.CIVILITE", and the label is always wrapped in Some. A missing
   * phone, mobile or fax becomes "" before formatting, so those three fields are always Some.
   */
  def this(contact: Contact)(
      implicit sandreCodeDao: SandreCodeDao,
      cityDao: CityDao ) =
    this (
      Some(contact.id),
      None,
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE",
        contact.civility.map( _.toInt ).getOrElse(-1)))),
      contact.name,
      contact.birthdate.map(_.toString("dd/MM/YYYY")),
      contact.address,
      contact.additionalAddress,
      cityDao.getCityName(contact.cityCode),
      contact.postalBox,
      Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
      contact.email
    )

  /**
   * Same mapping as the contact-only constructor. The difference is that jobUser is the label of
   * contributorType, read from the "EXPLOITATIONS.TYPEINTERVENANT" codes.
   */
  def this(contact: Contact, contributorType: Int)(
      implicit sandreCodeDao: SandreCodeDao,
      cityDao: CityDao ) =
    this (
      Some(contact.id),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("EXPLOITATIONS.TYPEINTERVENANT", contributorType))),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE",
        contact.civility.map( _.toInt ).getOrElse(-1)))),
      contact.name,
      contact.birthdate.map(_.toString("dd/MM/YYYY")),
      contact.address,
      contact.additionalAddress,
      cityDao.getCityName(contact.cityCode),
      contact.postalBox,
      Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
      contact.email
    )

  /**
   * Identity and address come from the contact. The contributor supplies only the type code, and
   * code 2 is used when that code is absent.
   */
  def this(exploitaitonContributor: ExploitationContributor,contact: Contact)(
      implicit sandreCodeDao: SandreCodeDao,
      cityDao: CityDao ) =
    this (
      Some(contact.id),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("EXPLOITATIONS.TYPEINTERVENANT",
        exploitaitonContributor.contributorType.getOrElse(2)))),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE",
        contact.civility.map( _.toInt ).getOrElse(-1)))),
      contact.name,
      contact.birthdate.map(_.toString("dd/MM/YYYY")),
      contact.address,
      contact.additionalAddress,
      cityDao.getCityName(contact.cityCode),
      contact.postalBox,
      Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
      contact.email
    )

  /**
   * The id, name, address, city, postal code, phones and email come from the updated contributor;
   * its Long-like id is narrowed with toInt. Only civility and birth date come from the contact.
   */
  def this(updatedContributor: UpdatedContributorWithLinks, contact : Option[Contact], contributorType: Int)(
      implicit sandreCodeDao: SandreCodeDao,
      cityDao: CityDao ) =
    this(
      updatedContributor.idContributor.map(_.toInt),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("EXPLOITATIONS.TYPEINTERVENANT", contributorType))),
      contact match {
        // A present contact gets the same civility lookup as the other constructors, with -1 when
        // its civility is missing.
        case Some(contact) =>
          Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE",
            contact.civility.map(_.toInt).getOrElse(-1))))
        // With no contact, civility stays None instead of a label.
        case None =>  None
      },
      updatedContributor.name,
      contact match {
        // The birth date is formatted with the "dd/MM/YYYY" pattern only when both the contact and
        // its birth date exist.
        case Some(contact) => contact.birthdate.map(_.toString("dd/MM/YYYY"))
        case None =>  None
      },
      updatedContributor.road,
      updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode),
      updatedContributor.postalCode,
      Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email
    )

  /**
   * Behaves like the constructor that takes an optional contact, but has no contact source at all.
   * Civility and birth date are set to Some("") rather than None, so their JSON values can differ
   * from the case where that constructor gets None.
   */
  def this(updatedContributor: UpdatedContributorWithLinks, contributorType: Int)(
      implicit sandreCodeDao: SandreCodeDao,
      cityDao: CityDao ) =
    this(
      updatedContributor.idContributor.map(_.toInt),
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("EXPLOITATIONS.TYPEINTERVENANT", contributorType))),
      Some(""),
      updatedContributor.name,
      Some(""),
      updatedContributor.road,
      updatedContributor.addressComplement,
      cityDao.getCityName(updatedContributor.cityCode),
      updatedContributor.postalCode,
      Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email
    )
}

object EditionVariousUser{

  /**
   * Jsonx derives reads and writes for all thirteen case-class fields by name, so renaming a field
   * changes the JSON key.
   */
  implicit val format: Format[EditionVariousUser] = Jsonx.formatCaseClass[EditionVariousUser]

}
