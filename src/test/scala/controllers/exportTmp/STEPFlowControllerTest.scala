/*
 * Tests the STEP flow export. Each test inserts an export_tmp row with JSON params and calls
 * STEPFlowController.calculateSTEPFlow. It then reads the CSV written under UPLOAD_DIRECTORY/DATA,
 * where each line gives an input file and column, the number of lines counted and the sum of that
 * column. The @Before and @After methods share the code ranges 9001 to 9005, the login 'step-test'
 * and the job execution id, so the cleanup also removes the rows that single tests add.
 */
package controllers.exportTmp

import java.io.File
import java.nio.file.Files

import controllers.exportTmp.STEPFlow.STEPFlowController
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import support.TestSupport._

import scala.jdk.CollectionConverters._

class STEPFlowControllerTest {

  /**
   * sys.env throws when UPLOAD_DIRECTORY is not set, so every test needs it. The controller writes
   * its file into this DATA subfolder.
   */
  private val dataDir = new File(sys.env("UPLOAD_DIRECTORY"), "DATA")
  private val jobExecutionId = 9001L

  // A STEP (9001) whose basin holds one establishment (9002); another STEP (9004) holds 9003 with the same activity.
  @Before
  def insertRows(): Unit = {
    // The directory must exist before the export writes into it and before @After lists it.
    dataDir.mkdirs()
    // SUBST_SIGNI holds only 1301, and SEL_9001 holds 1301 and 1302. The first test, which gives
    // no codeSelection, expects one Parametres.csv line summing to 1301, which matches the
    // SUBST_SIGNI set.
    sql(
      "insert into communes values ('90001', 'Ville')",
      "insert into codes_sandre values ('ACTIVITES.CATEGORIE', 2, 'Artisanat'), ('SITE_INDUS.EFFECTIF', 3, '10 a 19')",
      "insert into analyses_parametres values ('1301', 'Temperature', 'Temperature de l''eau'), ('1302', 'pH', 'Potentiel hydrogene')",
      "insert into selections_parametres values ('SUBST_SIGNI', '1301'), ('SEL_9001', '1301'), ('SEL_9001', '1302')",
      """insert into aep_installations values (9001, 'STEP de Ville', 'STEP9001', '90001', 1, 2, 5, null),
         (9002, 'Garage', 'E9002', '90001', 700000, 6600000, 1, null), (9003, 'Atelier', 'E9003', '90001', 1, 1, 1, null),
         (9004, 'STEP du Sud', 'STEP9004', '90001', 1, 1, 5, null)""",
      "insert into inst_activites values ('A9001', 'Reparation automobile', 2)",
      """insert into inst_sites_indus values (9002, 'A9001', null, 3, '12345678900011', false, false, null),
         (9003, 'A9001', null, 3, '98765432100011', false, false, null)""",
      "insert into inst_step_bassins values (9001, 9001, 1, 'Bassin nord'), (9004, 9004, 2, 'Bassin sud')",
      "insert into inst_step_bassins_etablissements values (9001, 9002, 9001), (9004, 9003, 9004)",
      "insert into inst_activites_emissions values ('A9001', '1301', 0, 2.5, 0.5), ('A9001', '1302', 1, 4, 1)",
      "insert into inst_analyses values (9002, '1302', 7.5, 'mesure'), (9003, '1302', 100, 'autre STEP')",
      "insert into inst_activites_declarations values (9002, 2019, 'Zinc', 1.5, 'kg/an'), (9002, 2017, 'Cuivre', 9, 'kg/an')")
  }

  @After
  def deleteRows(): Unit = {
    // The ranges go up to 9005 and include 'A9005', so the rows that the category test inserts are
    // removed as well.
    sql(
      "delete from communes where codecommune = '90001'",
      "delete from codes_sandre where champ in ('ACTIVITES.CATEGORIE', 'SITE_INDUS.EFFECTIF')",
      "delete from analyses_parametres where code in ('1301', '1302')",
      "delete from selections_parametres where codeselection in ('SUBST_SIGNI', 'SEL_9001')",
      "delete from aep_installations where codeinstallation between 9001 and 9005",
      "delete from inst_activites where codeactivite in ('A9001', 'A9005')",
      "delete from inst_sites_indus where codeinstallation between 9001 and 9005",
      "delete from inst_step_bassins where idbassin in (9001, 9004)",
      "delete from inst_step_bassins_etablissements where idbassin in (9001, 9004)",
      "delete from inst_activites_emissions where codeactivite in ('A9001', 'A9005')",
      "delete from inst_analyses where codeinstallation between 9001 and 9004",
      "delete from inst_activites_declarations where codeinstallation between 9001 and 9004",
      "delete from export_tmp where login = 'step-test'",
      s"delete from jobs_logs where jobexecution_id = $jobExecutionId")
    // listFiles returns null when the directory is missing, hence the Option. Only the files of
    // STEP9001 are deleted.
    Option(dataDir.listFiles).foreach(_.filter(_.getName.startsWith("STEP_flux_STEP9001_")).foreach(_.delete()))
  }

