// Stand-in for the maker's private messaging library: the input of a job message.
package fr.aquasys.rabbitmq.domain

import play.api.libs.json.{Json, Reads}

case class JobInput(jobExecutionId: Long, message: String)

object JobInput {
  implicit val reads: Reads[JobInput] = Json.reads[JobInput]
}
