/*
 * Exports research results as a pretty-printed JSON array to a timestamped file under the
 * directory named by the EXPORT_DIRECTORY environment variable. The injected LogUtil handles
 * technical logging, and JobLogUtil records progress against a job execution id. Each
 * ResearchResult becomes one JSON object with fixed keys. The file is flagged as processed for the
 * job only after it has been written.
 */
package norraTor.builder

import java.io.{File, FileWriter}
import javax.inject.Inject

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import norraTor.domain.ResearchResult

class BuilderJSON @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil) {

  /**
   * Returns Unit, so the caller never learns whether it succeeded; success and failure show up
   * only in the job log and the logger.
   */
  def buildJSON(researchResults: Seq[ResearchResult], name: String, additionalPath: String, jobExecutionId: Long): Unit = {
    // When the variable is unset, no directory or file is touched and only error entries are
    // logged.
    sys.env.get("EXPORT_DIRECTORY") match {
      case Some(directoryPath) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Création du fichier JSON", "")
        
        val baseDir = StringUtil.getPath(directoryPath)
        val directory = StringUtil.getPath(baseDir + additionalPath)
        // mkdirs returns false when the directory already exists, so the message is logged only on
        // actual creation.
        if (new File(directory).mkdirs()) {
          LogUtil.info("Create directory " + directory)
        }

        // The millisecond suffix separates repeated exports: name "export" at 12345 ms gives
        // "export_12345.json".
        val fileName = s"${name}_${DateTime.now().getMillis}.json"
        val file = new File(directory + File.separator + fileName)
        
        try {
          val jsonData = researchResults.map { rr =>
            Json.obj(
              "code" -> rr.code,
              "name" -> rr.name,
              "townCode" -> rr.townCode,
              "townName" -> rr.townName,
              "x" -> rr.x,
              "y" -> rr.y,
              "z" -> rr.z,
              "projection" -> rr.projection,
              "startDate" -> rr.startDate,
              "endDate" -> rr.endDate,
              "paramCode" -> rr.paramCode,
              "paramName" -> rr.paramName,
              "lastResult" -> rr.lastResult,
              "dateLastResult" -> rr.dateLastResult,
              "min" -> rr.min,
              "dateMin" -> rr.dateMin,
              "mean" -> rr.mean,
              "max" -> rr.max,
              "dateMax" -> rr.dateMax,
              "p90" -> rr.p90,
              "dateP90" -> rr.dateP90,
              "unitCode" -> rr.unitCode,
              "unitSymbol" -> rr.unitSymbol,
              "supportCode" -> rr.supportCode,
              "supportName" -> rr.supportName,
              "fractionCode" -> rr.fractionCode,
              "fractionName" -> rr.fractionName,
              "threshold0" -> rr.threshold0,
              "threshold1" -> rr.threshold1,
              "threshold2" -> rr.threshold2,
              "threshold3" -> rr.threshold3,
              "threshold4" -> rr.threshold4,
              "valueThreshold1" -> rr.valueThreshold1,
              "valueThreshold2" -> rr.valueThreshold2,
              "valueThreshold3" -> rr.valueThreshold3,
              "valueThreshold4" -> rr.valueThreshold4
            )
          }

          val writer = new FileWriter(file)
          // The finally block closes the writer even if writing fails. An empty result sequence
          // still produces a file containing [].
          try writer.write(Json.prettyPrint(Json.toJson(jsonData))) finally writer.close()
          
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Fichier JSON créé avec succès: ${file.getPath}", "", file.getName)
          // Reached only after a successful write, because an exception skips straight to the
          // catch.
          JobLogUtil.setFileProcessed(file, jobExecutionId)

        } catch {
          // Exceptions are logged and printed, not rethrown, so the method returns normally.
          case e: Exception =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Erreur lors de la création du fichier JSON: ${e.getMessage}", "")
            e.printStackTrace()
        }

      case _ =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Le répertoire d'export n'existe pas", "")
        LogUtil.error("Export directory undefined")
    }
  }
}
