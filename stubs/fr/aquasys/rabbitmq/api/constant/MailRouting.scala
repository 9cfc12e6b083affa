// Stand-in for the maker's private messaging library: the routing key of the mail service.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}
