// Stand-in for the maker's private referential library: a contact (the model of the project's dao.itf.ContactDao).
package fr.aquasys.daeau.referentials.contact

import anorm.{Macro, RowParser}

// identifier is the contact's code in the national referential (SANDRE).
case class Contact(id: Int, identifier: Option[String] = None)

object Contact {
  val parser: RowParser[Contact] = Macro.parser[Contact]("codecontact", "identifiant")
}
