/*
 * Writes a sequence of ResearchResult records to a comma-separated file in the directory named by
 * the EXPORT_DIRECTORY environment variable, under an extra subpath. buildCSV resolves and creates
 * the target directory, writes one header line and then one line per record, and reports progress
 * and failures through the job log keyed by the execution id. escapeCsv quotes the text columns.
 * Nothing is thrown to the caller: a missing variable or a write error is only logged.
 */
package norraTor.builder

import java.io.{File, FileWriter, PrintWriter}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StringUtil}
import javax.inject.Inject
import org.joda.time.DateTime
import norraTor.domain.ResearchResult

class BuilderCSV @Inject() (implicit LogUtil : LogUtil, JobLogUtil: JobLogUtil) {

  /**
   * Quotes a value only when it holds a comma, double quote or newline, doubling any inner quotes;
   * e.g. a"b,c becomes "a""b,c", while abc is returned unchanged.
   */
  private def escapeCsv(value: String): String = {
    if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
      "\"" + value.replace("\"", "\"\"") + "\""
    } else {
      value
    }
  }
  /**
   * Each absent Option field becomes an empty cell, so a missing value still occupies its column
   * and the later cells stay under the right header.
   */
  def buildCSV(researchResults: Seq[ResearchResult], name : String, additionalPath: String, jobExecutionId: Long): Unit = {
    sys.env.get("EXPORT_DIRECTORY") match {
      case Some(directoryPath) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Création du fichier CSV","")
        val baseDir = StringUtil.getPath(directoryPath)
        // additionalPath is appended as-is to the processed base directory before the result goes
        // through getPath again.
        val directory  = StringUtil.getPath(baseDir + additionalPath)
        // mkdirs returns false both when the directory already exists and when creation fails; a
        // failure then surfaces as an exception from FileWriter below, which the handler catches.
        if(new File(directory).mkdirs())
          LogUtil.info(s"Create directory $directory")
        // The millisecond timestamp separates successive exports of the same name, e.g. name
        // "export" at millis 1234 gives export_1234.csv; two calls within one millisecond target
        // the same file, and FileWriter replaces its content.
        val fileName = s"${name}_${DateTime.now().getMillis}.csv"
        val file = new File(directory + File.separator +fileName)

        try {
          val writer = new PrintWriter(new FileWriter(file))

          // Écriture des en-têtes
          val headers = Seq(
            "Code", "Nom", "Code postal", "Commune", "x", "y", "z","Projection",
            "Date de début", "Date de fin", "Code paramètre", "Nom paramètre",
            "Dernier résultat", "Date dernier résultat", "Minimum", "Date minimum",
            "Moyenne", "Maximum", "Date maximum", "P90", "Date P90", "Code unité", "Unité",
            "Code support", "Nom support", "Code fraction", "Nom fraction",
            "Nombre de résultats conformes", "Nombre de dépassement seuil 1",
            "Nombre de dépassement seuil 2", "Nombre de dépassement seuil 3",
            "Nombre de dépassement seuil 4", "Valeur seuil 1", "Valeur seuil 2", "Valeur seuil 3", "Valeur seuil 4"
          )
          writer.println(headers.mkString(","))

          // Écriture des données
          researchResults.foreach(researchResult => {
            // Column order must match headers exactly: 36 cells for 36 headers. threshold0 fills
            // the compliant-results column, and threshold1 to threshold4 fill the exceedance
            // counts. Numeric fields are written with toString and do not go through escapeCsv.
            val row = Seq(
              escapeCsv(researchResult.code.getOrElse("")),
              escapeCsv(researchResult.name.getOrElse("")),
              escapeCsv(researchResult.townCode.getOrElse("")),
              escapeCsv(researchResult.townName.getOrElse("")),
              researchResult.x.map(_.toString).getOrElse(""),
              researchResult.y.map(_.toString).getOrElse(""),
              researchResult.z.map(_.toString).getOrElse(""),
              researchResult.projection.map(_.toString).getOrElse(""),
              escapeCsv(researchResult.startDate.getOrElse("")),
              escapeCsv(researchResult.endDate.getOrElse("")),
              escapeCsv(researchResult.paramCode.getOrElse("")),
              escapeCsv(researchResult.paramName.getOrElse("")),
              escapeCsv(researchResult.lastResult.getOrElse("")),
              escapeCsv(researchResult.dateLastResult.getOrElse("")),
              escapeCsv(researchResult.min.getOrElse("")),
              escapeCsv(researchResult.dateMin.getOrElse("")),
              researchResult.mean.map(_.toString).getOrElse(""),
              escapeCsv(researchResult.max.getOrElse("")),
              escapeCsv(researchResult.dateMax.getOrElse("")),
              escapeCsv(researchResult.p90.getOrElse("")),
              escapeCsv(researchResult.dateP90.getOrElse("")),
              escapeCsv(researchResult.unitCode.getOrElse("")),
              escapeCsv(researchResult.unitSymbol.getOrElse("")),
              escapeCsv(researchResult.supportCode.getOrElse("")),
              escapeCsv(researchResult.supportName.getOrElse("")),
              escapeCsv(researchResult.fractionCode.getOrElse("")),
              escapeCsv(researchResult.fractionName.getOrElse("")),
              researchResult.threshold0.map(_.toString).getOrElse(""),
              researchResult.threshold1.map(_.toString).getOrElse(""),
              researchResult.threshold2.map(_.toString).getOrElse(""),
              researchResult.threshold3.map(_.toString).getOrElse(""),
              researchResult.threshold4.map(_.toString).getOrElse(""),
              researchResult.valueThreshold1.map(_.toString).getOrElse(""),
              researchResult.valueThreshold2.map(_.toString).getOrElse(""),
              researchResult.valueThreshold3.map(_.toString).getOrElse(""),
              researchResult.valueThreshold4.map(_.toString).getOrElse("")
            )
            writer.println(row.mkString(","))
          })

          // Success is logged and the file handed to setFileProcessed only after close, so the
          // content is flushed before either happens.
          writer.close()
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Fichier CSV créé avec succès: ${file.getPath}", "", file.getName)
          JobLogUtil.setFileProcessed(file, jobExecutionId)

        } catch {
          // Errors are recorded against the job and printed, not rethrown, so the caller sees a
          // normal return.
          case e: Exception =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Erreur lors de la création du fichier CSV: ${e.getMessage}", "")
            e.printStackTrace()
        }

      // Without EXPORT_DIRECTORY, no directory or file is created.
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Le répertoire d'export n'existe pas", "")
        LogUtil.error("Export directory undefined")
    }
  }
}
