/*
 * Checks through the message broker that only the Facebook export routing key makes the app append
 * a post. Two messages with unique texts are published, the first on another key, and the posts
 * file under FACEBOOK_POSTS_DIRECTORY is polled until the second text shows.
 */
package controllers

import java.io.File
import java.nio.file.Files
import java.util.UUID

import anorm.SqlStringInterpolation

import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import support.TestSupport._

import scala.jdk.CollectionConverters._

class ExportJobControllerTest {

  private val posts = new File(sys.env("FACEBOOK_POSTS_DIRECTORY"), "posts.json")

  private def postMessages() =
    // Each line of posts.json is parsed as one JSON object and its "message" read; a missing file
    // counts as no posts, so polling before the first post doesn't fail.
    if (posts.exists) Files.readAllLines(posts.toPath).asScala.map(line => (Json.parse(line) \ "message").as[String]) else Nil

  @Test
  def facebookJobPostsTheMessageAndOtherKeysAreDropped(): Unit = {
    app
    val dropped = s"dropped ${UUID.randomUUID()}"
    val posted = s"posted ${UUID.randomUUID()}"
    publish("export.job.other", Json.obj("jobExecutionId" -> -1, "message" -> dropped).toString)
    publish(ExportRouting.EXPORT_JOB_FACEBOOK, Json.obj("jobExecutionId" -> -1, "message" -> posted).toString)
    // One consumer takes the messages in order: once the second is posted, the first was handled.
    assertTrue(eventually(postMessages().contains(posted)))
    assertFalse(postMessages().contains(dropped))
    // Both messages use execution -1, so the log rows they leave are removed here.
    withConnection { implicit c => SQL"delete from jobs_logs where jobexecution_id = -1".executeUpdate() }
  }
}
