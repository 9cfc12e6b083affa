// Stand-in for the maker's private referential library: a contact (the model of the project's dao.itf.ContactDao).
package fr.aquasys.daeau.referentials.contact

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

// identifier is the contact's code in the national referential (SANDRE).
case class Contact(id: Int, name: Option[String] = None, civility: Option[Int] = None, birthdate: Option[DateTime] = None,
                   address: Option[String] = None, additionalAddress: Option[String] = None, postalBox: Option[String] = None,
                   cityCode: Option[String] = None, phoneTel: Option[String] = None, mobile: Option[String] = None,
                   fax: Option[String] = None, email: Option[String] = None, identifier: Option[String] = None)

object Contact {
  val parser: RowParser[Contact] = Macro.parser[Contact]("codecontact", "nom", "civilite", "datenaissance", "adresse",
    "complementadresse", "codepostal", "codecommune", "telephone", "telportable", "fax", "email", "identifiant")
}
