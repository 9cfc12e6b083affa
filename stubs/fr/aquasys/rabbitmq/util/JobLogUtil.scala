// Stand-in for the maker's private messaging library: the static job log, written to the same table as fr.aquasys.utils.JobLogUtil.
package fr.aquasys.rabbitmq.util

import java.sql.{Connection, DriverManager}

import com.typesafe.config.ConfigFactory
import fr.aquasys.daeau.job.anorm.AnormJobLogsDao

object JobLogUtil {

  def log(jobExecutionId: Long, state: String, value: String, code: String): Unit =
    withConnection(implicit c => AnormJobLogsDao.insert(jobExecutionId, state, value, code, None))

  // An object has no injected pool: it opens a connection on db.default of application.conf.
  private def withConnection[A](block: Connection => A): A = {
    val conf = ConfigFactory.load().getConfig("db.default")
    val connection = DriverManager.getConnection(conf.getString("url"), conf.getString("username"), conf.getString("password"))
    try block(connection) finally connection.close()
  }
}
