package controllers.fileExport.researchExport

import java.io.File
import java.nio.file.Files
import javax.inject.Inject

import controllers.fileExport.XLSorCSVExportController
import dao.itf.AnalysisDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportTmp.ExportTmp
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.ExportFileUtils

/**
 * The research export of an export_tmp row: the analyses that the criteria of its params select, one
 * CsvQualityExportResult per line, in a CSV file of the temporary export folder.
 */
class ResearchExportController @Inject()(implicit analysisDao: AnalysisDao, JobLogUtil: JobLogUtil,
                                         XLSorCSVExportController: XLSorCSVExportController) {

  // The columns of CsvQualityExportResult.toExport, in its order.
  private val header = Seq("Code", "Commune", "Nom", "Date de prélèvement", "Lieu de prélèvement", "Laboratoire",
    "Date d'analyse", "Code paramètre", "Paramètre", "Résultat", "Code unité", "Unité", "Code support", "Support",
    "Code fraction", "Fraction", "Code remarque", "Remarque", "Conformité", "Statut", "Qualification", "Producteur",
    "Préleveur", "Code lieu", "Hydroécorégion", "Bassin versant", "X", "Y", "Projection", "Limite de détection",
    "Limite de quantification", "Limite de détection par défaut", "Limite de quantification par défaut",
    "Département", "Classe de seuil", "Valeur du seuil").map(name => ExportedData(Some(name)))

  def exportNorraTorFromExportTmp(exp: ExportTmp, jobExecutionId: Long): String = {
    val criterias = Json.parse(exp.params.getOrElse(throw new Exception("No params"))).validate[SearchAnalysisInput]
      .getOrElse(throw new Exception("Bad parameters for the research export"))
    val analyses = analysisDao.exportAnalysisCSV(criterias)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"${analyses.length} analyses to export", "")
    val fileName = s"Recherche_analyses_${exp.id}_${new DateTime().toString("ddMMYYYY_HHmmss")}.csv"
    Files.write(new File(ExportFileUtils.getTmpExportDirectoryName(), fileName).toPath,
      XLSorCSVExportController.exportFile("csv", header +: analyses))
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + fileName, "", fileName)
    // The path from the upload folder, as the other export_tmp controllers give it.
    "EXPORT/tmp/" + fileName
  }
}
