/*
 * Reads and writes rows of contacts, keyed by codecontact. It also manages the three kinds of
 * links that point at a contact. Before a delete, getCountDelete tells whether links remain.
 * replace moves those links onto another contact. purge then removes every contact left with no
 * link. Each method opens its own connection, and only replace runs in a transaction.
 */
package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.ContactDao
import fr.aquasys.daeau.referentials.contact.Contact
import javax.inject.Inject
import play.api.db.Database

/**
 * A contact is referred to by exploitations (agri_exploitations_intervenants), installations (their owner) and
 * contributors (their legal representative): those links are what replace, purge and getCountDelete look at.
 */
class AnormContactDao @Inject()(database: Database) extends ContactDao {

  /**
   * singleOpt gives None for an unknown code and fails if the code matched more than one row.
   */
  override def get(code: Int): Option[Contact] = database.withConnection { implicit c =>
    SQL"select * from contacts where codecontact = $code".as(Contact.parser.singleOpt)
  }

  /**
   * Every contact is returned, ordered by code, so the result is stable across calls.
   */
  override def getAll(): Seq[Contact] = database.withConnection { implicit c =>
    SQL"select * from contacts order by codecontact".as(Contact.parser.*)
  }

  override def getCount(): Int = database.withConnection { implicit c =>
    SQL"select count(*) from contacts".as(scalar[Int].single)
  }

  /**
   * Every column is overwritten, so an empty option in the Contact writes null. The birthdate goes
   * through toDate before binding. The result is the number of rows changed, and 0 means no
   * contact has that id.
   */
  override def update(contact: Contact): Int = database.withConnection { implicit c =>
    SQL"""update contacts set nom = ${contact.name}, civilite = ${contact.civility}, datenaissance = ${contact.birthdate.map(_.toDate)},
          adresse = ${contact.address}, complementadresse = ${contact.additionalAddress}, codepostal = ${contact.postalBox},
          codecommune = ${contact.cityCode}, telephone = ${contact.phoneTel}, telportable = ${contact.mobile},
          fax = ${contact.fax}, email = ${contact.email}, identifiant = ${contact.identifier}
          where codecontact = ${contact.id}""".executeUpdate()
  }

  /**
   * The row is removed whether or not links still name it. Callers that must keep links intact
   * should check getCountDelete first.
   */
  override def delete(code: Int): Int = database.withConnection { implicit c =>
    SQL"delete from contacts where codecontact = $code".executeUpdate()
  }

  // The links that still refer to the contact.
  override def getCountDelete(code: Int): Int = database.withConnection { implicit c =>
    // The three counts are added in one statement. For example, 2 exploitation links, 1 owned
    // installation and 0 representations give 3, and a contact is deletable only at 0.
    SQL"""select (select count(*) from agri_exploitations_intervenants where codecontact = $code)
          + (select count(*) from aep_installations where codeproprietaire = $code)
          + (select count(*) from intervenants where representantlegal = $code)""".as(scalar[Int].single)
  }

  // Deletes the contacts that nothing refers to.
  override def purge(): Int = database.withConnection { implicit c =>
    // Each subquery drops nulls because in SQL, NOT IN against a list holding a null is never
    // true. Without that filter, a single null would stop every delete.
    SQL"""delete from contacts where codecontact not in (select codecontact from agri_exploitations_intervenants where codecontact is not null)
          and codecontact not in (select codeproprietaire from aep_installations where codeproprietaire is not null)
          and codecontact not in (select representantlegal from intervenants where representantlegal is not null)""".executeUpdate()
  }

  // Points the links of a contact at another one.
  override def replace(code: Int, newCode: Int): Int = database.withTransaction { implicit c =>
    // The three updates share one transaction, so either all the links move or none do. The sum of
    // rows changed is returned, for example 2 + 1 + 0 = 3. The old contact row itself stays, for
    // purge or delete to remove.
    SQL"update agri_exploitations_intervenants set codecontact = $newCode where codecontact = $code".executeUpdate() +
      SQL"update aep_installations set codeproprietaire = $newCode where codeproprietaire = $code".executeUpdate() +
      SQL"update intervenants set representantlegal = $newCode where representantlegal = $code".executeUpdate()
  }
}
