package support

import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Connection, DriverManager}
import java.util.UUID

import com.rabbitmq.client.{AMQP, ConnectionFactory}
import com.typesafe.config.ConfigFactory
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder

import scala.concurrent.Await
import scala.concurrent.duration._

/** The program as it starts, with the database and the broker of conf/application.conf. */
object TestSupport {
  private val conf = ConfigFactory.load()

  // Guice builds the application from the root Module, as Play does at start.
  def startApplication(): Application = new GuiceApplicationBuilder().build()

  // The application that the tests share; it runs until the tests end.
  lazy val app: Application = startApplication()

  def stopApplication(app: Application): Unit = Await.result(app.stop(), 30.seconds)

  def withConnection[A](block: Connection => A): A = {
    val db = conf.getConfig("db.default")
    val connection = DriverManager.getConnection(db.getString("url"), db.getString("username"), db.getString("password"))
    try block(connection) finally connection.close()
  }

  // Runs the statements in turn; one string may hold several statements separated by ';'.
  def sql(statements: String*): Unit = withConnection(c => statements.foreach(c.createStatement().execute(_)))

  // (state, value) of each line that the job execution logged, in order.
  def jobLogs(jobExecutionId: Long): List[(String, String)] = withConnection { c =>
    val rs = c.createStatement().executeQuery(s"select state, value from jobs_logs where jobexecution_id = $jobExecutionId order by id")
    Iterator.continually(rs).takeWhile(_.next()).map(r => (r.getString(1), r.getString(2))).toList
  }

  private lazy val broker = {
    val factory = new ConnectionFactory()
    factory.setHost(conf.getString("rabbitmq.host"))
    factory.setPort(conf.getInt("rabbitmq.port"))
    factory.setUsername(conf.getString("rabbitmq.username"))
    factory.setPassword(conf.getString("rabbitmq.password"))
    factory.newConnection()
  }

  val exchange: String = conf.getString("rabbitmq.exchange")

  def publish(routingKey: String, body: String): Unit = {
    val channel = broker.createChannel()
    try channel.basicPublish(exchange, routingKey, null, body.getBytes(UTF_8)) finally channel.close()
  }

  // An RPC call: publishes with a reply queue and waits for the answer of the same correlation id.
  def call(routingKey: String, body: String, timeout: FiniteDuration = 30.seconds): String = {
    val channel = broker.createChannel()
    try {
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      channel.basicPublish(exchange, routingKey,
        new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId).build(), body.getBytes(UTF_8))
      val deadline = timeout.fromNow
      var answer: Option[String] = None
      while (answer.isEmpty && deadline.hasTimeLeft()) {
        Option(channel.basicGet(replyQueue, true)) match {
          case Some(delivery) if delivery.getProps.getCorrelationId == correlationId => answer = Some(new String(delivery.getBody, UTF_8))
          case Some(_) =>
          case None => Thread.sleep(100)
        }
      }
      answer.getOrElse(throw new AssertionError(s"No answer on $routingKey within $timeout"))
    } finally channel.close()
  }

  // Waits, within the timeout, for the condition to hold.
  def eventually(condition: => Boolean, timeout: FiniteDuration = 30.seconds): Boolean = {
    val deadline = timeout.fromNow
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(200)
    condition
  }
}
