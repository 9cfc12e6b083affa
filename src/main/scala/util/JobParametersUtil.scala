/*
 * Helpers for job runs: a case-insensitive data type check, logging that happens only when an
 * execution id is present, and the choice of files in a directory to import. File choice goes
 * through three steps: a manual import short-circuits with a placeholder, the filter (or the
 * extension when no filter is set) selects names by one of three pattern forms, and the result may
 * then drop names the job log already records as processed.
 */
package util

import java.io.File

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.utils.JobLogUtil

object JobParametersUtil {

  /**
   * Comparison ignores case on both sides; no data types gives false.
   */
  def hasDataType(parameters: JobParameters, dataType: String): Boolean = {
    parameters.dataTypes match {
      case Some(dataTypes) => dataTypes.exists(d => d.toLowerCase == dataType.toLowerCase)
      case None => false
    }
  }

  /**
   * Does nothing when the execution id is None.
   */
  def jobLog(jobExecutionId: Option[Long],  state: String, text: String, code: String, name: String)
              (implicit JobLogUtil: JobLogUtil): Unit = {
    if(jobExecutionId.isDefined)
      JobLogUtil.log(jobExecutionId.get, state, text, code, name)
  }

  def getFilesToProcess(dir: String, jobParameters: JobParameters, filter: Option[String],
                         dontProcessFilesInLogs: Option[Boolean], extension: String)
                        (implicit JobLogUtil: JobLogUtil): Seq[File] = {
    // A manual import never reads the directory and returns one empty-path placeholder file.
    if (jobParameters.isManualImport.getOrElse(false)) {
      Seq(new File(""))
    } else {
      val filterUsed = filter.getOrElse(extension)

      // "*csv*" searches "CSV" in upper-cased names; a lone "*" fails the length test and so
      // reaches the next branch, where it splits into two empty parts and matches every file.
      val filteredFiles = if (filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1) {
        val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase
        // listFiles yields null for a missing directory, turned here into no files.
        val testFiles = Option(new File(dir).listFiles).getOrElse(Array[File]())
        testFiles.filter(f => f.getName.toUpperCase.contains(searchValue)).toSeq
      } else if (filterUsed.contains("*")) {
        // "data*.csv" gives starts "data" and ends ".csv"; "data*" keeps its empty last part, so it
        // gives starts "data" and ends "".
        val splitted = filterUsed.split("\\*", -1).toSeq
        val starts = if (splitted.nonEmpty) splitted.head else filterUsed
        // Only the first two parts count: "a*b*c" gives starts "a" and ends "b".
        val ends = if (splitted.length > 1) splitted(1) else ""
        // Only this branch logs a missing directory, as NOTHING_TO_DO, and returns the empty-path
        // placeholder; the other branches find no file in it.
        if (!new File(dir).isDirectory) {
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "Le dossier n'existe pas " + dir, "")
          Seq(new File(""))
        } else {
          val testFiles = new File(dir).listFiles
          testFiles.filter(f =>
            if (splitted.length == 1) f.getName == filterUsed
            else f.getName.startsWith(starts) && f.getName.endsWith(ends)
          ).toSeq
        }
      } else {
        // Without any "*" the name must equal the filter exactly, case included.
        Option(new File(dir).listFiles).getOrElse(Array[File]()).filter(f => f.getName == filterUsed).toSeq
      }

      // None is treated as false, so no log lookup happens.
      if (dontProcessFilesInLogs.contains(true)) {
        val processedFiles = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
        // The map is run for its logging only; each already processed file gets a NOTHING_TO_DO
        // entry before being dropped.
        filteredFiles.map(f => {
          if (processedFiles.contains(f.getName)) {
            JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO,
              "The file has already been processed " + f.getName, "")
          }
        })
        filteredFiles.filter(f => !processedFiles.contains(f.getName))
      } else filteredFiles
    }
  }
}
