/*
 * Listens on the export job topic and hands each job whose routing key is the Facebook export key
 * to FacebookController; any other key is only logged.
 */
package controllers

import javax.inject.{Inject, Singleton}

import facebook.controllers.FacebookController
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.domain.JobInput

@Singleton
class ExportJobController @Inject()(implicit facebookController: FacebookController) extends Model {

  override def getRoutingKey(): String =
    ExportRouting.EXPORT_JOB_TOPIC

  override def execute(routingKey: String, message: JobInput) {
    routingKey match {
      case ExportRouting.EXPORT_JOB_FACEBOOK => facebookController.execute(message)
      case s: String => logUtil.info("Bad routing key => " + s)
    }
  }

}
