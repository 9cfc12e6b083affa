/*
 * Turns one row of the agency survey query into a spreadsheet line. The companion parser reads 57
 * columns by position into ExportAgencySurvey, toExportData renders those fields as 57
 * ExportedData cells, and getHeaders supplies the 57 matching column titles. Nothing ties the four
 * lists together except position: the case class fields, the parser's column indexes, the cells
 * and the header names must all keep the same order. Adding or moving a column therefore means
 * editing all four at the same place. Values that are null in the database stay None from the
 * parser through to the cells.
 */
package domain.agence

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime

/**
 * One counter of a survey for the water agency (fees): the 57 columns of AgriDao.getExportAgencySurvey, exported in
 * that order under their SQL names.
 */
case class ExportAgencySurvey(
  etablissementDestinataire: Option[String],
  etablissementConcerne: Option[String],
  numeroCompteur: Option[Long],
  raisonSociale: Option[String],
  siretEtablissement: Option[String],
  pointPrelevementPrincipal: Option[String],
  refCompteur: Option[String],
  refCompteurRemplace: Option[String],
  designationOuvrage: Option[String],
  commune: Option[String],
  natureRessource: Option[String],
  usage: Option[String],
  indexDebut: Option[Double],
  indexFin: Option[Double],
  volume: Option[Double],
  incident: Option[String],
  dateArret: Option[DateTime],
  indexArret: Option[String],
  dateReprise: Option[String],
  indexReprise: Option[String],
  volEstime: Option[Double],
  passage0: Option[String],
  numeroConstructeur: Option[String],
  marque: Option[String],
  typeDispositif: Option[String],
  dateValidationAgence: Option[String],
  dateDerniereVerification: Option[String],
  typeVerification: Option[String],
  dateProchaineVerification: Option[String],
  coefficient: Option[Double],
  debitInstallation: Option[Double],
  caracteristiqueCompteur10: Option[String],
  caracteristiqueCompteur11: Option[String],
  debitEfficace: Option[Double],
  caracteristiqueCompteur13: Option[String],
  irrigationAspersion: Option[Double],
  irrigationAutreProcede: Option[Double],
  irrigationGravitaire: Option[Double],
  caracteristiqueActivite4: Option[String],
  volumeEstime: Option[String],
  volumeAntigel: Option[Double],
  caracteristiqueActivite7: Option[String],
  caracteristiqueActivite8: Option[String],
  caracteristiqueActivite9: Option[String],
  volumeAutorise: Option[String],
  sau: Option[String],
  renseignementComplementaire3: Option[String],
  renseignementPompe: Option[String],
  renseignementPoint: Option[String],
  renseignementDossier: Option[String],
  codeOUGC: Option[String],
  descriptionIncident: Option[String],
  avancement: Option[String],
  compteurInformatif: Option[String],
  x: Option[Double],
  y: Option[Double],
  typeprojection: Option[String]
) {

  /**
   * Builds one cell per field, in declaration order, turning each value into an optional string; a
   * missing value is handed on as None, not as an empty string. Numbers become text through
   * toString, so a counter number 42 gives "42" and a Double 1500.0 gives "1500.0". Only five
   * quantities (indexDebut, indexFin, volume, volEstime and volumeAntigel) are also tagged with
   * the pattern #,##0 and the type number. Coefficient, the debit values, the irrigation values
   * and the coordinates stay untyped text. dateArret is the only date formatted here, as
   * dd/MM/yyyy; the other dates and indexes already arrive as strings and pass through unchanged.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(etablissementDestinataire),
    ExportedData(etablissementConcerne),
    ExportedData(numeroCompteur.map(_.toString)),
    ExportedData(raisonSociale),
    ExportedData(siretEtablissement),
    ExportedData(pointPrelevementPrincipal),
    ExportedData(refCompteur),
    ExportedData(refCompteurRemplace),
    ExportedData(designationOuvrage),
    ExportedData(commune),
    ExportedData(natureRessource),
    ExportedData(usage),
    ExportedData(indexDebut.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(indexFin.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(volume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(incident),
    ExportedData(dateArret.map(_.toString("dd/MM/yyyy"))),
    ExportedData(indexArret),
    ExportedData(dateReprise),
    ExportedData(indexReprise),
    ExportedData(volEstime.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(passage0),
    ExportedData(numeroConstructeur),
    ExportedData(marque),
    ExportedData(typeDispositif),
    ExportedData(dateValidationAgence),
    ExportedData(dateDerniereVerification),
    ExportedData(typeVerification),
    ExportedData(dateProchaineVerification),
    ExportedData(coefficient.map(_.toString)),
    ExportedData(debitInstallation.map(_.toString)),
    ExportedData(caracteristiqueCompteur10),
    ExportedData(caracteristiqueCompteur11),
    ExportedData(debitEfficace.map(_.toString)),
    ExportedData(caracteristiqueCompteur13),
    ExportedData(irrigationAspersion.map(_.toString)),
    ExportedData(irrigationAutreProcede.map(_.toString)),
    ExportedData(irrigationGravitaire.map(_.toString)),
    ExportedData(caracteristiqueActivite4),
    ExportedData(volumeEstime),
    ExportedData(volumeAntigel.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(caracteristiqueActivite7),
    ExportedData(caracteristiqueActivite8),
    ExportedData(caracteristiqueActivite9),
    ExportedData(volumeAutorise),
    ExportedData(sau),
    ExportedData(renseignementComplementaire3),
    ExportedData(renseignementPompe),
    ExportedData(renseignementPoint),
    ExportedData(renseignementDossier),
    ExportedData(codeOUGC),
    ExportedData(descriptionIncident),
    ExportedData(avancement),
    ExportedData(compteurInformatif),
    ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)),
    ExportedData(typeprojection)
  )
}

/**
 * Holds the header row and the positional row parser that build ExportAgencySurvey values from
 * query results.
 */
object ExportAgencySurvey {

  /**
   * Gives 57 titles, one per cell of toExportData and in the same order. These strings are not
   * derived from the query, so renaming a column alias in the SQL leaves them unchanged, and
   * moving a cell means moving its title too.
   */
  def getHeaders: Seq[String] = Seq(
    "etablissement_destinataire", "etablissement_concerne", "numeroCompteur", "raison_sociale",
    "siret_etablissement", "point_prelevement_principal", "ref_compteur", "ref_compteur_remplace",
    "designation_ouvrage", "commune", "nature_Ressource", "usage", "index_debut", "index_fin", "volume", "incident",
    "date_arret", "index_arret", "date_reprise", "index_reprise", "vol_estime", "passage_0", "numero_constructeur",
    "marque", "typeDispositif", "date_validation_agence", "date_derniere_verification", "type_verification",
    "date_prochaine_verification", "coefficient", "debit_installation", "Caracteristique_compteur_10",
    "Caracteristique_compteur_11", "Debit_efficace", "Caracteristique_compteur_13", "Irrigation_aspersion",
    "Irrigation_autre_procede", "Irrigation_gravitaire", "Caracteristique_activite_4", "Volume_estime",
    "Volume_antigel", "Caracteristique_activite_7", "Caracteristique_activite_8", "Caracteristique_activite_9",
    "Volume_autorise", "SAU", "renseignement_complementaire_3", "renseignement_pompe", "renseignement_point",
    "renseignement_dossier", "code_OUGC", "description_incident", "avancement", "compteur_informatif", "x", "y",
    "typeprojection")

  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportAgencySurvey] = {
    // Anorm column indexes are 1-based, so index n is the n-th expression of the select list. Each
    // get[Option[T]] turns a SQL null into None, while a non-null value that cannot convert to T
    // makes the whole row fail to parse. Column 3 is read as Long and column 17 as DateTime; the
    // other columns are read as String or Double. Chaining with ~ builds a left-nested structure
    // of pairs holding all 57 values.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[Long]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~
      get[Option[Double]](13) ~ get[Option[Double]](14) ~ get[Option[Double]](15) ~ get[Option[String]](16) ~
      get[Option[DateTime]](17) ~ get[Option[String]](18) ~ get[Option[String]](19) ~ get[Option[String]](20) ~
      get[Option[Double]](21) ~ get[Option[String]](22) ~ get[Option[String]](23) ~ get[Option[String]](24) ~
      get[Option[String]](25) ~ get[Option[String]](26) ~ get[Option[String]](27) ~ get[Option[String]](28) ~
      get[Option[String]](29) ~ get[Option[Double]](30) ~ get[Option[Double]](31) ~ get[Option[String]](32) ~
      get[Option[String]](33) ~ get[Option[Double]](34) ~ get[Option[String]](35) ~ get[Option[Double]](36) ~
      get[Option[Double]](37) ~ get[Option[Double]](38) ~ get[Option[String]](39) ~ get[Option[String]](40) ~
      get[Option[Double]](41) ~ get[Option[String]](42) ~ get[Option[String]](43) ~ get[Option[String]](44) ~
      get[Option[String]](45) ~ get[Option[String]](46) ~ get[Option[String]](47) ~ get[Option[String]](48) ~
      get[Option[String]](49) ~ get[Option[String]](50) ~ get[Option[String]](51) ~ get[Option[String]](52) ~
      get[Option[String]](53) ~ get[Option[String]](54) ~ get[Option[Double]](55) ~ get[Option[Double]](56) ~
      get[Option[String]](57) map {
      // The pattern takes the nested ~ pairs apart from the left and binds the names in column
      // order. Binding is purely positional, so swapping two names of the same type here still
      // compiles but silently swaps the data.
      case etablissementDestinataire ~ etablissementConcerne ~ numeroCompteur ~ raisonSociale ~ siretEtablissement ~
        pointPrelevementPrincipal ~ refCompteur ~ refCompteurRemplace ~ designationOuvrage ~ commune ~
        natureRessource ~ usage ~ indexDebut ~ indexFin ~ volume ~ incident ~ dateArret ~ indexArret ~ dateReprise ~
        indexReprise ~ volEstime ~ passage0 ~ numeroConstructeur ~ marque ~ typeDispositif ~ dateValidationAgence ~
        dateDerniereVerification ~ typeVerification ~ dateProchaineVerification ~ coefficient ~ debitInstallation ~
        caracteristiqueCompteur10 ~ caracteristiqueCompteur11 ~ debitEfficace ~ caracteristiqueCompteur13 ~
        irrigationAspersion ~ irrigationAutreProcede ~ irrigationGravitaire ~ caracteristiqueActivite4 ~ volumeEstime
        ~ volumeAntigel ~ caracteristiqueActivite7 ~ caracteristiqueActivite8 ~ caracteristiqueActivite9 ~
        volumeAutorise ~ sau ~ renseignementComplementaire3 ~ renseignementPompe ~ renseignementPoint ~
        renseignementDossier ~ codeOUGC ~ descriptionIncident ~ avancement ~ compteurInformatif ~ x ~ y ~
        typeprojection =>
        // Passes the bound values positionally, in the field order of the case class, which is the
        // same order as the pattern above.
        ExportAgencySurvey(etablissementDestinataire, etablissementConcerne, numeroCompteur, raisonSociale,
          siretEtablissement, pointPrelevementPrincipal, refCompteur, refCompteurRemplace, designationOuvrage,
          commune, natureRessource, usage, indexDebut, indexFin, volume, incident, dateArret, indexArret,
          dateReprise, indexReprise, volEstime, passage0, numeroConstructeur, marque, typeDispositif,
          dateValidationAgence, dateDerniereVerification, typeVerification, dateProchaineVerification, coefficient,
          debitInstallation, caracteristiqueCompteur10, caracteristiqueCompteur11, debitEfficace,
          caracteristiqueCompteur13, irrigationAspersion, irrigationAutreProcede, irrigationGravitaire,
          caracteristiqueActivite4, volumeEstime, volumeAntigel, caracteristiqueActivite7, caracteristiqueActivite8,
          caracteristiqueActivite9, volumeAutorise, sau, renseignementComplementaire3, renseignementPompe,
          renseignementPoint, renseignementDossier, codeOUGC, descriptionIncident, avancement, compteurInformatif, x,
          y, typeprojection)
    }
  }
}
