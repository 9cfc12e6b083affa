/*
 * Sets up and tears down the database rows for the edition tests, reads the text of produced PDFs,
 * and installs compiled report models for the duration of a block. withRows first clears any
 * leftovers, then inserts the fixed rows plus the caller's extra statements, runs the block and
 * clears again even if it fails. Clearing deletes, table by table, the rows whose listed column
 * lies in the fixture's id range, then the prefixed communes and the operator setting. The
 * environment folders are read, and the output folders created, when the object is first used.
 */
package support

import java.io.File
import java.nio.file.Files

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import support.TestSupport.sql

/**
 * An exploitation (6030) with one point (installation 6100, pump 6200 and counter 6201), declared (6040) in the
 * 2024 survey 6020, whose point is shared with exploitation 6031 (both declared in the 2023 survey 6019); a
 * catchment folder 6050 and a campaign 6060 visiting the installation. Every id is in 6000-6999.
 */
object EditionFixture {
  /**
   * sys.env throws NoSuchElementException for an unset variable, so the object fails to initialize
   * unless all four directories are defined.
   */
  val models = new File(sys.env("MODELS_DIRECTORY"))
  val editions = new File(sys.env("EDITION_DIRECTORY"))
  val upload = new File(sys.env("UPLOAD_DIRECTORY"))
  // mkdirs does nothing if the folders already exist; it runs once, when the object initializes.
  Seq(editions, new File(sys.env("EXPORT_DIRECTORY"), "tmp")).foreach(_.mkdirs())

  /**
   * Sent as one multi-statement string; the parametres insert adds the operator setting only if it
   * is missing, and the installation link takes its type from whatever value the table then holds,
   * so an existing value other than 6005 is used and is not deleted by remove.
   */
  private val rows = """
    insert into communes values ('6A172', 'Montpellier');
    insert into codes_sandre values ('PREL_AGRI.TYPE_PRELEVEMENT', 6001, 'Souterrain', 'SOUT'), ('POMPES.TYPE', 6001, 'Immergée', null),
      ('COMPTEURS.TYPE', 6001, 'Volumétrique', 'VOL'), ('INSTALLATIONS.TYPE', 6001, 'Forage agricole', null),
      ('CAMPAGNES.TYPE', 6001, 'Visite annuelle', null), ('VISITES.DANGERS', 6001, 'Risque de chute', null);
    insert into contacts (codecontact, nom, codecommune) values (6001, 'Jean Dupont', '6A172'), (6002, 'Marie Martin', '6A172');
    insert into intervenants (codeintervenant, nom, typestructure, representantlegal, codecommune, rue, codepostal) values
      (6010, 'EARL Les Vignes', 2, 6001, '6A172', '10 route de Sète', '34000'), (6011, 'Chambre d''agriculture', null, null, null, null, null);
    insert into intervenants_codifications (codeintervenant, typecodification, codification) values (6010, 5, 'INT-55');
    insert into aep_installations (codeinstallation, identifiant, nom, typeinstallation, codecommune, x, y, codeproprietaire) values
      (6100, 'P-6100', 'Forage des Vignes', 6001, '6A172', 3.87, 43.61, 6002);
    insert into lien_installations_info_geo values (6100, '123', 'AB');
    insert into inst_step_bassins values (6001, 6100, 1, 'Bassin nord');
    insert into agri_prel (codeinstallation, typeprelevement, codesandre, description) values (6100, 6001, 'AE-6100', 'Nappe');
    insert into agri_enquetes (id, libelle, annee, typeenquete, datefin, codeintervenant) values (6019, 'Enquête 2023', 2023, 1, '2023-03-31', 6011),
      (6020, 'Enquête 2024', 2024, 1, '2024-03-31', 6011), (6021, 'Enquête 2024 bis', 2024, 1, '2024-01-31', 6011);
    insert into agri_exploitations values (6030, 'EXP-6030', 6010, null), (6031, 'EXP-6031', 6010, null);
    insert into agri_exploitations_points_prelevements values (6030, 6100, null, null, 1), (6031, 6100, null, null, 1);
    insert into agri_declarations values (6040, 6020, 6030, 4, 'Rien à signaler'), (6041, 6019, 6030, 4, null),
      (6042, 6019, 6031, 4, null), (6043, 6021, 6030, 4, null);
    insert into agri_declarations_pt_prel values (6020, 6030, 6100, 1);
    insert into agri_declarations_intervenants_maj (enqueteid, codeintervenant, typecontact, nom) values (6020, 6010, 1, 'EARL Les Vignes Neuves');
    insert into mat_divers (id, code, codegestionnaire, partage, noserie) values (6200, 'POMPE-6200', null, true, null),
      (6201, 'CPT-6201', 6010, false, 'SN-6201'), (6202, 'CPT-6202', null, true, null);
    insert into mat_divers_situations values (6200, 6100, 7, '2020-01-01', null, 'P-6100'), (6201, 6200, 8, '2020-01-01', null, null),
      (6202, 6200, 8, '2020-01-01', null, null);
    insert into mat_pompes (id, debitfonctionnement, debitmaxi, typepompe) values (6200, 12.5, 20, 6001);
    insert into mat_comptages (codeinstallation, marque, coefflecture, typecompteur) values (6201, 'Sensus', 2, 6001), (6202, 'Itron', null, null);
    insert into mat_chroniques (idmateriel, typemesure, datemesure, mesure) values (6201, 2, '2023-03-15', 100), (6201, 2, '2023-09-15', 350),
      (6201, 1, '2023-10-15', 40), (6201, 2, '2022-12-15', 90);
    insert into agri_prel_volumes (idexploitation, codeinstallation, anneedemande, debitautorisation, volumeautorise, volumeautorisetiage)
      values (6030, 6100, 2024, 12, 6000, 2500);
    insert into agri_prel_usages_previ (idusageprevi, idexploitation, codeinstallation, enqueteid, idusage, anneedemande, anneeencours,
      volumedemandeannuel) values (6001, 6030, 6100, 6020, null, 2024, false, 6000), (6002, 6030, 6100, 6020, null, 2023, true, 5000);
    insert into aep_captages_dossiers values (6050, 'Captage du Lez', 'Montpellier');
    insert into aep_captages_dossiers_perimetres values (6050, 1, 'Périmètre immédiat', 1), (6050, 2, 'Périmètre rapproché', 2);
    insert into aep_captages_dossiers_parcelles values (6050, 1, '6A172', 'AB', '12', null, 'Le Lez', 1200, null, null),
      (6050, 1, '6A172', 'AB', '13', null, 'Le Lez', 800, null, null), (6050, 2, '6A172', 'AC', '40', null, null, 5000, null, null);
    insert into campagnes values (6060, 'Campagne forages 2024', 6001);
    insert into parametres select 'SIEAU', 'contributorTypeOperator', '6005'
      where not exists (select 1 from parametres where module = 'SIEAU' and identifiant = 'contributorTypeOperator');
    insert into lien_installations_intervenants select 6100, 6010, cast(valeur as int) from parametres
      where module = 'SIEAU' and identifiant = 'contributorTypeOperator' limit 1;
    insert into campagnes_visites values (6070, 6060, 6100, 6080, '2024-06-12', 6011, 'Visite sans problème');
    insert into cms_paragraphes values (6080, 1, 'Tête de forage', 1);
    insert into cms_questions values (6080, 1, 1, 'Capot fermé ?', 1);
    insert into campagnes_visites_reponses values (6070, 1, 'Oui');
    insert into campagnes_visites_dangers values (6070, 1, null, 6001, 'Margelle glissante');
  """