  /**
   * params is put straight into the SQL literal, so it must not contain a single quote. The row is
   * then found again through the DAO by its params text, taking the last match.
   */
  private def insertExport(params: String): ExportTmp = {
    sql(s"insert into export_tmp (login, exporttype, statut, params) values ('step-test', 'stepFlow', 1, '$params')")
    app.injector.instanceOf[ExportTmpDao].getAll.filter(_.params.contains(params)).last
  }

  // The lines of the CSV written for the export, after checking its name.
  private def run(params: String): (ExportTmp, Seq[String]) = {
    val export = insertExport(params)
    // The returned value is the file name only, which is resolved against dataDir below.
    val fileName = app.injector.instanceOf[STEPFlowController].calculateSTEPFlow(export, jobExecutionId)
    // The name must be STEP_flux_<code>_dd_dd_yyyy_hh:mm.csv, for example
    // STEP_flux_STEP9001_05_03_2024_14:07.csv. The name is passed as the assertion message.
    assertTrue(fileName, fileName.matches("STEP_flux_STEP9001_\\d\\d_\\d\\d_\\d{4}_\\d\\d:\\d\\d\\.csv"))
    (export, Files.readAllLines(new File(dataDir, fileName).toPath).asScala.toSeq)
  }

  @Test
  def stepFlowWritesTheCsvOfTheInstallationsInputs(): Unit = {
    // Only 9002 is in the basin of STEP 9001, so each sum is a single value: x 700000, y 6600000,
    // emission 2.5/0.5 for 1301, analysis 7.5 for 1302. Of the two declarations of 9002, only the
    // 1.5 one is counted. Establishment 9003 of the other STEP, with its analysis of 100, is left
    // out.
    val (export, lines) = run("""{"idInstallation": 9001, "codeInstallation": "STEP9001"}""")
    assertEquals(Seq(
      "fichier;colonne;lignes;somme",
      "Etablissements.csv;x;1.0;700000.0",
      "Etablissements.csv;y;1.0;6600000.0",
      "Etablissements.csv;trancheeffectif;1.0;3.0",
      "Etablissements.csv;identifiantbassin;1.0;1.0",
      "Emissions_theo.csv;trancheeffectif;1.0;3.0",
      "Emissions_theo.csv;codeparametre;1.0;1301.0",
      "Emissions_theo.csv;fluxkgjourentreprise;1.0;2.5",
      "Emissions_theo.csv;fluxkgjouremploye;1.0;0.5",
      "Emissions_conv_etablis.csv;codeparametre;1.0;1302.0",
      "Emissions_conv_etablis.csv;resultat;1.0;7.5",
      "Declarations_etablis.csv;quantite;1.0;1.5",
      "Parametres.csv;Code Sandre;1.0;1301.0"), lines)
    // The export row is read back to check the progress that was stored on it, 40.0.
    assertEquals(Some(40.0), app.injector.instanceOf[ExportTmpDao].getAll.find(_.id == export.id).flatMap(_.progress))
  }

  @Test
  def theSelectionOfTheFilterGivesTheParametersAndBadParamsFail(): Unit = {
    // With SEL_9001 both emission rows of A9001 count: 2.5 + 4 = 6.5 over 2 lines. The parameter
    // codes sum to 1301 + 1302 = 2603.
    val (_, lines) = run("""{"idInstallation": 9001, "codeInstallation": "STEP9001", "codeSelection": "SEL_9001"}""")
    assertTrue(lines.contains("Emissions_theo.csv;fluxkgjourentreprise;2.0;6.5"))
    assertTrue(lines.contains("Parametres.csv;Code Sandre;2.0;2603.0"))
    val controller = app.injector.instanceOf[STEPFlowController]
    // These params have no idInstallation, so the call fails with "Bad input". The same row with
    // params None fails with "No params".
    val bad = insertExport("""{"codeInstallation": "STEP9001"}""")
    assertEquals("Bad input", assertThrows(classOf[Exception], () => controller.calculateSTEPFlow(bad, jobExecutionId)).getMessage)
    assertEquals("No params", assertThrows(classOf[Exception], () => controller.calculateSTEPFlow(bad.copy(params = None), jobExecutionId)).getMessage)
  }

  // 9003, of category 1, stays with its own STEP; 9005 (activity without category) is counted with 9002.
  @Test
  def theEmissionsAreThoseOfTheSTEPsEstablishmentsWithOrWithoutCategory(): Unit = {
    // The expected sum 2.75 is 2.5 from A9001 for 9002 plus 0.25 from A9005 for 9005, over 2
    // lines.
    sql("update inst_sites_indus set categorieactivite = 1 where codeinstallation = 9003",
      "insert into aep_installations values (9005, 'Boulangerie', 'E9005', '90001', 1, 1, 1, null)",
      "insert into inst_activites values ('A9005', 'Boulangerie', null)",
      "insert into inst_sites_indus values (9005, 'A9005', null, 1, '55555555500055', false, false, null)",
      "insert into inst_step_bassins_etablissements values (9001, 9005, 9001)",
      "insert into inst_activites_emissions values ('A9005', '1301', 1, 0.25, 0.125)")
    val (_, lines) = run("""{"idInstallation": 9001, "codeInstallation": "STEP9001"}""")
    // The assertion message prints every line of the CSV when the expected one is missing.
    assertTrue(lines.toString, lines.contains("Emissions_theo.csv;fluxkgjourentreprise;2.0;2.75"))
  }
}
