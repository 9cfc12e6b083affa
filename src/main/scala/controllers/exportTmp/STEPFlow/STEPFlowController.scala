/*
 * Runs a STEP flow calculation as a job step. It reads the job's JSON parameters into a
 * STEPFlowFilter and loads five input tables in one database transaction. It sends those tables to
 * the IAEau model "EMISSION_SIEAU" and writes the first returned result to a CSV file under the
 * upload directory. Progress and job log entries are recorded between these stages, and the method
 * returns the file name or throws.
 */
package controllers.exportTmp.STEPFlow

import java.io.{BufferedOutputStream, FileOutputStream}
import javax.inject.Inject

import controllers.exportTmp.STEPFlow.domain.STEPFlowFilter
import controllers.exportTmp.STEPFlow.model._
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.parameter.itf.SelectionDao
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json
import controllers.fileExport.XLSorCSVExportController
import util.ExportFileUtils

/**
 * The constructor parameters are declared implicit, so each injected dependency is also in
 * implicit scope throughout the class body.
 */
class STEPFlowController @Inject()(implicit logUtil: LogUtil, STEPFlowDao: STEPFlowDao,
                                   IAEauCallUtil: IAEauCallUtil, ExportTmpDao: ExportTmpDao,
                                   database: Database, SelectionDao: SelectionDao,
                                   XLSorCSVExportController: XLSorCSVExportController) {

  /**
   * Returns only the bare name of the written file, not its path. It throws when params are
   * missing, when the filter JSON does not validate, or when IAEau returns nothing.
   */
  def calculateSTEPFlow(exportTmp: ExportTmp, jobExecutionId: Long) : String = {
    // A None params value throws "No params" before any parsing happens. Malformed JSON makes
    // Json.parse throw its own exception instead of reaching the error branch.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[STEPFlowFilter].fold(
      error => {
        // The validation detail is written only to the log; the caller receives just the generic
        // "Bad input" message.
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      filter => {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Getting inputs...", "")
        // All five reads share the transaction's connection c, which the DAO calls receive
        // implicitly. The block's value is the list of inputs.
        val inputs = database.withTransaction { implicit  c =>

          // When the filter has no codeSelection, the selection "SUBST_SIGNI" is used. The
          // resulting parameters both filter the theoretical emissions and fill the Parametres
          // table.
          val parameters = SelectionDao.getParametersWC(filter.codeSelection.getOrElse("SUBST_SIGNI"))

          //Get input etablissements
          val etablissementsColumnsJson = "[{\"column\":1,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":1,\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":2,\"id\":2},{\"column\":3,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":3,\"id\":3},{\"column\":4,\"name\":\"siret\",\"dataFormat\":\"text\",\"columnNb\":4,\"id\":4},{\"column\":5,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"columnNb\":5,\"id\":5},{\"column\":6,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"columnNb\":6,\"id\":6},{\"column\":7,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":7,\"id\":7},{\"column\":8,\"name\":\"conventiondeversement\",\"dataFormat\":\"text\",\"columnNb\":8,\"id\":8},{\"column\":9,\"name\":\"libelle\",\"dataFormat\":\"text\",\"columnNb\":9,\"id\":9},{\"column\":10,\"name\":\"icpe\",\"dataFormat\":\"text\",\"columnNb\":10,\"id\":10},{\"column\":11,\"name\":\"x\",\"dataFormat\":\"number\",\"columnNb\":11,\"id\":11},{\"column\":12,\"name\":\"y\",\"dataFormat\":\"number\",\"columnNb\":12,\"id\":12},{\"column\":13,\"name\":\"identifiant\",\"dataFormat\":\"text\",\"columnNb\":13,\"id\":13},{\"column\":14,\"name\":\"nom\",\"dataFormat\":\"text\",\"columnNb\":14,\"id\":14},{\"column\":15,\"name\":\"trancheeffectif\",\"dataFormat\":\"integer\",\"columnNb\":15,\"id\":15},{\"column\":16,\"name\":\"identifiantbassin\",\"dataFormat\":\"integer\",\"columnNb\":16,\"id\":16},{\"column\":17,\"name\":\"nombassin\",\"dataFormat\":\"text\",\"columnNb\":17,\"id\":17}]"
          // Calling get on the JsResult throws if the literal column list no longer matches the
          // AquasysDataColumn reads.
          val etablissementsColumns = Json.parse(etablissementsColumnsJson).validate[Seq[AquasysDataColumn]].get
          // Each DAO row becomes a row of IAVal values through toIAVal. Its value order must line
          // up with the column descriptors above.
          val etablissementsRows = STEPFlowDao.get_Etablissements(filter.idInstallation).map(_.toIAVal())
          val inputEtablissements = new AquasysData(1, nbColumns = None, etablissementsColumns, data = etablissementsRows,
            fileName = Some("Etablissements.csv"))

          //Get input emissions_theo
          val emissionsTheoColumnsJson = "[{\"column\":1,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"trancheeffectif\",\"dataFormat\":\"integer\",\"id\":2},{\"column\":3,\"name\":\"categorieactivite\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"sourcedonnees\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"codeparametre\",\"dataFormat\":\"integer\",\"id\":5},{\"column\":6,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"fluxkgjourentreprise\",\"dataFormat\":\"number\",\"id\":7},{\"column\":8,\"name\":\"fluxkgjouremploye\",\"dataFormat\":\"number\",\"id\":8}]"
          val emissionsTheoColumns = Json.parse(emissionsTheoColumnsJson).validate[Seq[AquasysDataColumn]].get
          // flatMap drops selection entries without a parameter code, so only defined codes are
          // passed as the filter.
          val emissionsTheoRows = STEPFlowDao.get_Emissions_Theo(filter.idInstallation, parameters.flatMap(_.parameter)).map(_.toIAVal())
          val inputEmissionsTheo = new AquasysData(3, nbColumns = None, emissionsTheoColumns, data = emissionsTheoRows,
            fileName = Some("Emissions_theo.csv"))

          //Get input emissions_conv_etablis
          val emissionsConvEtablisColumnsJson = "[{\"column\":1,\"name\":\"idstation\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":2},{\"column\":3,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"commune\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":5},{\"column\":6,\"name\":\"etablissement\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"id\":7},{\"column\":8,\"name\":\"libelle\",\"dataFormat\":\"text\",\"id\":8},{\"column\":9,\"name\":\"codeparametre\",\"dataFormat\":\"integer\",\"id\":9},{\"column\":10,\"name\":\"libellelong\",\"dataFormat\":\"text\",\"id\":10},{\"column\":11,\"name\":\"resultat\",\"dataFormat\":\"number\",\"id\":11},{\"column\":12,\"name\":\"commentaireanalyse\",\"dataFormat\":\"text\",\"id\":12}]"
          val emissionsConvEtablisColumns = Json.parse(emissionsConvEtablisColumnsJson).validate[Seq[AquasysDataColumn]].get
          val emissionsConvEtablisRows = STEPFlowDao.get_Emissions_Conv_Etablis(filter.idInstallation).map(_.toIAVal())
          val inputEmissionsConvEtablis = new AquasysData(7, nbColumns = None, emissionsConvEtablisColumns, data = emissionsConvEtablisRows,
            fileName = Some("Emissions_conv_etablis.csv"))

          //Get input declarations_etablis
          val declarationsEtablisColumnsJson = "[{\"column\":1,\"name\":\"idstation\",\"dataFormat\":\"text\",\"id\":1},{\"column\":2,\"name\":\"nom\",\"dataFormat\":\"text\",\"id\":2},{\"column\":3,\"name\":\"codecommune\",\"dataFormat\":\"text\",\"id\":3},{\"column\":4,\"name\":\"commune\",\"dataFormat\":\"text\",\"id\":4},{\"column\":5,\"name\":\"siret\",\"dataFormat\":\"text\",\"id\":5},{\"column\":6,\"name\":\"etablissement\",\"dataFormat\":\"text\",\"id\":6},{\"column\":7,\"name\":\"codeactivite\",\"dataFormat\":\"text\",\"id\":7},{\"column\":8,\"name\":\"libelle\",\"dataFormat\":\"text\",\"id\":8},{\"column\":9,\"name\":\"polluant\",\"dataFormat\":\"text\",\"id\":9},{\"column\":10,\"name\":\"quantite\",\"dataFormat\":\"number\",\"id\":10},{\"column\":11,\"name\":\"unite\",\"dataFormat\":\"text\",\"id\":11}]"
          val declarationsEtablisColumns = Json.parse(declarationsEtablisColumnsJson).validate[Seq[AquasysDataColumn]].get
          val declarationsEtablisRows = STEPFlowDao.get_Declaration_Etablis(filter.idInstallation).map(_.toIAVal())
          val inputDeclarationsEtablis = new AquasysData(6, nbColumns = None, declarationsEtablisColumns, data = declarationsEtablisRows,
            fileName = Some("Declarations_etablis.csv"))

          //Get input parametres
          val parametresColumnsJson = "[{\"column\":1,\"name\":\"Code Sandre\",\"dataFormat\":\"integer\",\"id\":1},{\"column\":2,\"name\":\"Libellé\",\"dataFormat\":\"text\",\"id\":2}]"
          val parametresColumns = Json.parse(parametresColumnsJson).validate[Seq[AquasysDataColumn]].get
          // These rows are built here rather than read from a DAO. Column one wraps the optional
          // parameter code as a Double, and the "Libellé" column is always an empty string.
          val parametresRows = parameters.map(parameter => List(new fr.aquasys.daeau.iaeau.model.IAVal(parameter.parameter.map(_.toDouble)),
            new fr.aquasys.daeau.iaeau.model.IAVal("")))
          val inputParametres = new AquasysData(2, nbColumns = None, parametresColumns, data = parametresRows,
            fileName = Some("Parametres.csv"))
          // This list becomes the transaction's result and is serialised as the "inputs" field of
          // the request.
          List(inputEtablissements, inputEmissionsTheo, inputEmissionsConvEtablis, inputDeclarationsEtablis, inputParametres)
        }

        // The request names the model nodes the supplied inputs override and the outputs to
        // return. Only one output node is requested, which matches the use of results.head below.
        val iaeauInput = Json.obj(
          "overrideInputNodes" -> Json.toJson(Seq(2, 3, 4, 7, 8)),
          "outputsToTake" -> Json.toJson(Seq(8)),
          "inputs" -> Json.toJson(inputs)
        )

        // Progress is set to 40 once the inputs are assembled and before the model call, which is
        // likely the longest step.
        ExportTmpDao.setProgress(exportTmp.id, 40)

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Call IAEau", "")
        // The job execution id is passed so the call is linked to this job's execution.
        val results = IAEauCallUtil.callIAEau("EMISSION_SIEAU", iaeauInput, "", "", Some(jobExecutionId))

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading IAEau output", "")
        // When several results come back, only the first is exported and the rest are ignored.
        if (!results.isEmpty) {
          val result = XLSorCSVExportController.exportFile("csv", results.head.toExportFile)
          // The name combines the installation code with a timestamp precise to the minute. Two
          // runs for the same installation within one minute give the same name, and the
          // FileOutputStream below overwrites the earlier file.
          val fileName = "STEP_flux_" + filter.codeInstallation + "_" + new DateTime().toString("dd_MM_YYYY_HH:mm") + ".csv"
          // UPLOAD_DIRECTORY is concatenated directly with "DATA/", so it must end with a path
          // separator. When the variable is unset, the path is the relative "DATA/". Calling
          // file.get throws if getFile returns None.
          val file = ExportFileUtils.getFile(sys.env.getOrElse("UPLOAD_DIRECTORY", "") + "DATA/", fileName)
          val bos = new BufferedOutputStream(new FileOutputStream(file.get))
          // The finally clause closes the stream even when the write fails, and the write
          // exception still propagates to the caller.
          try bos.write(result) finally bos.close()
          // SUCCESS is logged only after the file bytes have been written.
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported with success", "")
          fileName
        } else {
          // In this case no file is written and the export progress stays at 40.
          throw new Exception("IAEau returns no results :(")
        }
      }
    )
  }
}
