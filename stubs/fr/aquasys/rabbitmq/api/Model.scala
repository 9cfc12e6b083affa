// Stand-in for the maker's private messaging library: a RabbitMQ consumer of one binding of the topic exchange.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

import com.rabbitmq.client.{AMQP, Channel, Connection, ConnectionFactory, DefaultConsumer, Envelope}
import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.inject.ApplicationLifecycle
import play.api.libs.json.{JsError, JsValue, Json}

import scala.concurrent.Future

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

abstract class Model {

  val logUtil = new LogUtil()

  private lazy val channel: Channel = Model.connection.createChannel()

  def getRoutingKey(): String

  def execute(routingKey: String, message: JsValue): Unit =
    message.validate[JobInput].fold(
      errors => logUtil.error("Error validate job input :\n" + JsError.toJson(errors)),
      jobInput => execute(routingKey, jobInput))

  def execute(routingKey: String, message: JobInput): Unit = logUtil.error("Bad routing key => " + routingKey)

  // A delivery with its AMQP properties; a consumer that answers calls overrides it and replies.
  def execute(routingKey: String, message: JsValue, properties: AMQP.BasicProperties): Unit = execute(routingKey, message)

  def handleError(e: Exception, jobExecutionId: Long): Unit = logUtil.printError(e)

  def sendTopic(routingKey: String, message: String): Unit =
    channel.basicPublish(Model.exchange, routingKey, null, message.getBytes(UTF_8))

  def reply(properties: AMQP.BasicProperties, message: String): Unit =
    Option(properties.getReplyTo).foreach(channel.basicPublish("", _,
      new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).contentType("application/json").build(),
      message.getBytes(UTF_8)))

  // Called by Guice once the subclass is built, so no delivery reaches a half-built consumer; it stops with the application.
  @Inject
  def consume(lifecycle: ApplicationLifecycle): Unit = {
    lifecycle.addStopHook(() => Future.successful(channel.close()))
    val queue = Model.exchange + "." + getRoutingKey()
    channel.queueDeclare(queue, true, false, false, null)
    channel.queueBind(queue, Model.exchange, getRoutingKey())
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit =
        Try(Json.parse(new String(body, UTF_8))) match {
          case Failure(e) => logUtil.error(s"Unreadable message on ${envelope.getRoutingKey} : ${e.getMessage}")
          case Success(message) =>
            try execute(envelope.getRoutingKey, message, properties)
            catch {
              case e: Exception => try (message \ "jobExecutionId").asOpt[Long] match {
                case Some(jobExecutionId) => handleError(e, jobExecutionId)
                case None => logUtil.printError(e)
              } catch { case NonFatal(t) => logUtil.printError(t) }
              case NonFatal(t) => logUtil.printError(t)
            }
        }
    })
    logUtil.info(s"${getClass.getSimpleName} consumes $queue")
  }
}

object Model {
  private val conf = ConfigFactory.load().getConfig("rabbitmq")

  val exchange: String = conf.getString("exchange")

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(conf.getString("host"))
    factory.setPort(conf.getInt("port"))
    factory.setUsername(conf.getString("username"))
    factory.setPassword(conf.getString("password"))
    val connection = factory.newConnection(Executors.newCachedThreadPool())
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, "topic", true)
    channel.close()
    connection
  }
}
