/*
 * Maps one real-use row of a survey export. The companion parser reads 60 columns by position into
 * ExportSurveyUsagesReal, toExportData renders 60 cells in field order, and getHeaders supplies 60
 * titles in that same order. Only position ties these lists together, so inserting a field means
 * editing the case class, the parser chain, the pattern, the constructor call, the cell list and
 * the header list at the same index. The monthly equipment and index columns come in pairs from
 * June to October, framed by the first-index and last-index pairs. Two boolean flags are turned
 * into text with StringUtil.getBooleanYN.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import util.StringUtil

/**
 * One point of an exploitation of a survey with its real uses, volumes, equipment and monthly indexes: the 60 columns of
 * AgriDao.getExportSurveyUsagesReal, exported in that order.
 */
case class ExportSurveyUsagesReal(
  survey: Option[String],
  year: Option[Int],
  codification: Option[String],
  name: Option[String],
  siret: Option[String],
  structureType: Option[String],
  point: Option[String],
  municipalityCode: Option[String],
  municipalityName: Option[String],
  location: Option[String],
  cadastralParcel: Option[String],
  parcel: Option[String],
  section: Option[String],
  watershed: Option[String],
  idUge: Option[String],
  nameUge: Option[String],
  idUnderUge: Option[String],
  nameUnderUge: Option[String],
  aquifer: Option[String],
  x: Option[Double],
  y: Option[Double],
  projectionType: Option[String],
  sampleType: Option[String],
  sampleNature: Option[String],
  currentStatus: Option[String],
  surveyStatus: Option[String],
  requestedVolume: Option[Double],
  attributedVolume: Option[Double],
  attributedLowWaterVolume: Option[Double],
  authorizedVolume: Option[Double],
  authorizedLowWaterVolume: Option[Double],
  antifreezeVolume: Option[Double],
  irrigationVolume: Option[Double],
  irrigationLowWaterVolume: Option[Double],
  otherVolume: Option[Double],
  otherUses: Option[String],
  pumps: Option[String],
  repPumps: Option[String],
  materielsFirst: Option[String],
  repCounters: Option[String],
  firstIndex: Option[String],
  materielsJune: Option[String],
  indexJune: Option[String],
  materielsJuly: Option[String],
  indexJuly: Option[String],
  materielsAugust: Option[String],
  indexAugust: Option[String],
  materielsSeptember: Option[String],
  indexSeptember: Option[String],
  materielsOctober: Option[String],
  indexOctober: Option[String],
  materielsLast: Option[String],
  lastIndex: Option[String],
  tanksIds: Option[String],
  tanksTypes: Option[String],
  tanksCapacity: Option[Double],
  declarationComments: Option[String],
  workDepth: Option[Double],
  pam: Option[Boolean],
  specificPrescriptions: Option[Boolean]
) {

  /**
   * Emits one cell per field, in field order. The nine volumes from requestedVolume to
   * otherVolume, and tanksCapacity, are tagged with the pattern #,##0 and the type number. x, y
   * and workDepth stay plain toString text, so a depth of 12.5 gives "12.5". The index values
   * already arrive as strings and pass through untouched. pam and specificPrescriptions are
   * Option[Boolean] and go through StringUtil.getBooleanYN, which decides how None, true and false
   * are written.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(survey),
    ExportedData(year.map(_.toString)),
    ExportedData(codification),
    ExportedData(name),
    ExportedData(siret),
    ExportedData(structureType),
    ExportedData(point),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(location),
    ExportedData(cadastralParcel),
    ExportedData(parcel),
    ExportedData(section),
    ExportedData(watershed),
    ExportedData(idUge),
    ExportedData(nameUge),
    ExportedData(idUnderUge),
    ExportedData(nameUnderUge),
    ExportedData(aquifer),
    ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)),
    ExportedData(projectionType),
    ExportedData(sampleType),
    ExportedData(sampleNature),
    ExportedData(currentStatus),
    ExportedData(surveyStatus),
    ExportedData(requestedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(authorizedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(authorizedLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(antifreezeVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(irrigationVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(irrigationLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(otherVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(otherUses),
    ExportedData(pumps),
    ExportedData(repPumps),
    ExportedData(materielsFirst),
    ExportedData(repCounters),
    ExportedData(firstIndex),
    ExportedData(materielsJune),
    ExportedData(indexJune),
    ExportedData(materielsJuly),
    ExportedData(indexJuly),
    ExportedData(materielsAugust),
    ExportedData(indexAugust),
    ExportedData(materielsSeptember),
    ExportedData(indexSeptember),
    ExportedData(materielsOctober),
    ExportedData(indexOctober),
    ExportedData(materielsLast),
    ExportedData(lastIndex),
    ExportedData(tanksIds),
    ExportedData(tanksTypes),
    ExportedData(tanksCapacity.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(declarationComments),
    ExportedData(workDepth.map(_.toString)),
    ExportedData(StringUtil.getBooleanYN(pam)),
    ExportedData(StringUtil.getBooleanYN(specificPrescriptions))
  )
}

/**
 * Holds the header row and the positional row parser for ExportSurveyUsagesReal.
 */
object ExportSurveyUsagesReal {

  /**
   * Gives 60 titles aligned with the cells of toExportData. Some differ from the field names:
   * repPumps is titled %_Affectation_EP and repCounters %_Affectation_DC, while materielsFirst and
   * materielsLast go under ID_DC_Premier_Index and ID_DC_Dernier_Index.
   */
  def getHeaders: Seq[String] = Seq(
    "Enquête", "Année_Réel", "ID_Usager", "Nom_Usager", "SIRET", "Type_Usager", "ID_Point_Prélèvement",
    "Code_INSEE_Commune", "NOM_Commune", "Localisation", "Code_Parcelle", "Parcelle", "Section", "BV", "ID_UG",
    "Libellé_UG", "ID_SUG", "Libellé_SUG", "Nappe_Accompagnement", "X", "Y", "Type de projection",
    "Type_Prélèvement", "Nature_Prélèvement", "Statut_Actuel", "Statut_Enquête", "Volume_Demandé", "Volume_Attribué",
    "Volume_Attribué_Étiage", "Volume_Autorisé", "Volume_Autorisé_Étiage", "Volume_Antigel", "Volume_Irrigation",
    "Volume_Irrigation_Étiage", "Volume_Autres_Usages", "Autres_Usages", "ID_EP", "%_Affectation_EP",
    "ID_DC_Premier_Index", "%_Affectation_DC", "Premier_Index", "ID_DC_Juin", "Index_Juin", "ID_DC_Juillet",
    "Index_Juillet", "ID_DC_Août", "Index_Août", "ID_DC_Septembre", "Index_Septembre", "ID_DC_Octobre",
    "Index_Octobre", "ID_DC_Dernier_Index", "Dernier_Index", "ID_Retenues", "Types_Retenues", "Capacité_Retenues",
    "Commentaires_Déclaration", "Profondeur_Ouvrage", "PAM", "Prescriptions Particulières")

  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportSurveyUsagesReal] = {
    // Column indexes are 1-based. Column 2, the year, is read as Int. Columns 20, 21, 27 to 35, 56
    // and 58 are read as Double, columns 59 and 60 as Boolean, and the rest as String. Every
    // column is optional, so a SQL null becomes None, but a non-null value of the wrong type makes
    // the row fail.
    get[Option[String]](1) ~ get[Option[Int]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~
      get[Option[String]](13) ~ get[Option[String]](14) ~ get[Option[String]](15) ~ get[Option[String]](16) ~
      get[Option[String]](17) ~ get[Option[String]](18) ~ get[Option[String]](19) ~ get[Option[Double]](20) ~
      get[Option[Double]](21) ~ get[Option[String]](22) ~ get[Option[String]](23) ~ get[Option[String]](24) ~
      get[Option[String]](25) ~ get[Option[String]](26) ~ get[Option[Double]](27) ~ get[Option[Double]](28) ~
      get[Option[Double]](29) ~ get[Option[Double]](30) ~ get[Option[Double]](31) ~ get[Option[Double]](32) ~
      get[Option[Double]](33) ~ get[Option[Double]](34) ~ get[Option[Double]](35) ~ get[Option[String]](36) ~
      get[Option[String]](37) ~ get[Option[String]](38) ~ get[Option[String]](39) ~ get[Option[String]](40) ~
      get[Option[String]](41) ~ get[Option[String]](42) ~ get[Option[String]](43) ~ get[Option[String]](44) ~
      get[Option[String]](45) ~ get[Option[String]](46) ~ get[Option[String]](47) ~ get[Option[String]](48) ~
      get[Option[String]](49) ~ get[Option[String]](50) ~ get[Option[String]](51) ~ get[Option[String]](52) ~
      get[Option[String]](53) ~ get[Option[String]](54) ~ get[Option[String]](55) ~ get[Option[Double]](56) ~
      get[Option[String]](57) ~ get[Option[Double]](58) ~ get[Option[Boolean]](59) ~ get[Option[Boolean]](60) map {
      // Binds the names strictly by position from the nested ~ pairs. Many neighbours share the
      // type Option[String], so a swap here would still compile and move data into the wrong
      // column.
      case survey ~ year ~ codification ~ name ~ siret ~ structureType ~ point ~ municipalityCode ~ municipalityName
        ~ location ~ cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~
        aquifer ~ x ~ y ~ projectionType ~ sampleType ~ sampleNature ~ currentStatus ~ surveyStatus ~ requestedVolume
        ~ attributedVolume ~ attributedLowWaterVolume ~ authorizedVolume ~ authorizedLowWaterVolume ~
        antifreezeVolume ~ irrigationVolume ~ irrigationLowWaterVolume ~ otherVolume ~ otherUses ~ pumps ~ repPumps ~
        materielsFirst ~ repCounters ~ firstIndex ~ materielsJune ~ indexJune ~ materielsJuly ~ indexJuly ~
        materielsAugust ~ indexAugust ~ materielsSeptember ~ indexSeptember ~ materielsOctober ~ indexOctober ~
        materielsLast ~ lastIndex ~ tanksIds ~ tanksTypes ~ tanksCapacity ~ declarationComments ~ workDepth ~ pam ~
        specificPrescriptions =>
        // Makes a positional constructor call in case class field order, the same order as the
        // pattern.
        ExportSurveyUsagesReal(survey, year, codification, name, siret, structureType, point, municipalityCode,
          municipalityName, location, cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge,
          nameUnderUge, aquifer, x, y, projectionType, sampleType, sampleNature, currentStatus, surveyStatus,
          requestedVolume, attributedVolume, attributedLowWaterVolume, authorizedVolume, authorizedLowWaterVolume,
          antifreezeVolume, irrigationVolume, irrigationLowWaterVolume, otherVolume, otherUses, pumps, repPumps,
          materielsFirst, repCounters, firstIndex, materielsJune, indexJune, materielsJuly, indexJuly,
          materielsAugust, indexAugust, materielsSeptember, indexSeptember, materielsOctober, indexOctober,
          materielsLast, lastIndex, tanksIds, tanksTypes, tanksCapacity, declarationComments, workDepth, pam,
          specificPrescriptions)
    }
  }
}
