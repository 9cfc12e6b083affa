/*
 * Holds one row of a survey consumption export. The companion's parser builds an instance from a
 * SQL result row, reading columns by position 1 to 37. toExportData turns the instance into an
 * ordered list of cells, and getHeaders gives the column titles. The cell order differs from both
 * the constructor order and the column order, so getHeaders and toExportData must be edited
 * together or titles will sit over the wrong values.
 */
package domain.output

import anorm.SqlParser.get
import anorm.~
import fr.aquasys.daeau.export.ExportedData
import util.StringUtil

/**
 * Only surveyName is required; every other field is optional because the matching result column
 * may be null. The parameter order is the parser's column order, not the export column order.
 */
case class ExportSurveyConsoData(surveyName: String, codification: Option[String], point: Option[String], occurencePoint: Option[Int],
                                 pump: Option[String], occurencePump: Option[Int], repPump: Option[String], counter: Option[String],
                                 occurenceCounter: Option[Int], repCounter: Option[String], estimateOrCount: Option[String], year: Option[Int],
                                 readingCoefficient: Option[Double], username: Option[String], siret: Option[String], userType: Option[String], municipalityCode: Option[String],
                                 municipalityName: Option[String], x: Option[Double], y: Option[Double], projectionType: Option[String], cadastralParcel: Option[String],
                                 parcel: Option[String], section: Option[String], watershed: Option[String], idUge: Option[String], nameUge: Option[String],
                                 idUnderUge: Option[String], nameUnderUge: Option[String], sampleType: Option[String], sampleNature: Option[String], present: Option[String],
                                 advancement: Option[Int], workDepth: Option[Double], PAM: Option[Boolean], specificPrescriptions: Option[Boolean], volume: Option[Double]
                                ) {
  /**
    * Generate the export data of the element
    * @return the extract data of the element
    */
  def toExportData(): Seq[ExportedData] = {
    // Builds exactly 37 cells, one per title in getHeaders and in the same order. Numeric cells
    // also pass a format pattern and the type name "number", and point is passed with the type
    // name "string". Both boolean flags go through StringUtil.getBooleanYN. For advancement, the
    // text "125" is replaced with "100" before " %" is appended: 125 gives "100 %" and 40 gives
    // "40 %". If advancement is absent, the cell is None.
    Seq(
      ExportedData(Some(surveyName)),
      ExportedData(userType),
      ExportedData(username),
      ExportedData(siret),
      ExportedData(codification),
      ExportedData(point, None, Some("string")),
      ExportedData(StringUtil.getBooleanYN(PAM)),
      ExportedData(StringUtil.getBooleanYN(specificPrescriptions)),
      ExportedData(occurencePoint.map(_.toString), Some("0"), Some("number")),
      ExportedData(sampleType),
      ExportedData(sampleNature),
      ExportedData(municipalityCode),
      ExportedData(municipalityName),
      ExportedData(x.map(_.toString)),
      ExportedData(y.map(_.toString)),
      ExportedData(projectionType),
      ExportedData(cadastralParcel),
      ExportedData(parcel),
      ExportedData(section),
      ExportedData(watershed),
      ExportedData(idUge),
      ExportedData(nameUge),
      ExportedData(idUnderUge),
      ExportedData(nameUnderUge),
      ExportedData(pump),
      ExportedData(occurencePump.map(_.toString), Some("0"), Some("number")),
      ExportedData(repPump),
      ExportedData(counter),
      ExportedData(occurenceCounter.map(_.toString), Some("0"), Some("number")),
      ExportedData(repCounter),
      ExportedData(readingCoefficient.map(_.toString), Some("0.0"), Some("number")),
      ExportedData(estimateOrCount),
      ExportedData(year.map(_.toString), Some("0"), Some("number")),
      ExportedData(volume.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(present),
      ExportedData(if(advancement.isDefined) Some(advancement.get.toString.replace("125", "100") + " %") else None),
      ExportedData(workDepth.map(_.toString))
    )
  }

}

/**
 * Holds the export column titles and the row parser that builds instances.
 */
object ExportSurveyConsoData {
  /**
   * Returns the 37 titles in the cell order of toExportData. For example, title 25 "ID_EP" heads
   * the pump cell, and title 34 "Volume_Consommé" heads the volume cell.
   */
  def getHeaders(): Seq[String] = {
    Seq("Enquête", "Type_Usager", "Nom_Usager", "SIRET", "ID_Usager",
    "ID_Point_Prélèvement", "PAM", "Prescriptions Particulières", "Occurrence_Nombre_Usagers_Point",
    "Type_Prélèvement", "Nature_Prélèvement", "Code_INSEE_Commune", "NOM_Commune", "X", "Y", "Type de projection",
      "Code_Parcelle", "Parcelle", "Section", "BV",
      "ID_UG", "Libellé_UG", "ID_SUG", "Libellé_SUG", "ID_EP", "Occurrence_EP", "%_Affectation_EP", "ID_DC", "Occurrence_DC",
      "%_Affectation_DC", "Coefficient_Lecture_DC", "Type_Volume", "Année_Réel", "Volume_Consommé", "Usager_Présent_Enquête",
      "Avancement_Enquête", "Profondeur_Ouvrage")
  }

  /**
    * Parser for an ExportSurveyConsoData from a result table, reading columns by position
    */
  val parser = {
    // Columns are read by 1-based position, so the select list of the query must keep this order
    // and these types. Column 1 is read as a plain String, so a null there makes the row fail to
    // parse. Every other column is read as an Option, so a SQL null becomes None.
    get[String](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[Int]](4) ~
      get[Option[String]](5) ~
      get[Option[Int]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[Int]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[Int]](12) ~
      get[Option[Double]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[Double]](19) ~
      get[Option[Double]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[String]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[String]](32) ~
      get[Option[Int]](33) ~
      get[Option[Double]](34) ~
      get[Option[Boolean]](35) ~
      get[Option[Boolean]](36) ~
      get[Option[Double]](37) map {
      // Binds the 37 parsed values in column order. The French local names are the ones used by
      // the query's columns.
      case nomEnquete ~ idUsager ~ idPoint ~ occurrencePoint ~ idEP ~ occurrenceEP ~
        affectationEP ~ idDC ~ occurrenceDC ~ affectationDC ~ typeVolume ~ anneeReel ~
        coefficientLectureDC ~ username ~ siret ~ userType  ~ codeInsee ~ libelleCommune ~
        x ~ y ~ projection ~ idParcelle ~ parcelle ~ section ~ libBV ~ idUGE ~ libUGE ~
        idSUGE ~ libSUGE ~ typePrelevement ~ naturePrelevement ~ presenceUsager ~ avancement ~ profondeur ~ pam~ prescriptionparticuliere ~ volumeAnnuel=>
        // Passes the values positionally into the constructor. So column 2 becomes codification,
        // column 5 becomes pump, column 14 becomes username, column 33 becomes advancement, and
        // column 37 becomes volume.
        new ExportSurveyConsoData(nomEnquete, idUsager, idPoint, occurrencePoint, idEP, occurrenceEP,
          affectationEP, idDC, occurrenceDC, affectationDC, typeVolume, anneeReel, coefficientLectureDC,
          username, siret, userType, codeInsee, libelleCommune, x, y, projection, idParcelle, parcelle,
          section, libBV, idUGE, libUGE, idSUGE, libSUGE, typePrelevement, naturePrelevement, presenceUsager, avancement,
          profondeur, pam, prescriptionparticuliere, volumeAnnuel)
    }
  }

}