  /**
   * Each pair names a table and the column that carries a fixture id; tables that rows does not
   * fill, such as agri_enquetes_parametres, are listed too, so rows added through withRows' extra
   * statements are cleared as well.
   */
  private val tables = Seq("contacts" -> "codecontact", "intervenants" -> "codeintervenant", "intervenants_codifications" -> "codeintervenant",
    "aep_installations" -> "codeinstallation", "lien_installations_info_geo" -> "codeinstallation",
    "lien_installations_intervenants" -> "codeinstallation", "inst_step_bassins" -> "codeinstallation", "agri_prel" -> "codeinstallation",
    "agri_enquetes" -> "id", "agri_enquetes_parametres" -> "idenquete", "agri_exploitations" -> "codeexploitation",
    "agri_exploitations_points_prelevements" -> "codeexploitation", "agri_declarations" -> "id", "agri_declarations_pt_prel" -> "enqueteid",
    "agri_declarations_intervenants_maj" -> "enqueteid", "mat_divers" -> "id", "mat_divers_situations" -> "id", "mat_pompes" -> "id",
    "mat_comptages" -> "codeinstallation", "mat_chroniques" -> "idmateriel", "agri_prel_volumes" -> "idexploitation",
    "agri_prel_usages_previ" -> "idusageprevi", "aep_captages_dossiers" -> "iddossier", "aep_captages_dossiers_perimetres" -> "iddossier",
    "aep_captages_dossiers_parcelles" -> "iddossier", "campagnes" -> "codecampagne", "campagnes_visites" -> "idvisite",
    "cms_paragraphes" -> "idenquete", "cms_questions" -> "idenquete", "campagnes_visites_reponses" -> "idvisite",
    "campagnes_visites_dangers" -> "idvisite", "codes_sandre" -> "code")

  /**
   * Builds one semicolon-joined string of deletes; communes and parametres are handled apart
   * because their keys fall outside the numeric range.
   */
  def remove(): Unit = sql(tables.map { case (table, column) => s"delete from $table where $column between 6000 and 6999" }
    .mkString(";") + "; delete from communes where codecommune like '6A%'; delete from parametres where valeur = '6005'")

  // The rows above, plus the given statements, for the time of the block.
  def withRows[A](more: String*)(block: => A): A = {
    // Clears the rows of an interrupted earlier run first, so the inserts below cannot hit
    // duplicate keys.
    remove()
    // rows already ends with a semicolon, so the extra statements are appended directly; with
    // none, only rows runs.
    sql(rows + more.mkString(";"))
    // The rows are removed even when the block throws.
    try block finally remove()
  }

  def pdfText(file: File): String = {
    val reader = new PdfReader(file.getPath)
    // Pages are numbered from 1 and joined with newlines; the reader is closed even if text
    // extraction fails.
    try (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n") finally reader.close()
  }

  // Whether this process still holds open a file whose path contains the text (a stream never closed).
  def isOpen(text: String): Boolean = new File("/proc/self/fd").listFiles.exists(fd =>
    scala.util.Try(Files.readSymbolicLink(fd.toPath).toString.contains(text)).getOrElse(false))

  // A model zip under MODELS_DIRECTORY/folder, removed after the block.
  def withModel[A](folder: String, name: String, paths: Seq[String], entry: String = "main.jasper")(block: => A): A = {
    // The model is compiled from the JSON paths and stored under the entry name, main.jasper by
    // default, in MODELS_DIRECTORY/folder/name.zip.
    val file = JasperModels.zip(new File(models, s"$folder/$name.zip"), entry -> JasperModels.compile(paths))
    // Only the zip file is deleted; any folders zip created stay behind.
    try block finally file.delete()
  }
}
