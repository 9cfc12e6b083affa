// Stand-in for the maker's private job library: Anorm implementations of the job DAOs.
package fr.aquasys.daeau.job.anorm

import java.io.File
import java.sql.Connection

import anorm.SqlParser.{scalar, str}
import anorm.SqlStringInterpolation
import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao, JobFileDao, JobLogsDao}
import fr.aquasys.daeau.job.model.{Job, JobExecution, JobLog}
import javax.inject.Inject
import play.api.db.Database

class AnormJobDao @Inject()(database: Database) extends JobDao {
  def find(id: Long): Option[Job] = database.withConnection { implicit c =>
    SQL"select id, jobtype from jobs where id = $id".as(Job.parser.singleOpt)
  }

  def findByExecution(jobExecutionId: Long): Option[Job] = database.withConnection { implicit c =>
    SQL"select j.id, j.jobtype from jobs j join jobs_execution e on e.job_id = j.id where e.id = $jobExecutionId"
      .as(Job.parser.singleOpt)
  }

  def delete(id: Long, login: String): Int = database.withConnection { implicit c =>
    SQL"delete from jobs where id = $id".executeUpdate()
  }
}

class AnormJobExecutionDao @Inject()(database: Database) extends JobExecutionDao {
  def getByJobId(jobId: Long): Seq[JobExecution] = database.withConnection { implicit c =>
    SQL"select id from jobs_execution where job_id = $jobId order by id".as(JobExecution.parser.*)
  }

  def isAborted(jobExecutionId: Long): Boolean = database.withConnection { implicit c =>
    SQL"select abort from jobs_execution where id = $jobExecutionId".as(scalar[Boolean].singleOpt).contains(true)
  }
}

class AnormJobLogsDao @Inject()(database: Database) extends JobLogsDao {
  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog] = database.withConnection { implicit c =>
    SQL"select value from jobs_logs where jobexecution_id = $jobExecutionId order by id".as(JobLog.parser.*)
  }

  def insert(jobExecutionId: Long, state: String, value: String, code: String, fileName: Option[String]): Unit =
    database.withConnection { implicit c => AnormJobLogsDao.insert(jobExecutionId, state, value, code, fileName) }
}

object AnormJobLogsDao {
  def insert(jobExecutionId: Long, state: String, value: String, code: String, fileName: Option[String])(implicit c: Connection): Unit =
    SQL"""insert into jobs_logs(jobexecution_id, date, state, value, code, filename)
          values ($jobExecutionId, now(), $state, $value, $code, $fileName)""".executeUpdate()
}

class AnormJobFileDao @Inject()(database: Database) extends JobFileDao {
  def add(jobExecutionId: Long, file: File, fileType: Int): Unit = database.withConnection { implicit c =>
    SQL"""insert into jobs_files(jobexecution_id, filename, filepath, filetype)
          values ($jobExecutionId, ${file.getName}, ${file.getPath}, $fileType)""".executeUpdate()
  }

  // The names recorded for every execution of the job that owns jobExecutionId.
  def getFileNamesOfJob(jobExecutionId: Long, fileType: Int): Seq[String] = database.withConnection { implicit c =>
    SQL"""select f.filename from jobs_files f join jobs_execution e on e.id = f.jobexecution_id
          where f.filetype = $fileType and e.job_id = (select job_id from jobs_execution where id = $jobExecutionId)"""
      .as(str("filename").*)
  }
}
