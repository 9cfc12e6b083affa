// Stand-in for the maker's private utilities: the job log of an execution (log rows, processed files, abort check).
package fr.aquasys.utils

import java.io.File

import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobFileDao, JobLogsDao}
import javax.inject.Inject

class JobLogUtil @Inject()(jobLogsDao: JobLogsDao, jobFileDao: JobFileDao, jobExecutionDao: JobExecutionDao) {

  def log(jobExecutionId: Long, state: String, value: String, code: String): Unit =
    jobLogsDao.insert(jobExecutionId, state, value, code, None)

  def log(jobExecutionId: Long, state: String, value: String, code: String, fileName: String): Unit =
    jobLogsDao.insert(jobExecutionId, state, value, code, Some(fileName))

  def setFileProcessed(file: File, jobExecutionId: Long): Unit =
    jobFileDao.add(jobExecutionId, file, JobLogUtil.PROCESSED_FILE)

  // Files processed by any execution of the job, so that a rerun skips them.
  def getProcessedFileNames(jobExecutionId: Long): Seq[String] =
    jobFileDao.getFileNamesOfJob(jobExecutionId, JobLogUtil.PROCESSED_FILE)

  def checkExecutionAbort(jobExecutionId: Long): Unit =
    if (jobExecutionDao.isAborted(jobExecutionId)) throw new Exception(s"Execution $jobExecutionId aborted")
}

object JobLogUtil {
  // jobs_files.filetype of a processed file; the callers of JobFileDao.add pass their own type.
  val PROCESSED_FILE = 0
}
