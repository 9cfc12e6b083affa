package dao

import anorm._
import anorm.SqlParser.scalar
import dao.itf.ContactDao
import fr.aquasys.daeau.referentials.contact.Contact
import javax.inject.Inject
import play.api.db.Database

/**
 * Contacts are rows of contacts; the exploitations' contributors (agri_exploitations_intervenants) refer to them.
 */
class AnormContactDao @Inject()(implicit database: Database) extends ContactDao {

  override def get(code: Int): Option[Contact] = database.withConnection { implicit c =>
    SQL"select codecontact, identifiant from contacts where codecontact = $code".as(Contact.parser.singleOpt)
  }

  override def getAll(): Seq[Contact] = database.withConnection { implicit c =>
    SQL"select codecontact, identifiant from contacts order by codecontact".as(Contact.parser.*)
  }

  override def getCount(): Int = database.withConnection { implicit c =>
    SQL"select count(*) from contacts".as(scalar[Int].single)
  }

  override def update(contact: Contact): Int = database.withConnection { implicit c =>
    SQL"update contacts set identifiant = ${contact.identifier} where codecontact = ${contact.id}".executeUpdate()
  }

  override def delete(code: Int): Int = database.withConnection { implicit c =>
    SQL"delete from contacts where codecontact = $code".executeUpdate()
  }

  // The links that keep the contact from being deleted.
  override def getCountDelete(code: Int): Int = database.withConnection { implicit c =>
    SQL"select count(*) from agri_exploitations_intervenants where codecontact = $code".as(scalar[Int].single)
  }

  // Deletes the contacts that nothing refers to.
  override def purge(): Int = database.withConnection { implicit c =>
    SQL"""delete from contacts where codecontact not in
          (select codecontact from agri_exploitations_intervenants where codecontact is not null)""".executeUpdate()
  }

  // Points the links of one contact at another.
  override def replace(code: Int, newCode: Int): Int = database.withConnection { implicit c =>
    SQL"update agri_exploitations_intervenants set codecontact = $newCode where codecontact = $code".executeUpdate()
  }
}
