// Stand-in for the maker's private job library: rows of jobs, jobs_execution and jobs_logs.
package fr.aquasys.daeau.job.model

import anorm.{Macro, RowParser}

case class Job(id: Long, jobType: Option[String])

object Job {
  val parser: RowParser[Job] = Macro.parser[Job]("id", "jobtype")
}

case class JobExecution(id: Long)

object JobExecution {
  val parser: RowParser[JobExecution] = Macro.parser[JobExecution]("id")
}

case class JobLog(value: Option[String])

object JobLog {
  val parser: RowParser[JobLog] = Macro.parser[JobLog]("value")
}
