// Stand-in for the maker's private data library: a contact (contacts), read through the project's dao.itf.ContactDao.
package fr.aquasys.daeau.referentials.contact

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class Contact(id: Int, name: Option[String] = None, civility: Option[Int] = None, birthdate: Option[DateTime] = None,
                   address: Option[String] = None, additionalAddress: Option[String] = None, postalBox: Option[String] = None,
                   cityCode: Option[String] = None, phoneTel: Option[String] = None, mobile: Option[String] = None,
                   fax: Option[String] = None, email: Option[String] = None)

object Contact {
  val parser: RowParser[Contact] = Macro.parser[Contact]("codecontact", "nom", "civilite", "datenaissance", "adresse",
    "complementadresse", "codepostal", "codecommune", "telephone", "telportable", "fax", "email")
}
