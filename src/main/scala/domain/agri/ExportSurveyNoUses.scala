/*
 * Holds one exploitation row of the survey export for points without requested uses. The companion
 * parser reads the 8 columns by position, toExportData turns them into 8 cells in the same order,
 * and getHeaders names those cells.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * An exploitation of a survey with used points that have no requested use: the 8 columns of AgriDao.getExportSurveyNoUses.
 */
case class ExportSurveyNoUses(
  codification: Option[String],
  name: Option[String],
  municipalityCode: Option[String],
  municipalityName: Option[String],
  surveyYear: Option[Int],
  advancement: Option[String],
  usedPoints: Option[Long],
  pointsWithoutUses: Option[Long]
) {

  /**
   * The two point counts are tagged with the pattern 0 and the type number; a null count stays
   * None in its cell.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(codification),
    ExportedData(name),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(surveyYear.map(_.toString)),
    ExportedData(advancement),
    ExportedData(usedPoints.map(_.toString), Some("0"), Some("number")),
    ExportedData(pointsWithoutUses.map(_.toString), Some("0"), Some("number"))
  )
}

object ExportSurveyNoUses {

  def getHeaders: Seq[String] = Seq(
    "ID_Usager_OUGC_84", "Nom_Usager_OUGC_84", "Code_INSEE_Commune", "Nom_Commune", "Année_Enquête", "Avancement",
    "Nb_Points_Utilisés", "Nb_Points_Sans_Usages")

  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportSurveyNoUses] = {
    // Reads column 5 as an Int and columns 7 and 8 as Long counts; every column is optional, so a
    // SQL null becomes None.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[Int]](5) ~ get[Option[String]](6) ~ get[Option[Long]](7) ~ get[Option[Long]](8) map {
      case codification ~ name ~ municipalityCode ~ municipalityName ~ surveyYear ~ advancement ~ usedPoints ~
        pointsWithoutUses =>
        ExportSurveyNoUses(codification, name, municipalityCode, municipalityName, surveyYear, advancement,
          usedPoints, pointsWithoutUses)
    }
  }
}
