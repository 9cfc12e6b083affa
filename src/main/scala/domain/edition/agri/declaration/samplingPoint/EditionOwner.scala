/*
 * Turns a referential contact into the owner block of a sampling point edition, resolving civility
 * and city to labels and reformatting the phone numbers.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.StringUtil
import play.api.libs.json.Format
import util.EditionUtil

/**
 * The owner of a sampling point. Unset fields are Some("") so they show as blank text.
 */
case class EditionOwner(idOwner: Option[Int] = Some(-1),
                        civilityOwner: Option[String] = Some(""),
                        nameOwner: Option[String] = Some(""),
                        addressOwner: Option[String] = Some(""),
                        additionalAddressOwner: Option[String] = Some(""),
                        cityOwner: Option[String] = Some(""),
                        postalCodeOwner: Option[String] = Some(""),
                        phoneOwner: Option[String] = Some(""),
                        mobilePhoneOwner: Option[String] = Some(""),
                        faxOwner: Option[String] = Some(""),
                        emailOwner: Option[String] = Some("")) {

  /**
   * Civility, city and the three phones are wrapped in Some. A contact with no civility is looked
   * up with code -1, and a missing phone is formatted from "". postalCodeOwner takes the contact's
   * postalBox, while name, address and email pass through and may be None, unlike the blank
   * defaults.
   */
  def this(contact: Contact)(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    Some(contact.id),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("CONTACTS.CIVILITE", contact.civility.getOrElse(-1)))),
    contact.name, contact.address, contact.additionalAddress, cityDao.getCityName(contact.cityCode), contact.postalBox,
    Some(StringUtil.formatPhoneNumber(contact.phoneTel.getOrElse(""))),
    Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
    Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
    contact.email)
}

object EditionOwner {
  /**
   * Each field is written under its own name as a JSON key.
   */
  implicit val format: Format[EditionOwner] = Jsonx.formatCaseClass[EditionOwner]
}
