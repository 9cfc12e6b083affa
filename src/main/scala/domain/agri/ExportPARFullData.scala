/*
 * Describes one row of the full PAR export. The companion parser reads 41 columns into
 * ExportPARFullData, toExportData turns 39 of those fields into cells, and getHeaders names those
 * 39 columns. idExploitation and idInstallation are read as required Long keys but never exported,
 * so the cell and header lists are two entries shorter than the field list. Cells and headers are
 * matched only by position, so a new field needs an entry at the same place in the parser, the
 * cell list and the header list. toExportData reads whatever the five attribution fields hold at
 * the time it is called.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * One point of a PAR with its requested volumes and equipment (the 36 first columns of AgriDao.getExportPARFull) and
 * the volumes and rule labels that its scenarios attribute (the 5 last, null in the SQL and set by AnormAgriDao).
 * The exploitation and installation ids match the scenario rows and are not exported.
 */
case class ExportPARFullData(
  par: Option[String],
  survey: Option[String],
  surveyYear: Option[Int],
  name: Option[String],
  codification: Option[String],
  structureType: Option[String],
  siret: Option[String],
  point: Option[String],
  location: Option[String],
  municipalityCode: Option[String],
  municipalityName: Option[String],
  cadastralParcel: Option[String],
  x: Option[Double],
  y: Option[Double],
  projectionType: Option[String],
  watershed: Option[String],
  idUge: Option[String],
  nameUge: Option[String],
  idUnderUge: Option[String],
  nameUnderUge: Option[String],
  aquifer: Option[String],
  sampleType: Option[String],
  sampleNature: Option[String],
  idExploitation: Long,
  idInstallation: Long,
  surface: Option[Double],
  volumedemandeannuel: Option[Double],
  volumedemandeetiage: Option[Double],
  usages: Option[String],
  codesUP: Option[String],
  flows: Option[String],
  maxFlows: Option[String],
  codesDC: Option[String],
  tanks: Option[String],
  tanksIds: Option[String],
  tanksTypes: Option[String],
  attributedTotal: Option[Double],
  attributedLowWater: Option[Double],
  attributedNotLowWater: Option[Double],
  linkRulesSkimingLabels: Option[String],
  linkRulesArbitrationLabels: Option[String]
) {

  /**
   * Emits 39 cells in field order, leaving out idExploitation and idInstallation, which sit
   * between sampleNature and surface. The two requested volumes and the three attributed volumes
   * are tagged with the pattern #,##0 and the type number. surface, x and y stay plain toString
   * text, and surveyYear becomes its decimal digits.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(par),
    ExportedData(survey),
    ExportedData(surveyYear.map(_.toString)),
    ExportedData(name),
    ExportedData(codification),
    ExportedData(structureType),
    ExportedData(siret),
    ExportedData(point),
    ExportedData(location),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(cadastralParcel),
    ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)),
    ExportedData(projectionType),
    ExportedData(watershed),
    ExportedData(idUge),
    ExportedData(nameUge),
    ExportedData(idUnderUge),
    ExportedData(nameUnderUge),
    ExportedData(aquifer),
    ExportedData(sampleType),
    ExportedData(sampleNature),
    ExportedData(surface.map(_.toString)),
    ExportedData(volumedemandeannuel.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(volumedemandeetiage.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(usages),
    ExportedData(codesUP),
    ExportedData(flows),
    ExportedData(maxFlows),
    ExportedData(codesDC),
    ExportedData(tanks),
    ExportedData(tanksIds),
    ExportedData(tanksTypes),
    ExportedData(attributedTotal.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedLowWater.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedNotLowWater.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(linkRulesSkimingLabels),
    ExportedData(linkRulesArbitrationLabels)
  )
}

/**
 * Holds the header row and the positional row parser for ExportPARFullData.
 */
object ExportPARFullData {

  /**
   * Gives 39 titles, one per cell of toExportData and in the same order; neither id has a title
   * because neither is exported.
   */
  def getHeaders: Seq[String] = Seq(
    "PAR", "Enquête", "Année_Enquête", "Nom_Usager", "ID_Usager", "Type_Usager", "SIRET", "ID_Point_Prélèvement",
    "Localisation", "Code_INSEE_Commune", "NOM_Commune", "Code_Parcelle", "X", "Y", "Type de projection", "BV",
    "ID_UG", "Libellé_UG", "ID_SUG", "Libellé_SUG", "Nappe_Accompagnement", "Type_Prélèvement", "Nature_Prélèvement",
    "Surface", "Volume_Demandé", "Volume_Demandé_Étiage", "Usages", "ID_EP", "Débits_Fonctionnement", "Débits_Maxi",
    "ID_DC", "Capacités_Retenues", "ID_Retenues", "Types_Retenues", "Volume_Attribué", "Volume_Attribué_Étiage",
    "Volume_Attribué_Hors_Étiage", "Règles_Écrêmage", "Règles_Arbitrage")

  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportPARFullData] = {
    // Columns 24 and 25 are read as plain Long, so a null exploitation or installation id makes
    // the whole row fail instead of giving None. Columns 37 to 41 are parsed like the others, and
    // a SQL null there starts the field as None. Every other column is optional, with Int for the
    // year and Double for coordinates, surface and volumes.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[Int]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~
      get[Option[Double]](13) ~ get[Option[Double]](14) ~ get[Option[String]](15) ~ get[Option[String]](16) ~
      get[Option[String]](17) ~ get[Option[String]](18) ~ get[Option[String]](19) ~ get[Option[String]](20) ~
      get[Option[String]](21) ~ get[Option[String]](22) ~ get[Option[String]](23) ~ get[Long](24) ~ get[Long](25) ~
      get[Option[Double]](26) ~ get[Option[Double]](27) ~ get[Option[Double]](28) ~ get[Option[String]](29) ~
      get[Option[String]](30) ~ get[Option[String]](31) ~ get[Option[String]](32) ~ get[Option[String]](33) ~
      get[Option[String]](34) ~ get[Option[String]](35) ~ get[Option[String]](36) ~ get[Option[Double]](37) ~
      get[Option[Double]](38) ~ get[Option[Double]](39) ~ get[Option[String]](40) ~ get[Option[String]](41) map {
      // Binds the names by position along the nested ~ pairs, so the 41 names must stay in
      // select-list order.
      case par ~ survey ~ surveyYear ~ name ~ codification ~ structureType ~ siret ~ point ~ location ~
        municipalityCode ~ municipalityName ~ cadastralParcel ~ x ~ y ~ projectionType ~ watershed ~ idUge ~ nameUge
        ~ idUnderUge ~ nameUnderUge ~ aquifer ~ sampleType ~ sampleNature ~ idExploitation ~ idInstallation ~ surface
        ~ volumedemandeannuel ~ volumedemandeetiage ~ usages ~ codesUP ~ flows ~ maxFlows ~ codesDC ~ tanks ~
        tanksIds ~ tanksTypes ~ attributedTotal ~ attributedLowWater ~ attributedNotLowWater ~ linkRulesSkimingLabels
        ~ linkRulesArbitrationLabels =>
        // Passes the bound values positionally, in case class field order, including both ids.
        ExportPARFullData(par, survey, surveyYear, name, codification, structureType, siret, point, location,
          municipalityCode, municipalityName, cadastralParcel, x, y, projectionType, watershed, idUge, nameUge,
          idUnderUge, nameUnderUge, aquifer, sampleType, sampleNature, idExploitation, idInstallation, surface,
          volumedemandeannuel, volumedemandeetiage, usages, codesUP, flows, maxFlows, codesDC, tanks, tanksIds,
          tanksTypes, attributedTotal, attributedLowWater, attributedNotLowWater, linkRulesSkimingLabels,
          linkRulesArbitrationLabels)
    }
  }
}
