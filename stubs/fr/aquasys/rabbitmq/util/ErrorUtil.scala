// Stand-in for the maker's private error helper: the in-band JSON error that the RPC handlers answer.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int): String = Json.obj("error" -> code, "message" -> message).toString
}
