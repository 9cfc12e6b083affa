package ping

import javax.inject.Singleton

import com.rabbitmq.client.AMQP
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import play.api.libs.json.{JsValue, Json}

/**
 * Answers a ping call, so that a caller can see that the service is up.
 */
@Singleton
class PingController extends Model {

  override def getRoutingKey(): String = ExportRouting.PING

  override def execute(routingKey: String, message: JsValue, properties: AMQP.BasicProperties): Unit =
    reply(properties, Json.obj("ping" -> "pong").toString)
}
