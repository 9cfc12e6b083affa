// Stand-in for the maker's private job library: the DAOs of the job tables (Anorm over conf/schema.sql).
package fr.aquasys.daeau.job.itf

import java.io.File

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.anorm.{AnormJobDao, AnormJobExecutionDao, AnormJobFileDao, AnormJobLogsDao}
import fr.aquasys.daeau.job.model.{Job, JobExecution, JobLog}

@ImplementedBy(classOf[AnormJobDao])
trait JobDao {
  def find(id: Long): Option[Job]
  def findByExecution(jobExecutionId: Long): Option[Job]
  def delete(id: Long, login: String): Int
}

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  def getByJobId(jobId: Long): Seq[JobExecution]
  def isAborted(jobExecutionId: Long): Boolean
}

@ImplementedBy(classOf[AnormJobLogsDao])
trait JobLogsDao {
  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog]
  def insert(jobExecutionId: Long, state: String, value: String, code: String, fileName: Option[String]): Unit
}

@ImplementedBy(classOf[AnormJobFileDao])
trait JobFileDao {
  def add(jobExecutionId: Long, file: File, fileType: Int): Unit
  def getFileNamesOfJob(jobExecutionId: Long, fileType: Int): Seq[String]
}
