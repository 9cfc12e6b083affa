// Stand-in for the client of Facebook's page publishing service, which can't be reached here: each post is kept as a JSON line in the folder of the setting facebook.postsDirectory.
package facebook.client

import java.io.{File, FileWriter}
import java.util.UUID

import javax.inject.Inject
import play.api.Configuration
import play.api.libs.json.Json

class FacebookPageClient @Inject()(configuration: Configuration) {

  private val directory = new File(configuration.get[String]("facebook.postsDirectory"))

  // Publishes the post on the page and returns its id.
  def publish(message: String): String = synchronized {
    val id = UUID.randomUUID().toString
    directory.mkdirs()
    val writer = new FileWriter(new File(directory, "posts.json"), true)
    try writer.write(Json.obj("id" -> id, "message" -> message).toString + "\n") finally writer.close()
    id
  }
}
