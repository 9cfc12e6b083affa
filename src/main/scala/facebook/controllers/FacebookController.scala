package facebook.controllers

import javax.inject.Inject

import facebook.client.FacebookPageClient
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.JobLogUtil

/**
 * Publishes the message of a job as a post of the Facebook page.
 */
class FacebookController @Inject()(facebookPageClient: FacebookPageClient) {

  def execute(message: JobInput): Unit = {
    val postId = facebookPageClient.publish(message.message)
    JobLogUtil.log(message.jobExecutionId, JobState.SUCCESS, s"Post $postId published on Facebook", "")
  }
}
