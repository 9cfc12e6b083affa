/*
 * Carries one row of the survey contacts query through to an export. The parser reads the columns
 * by position into the case class, toExportData turns each field into one exported cell, and
 * getHeaders gives the matching column titles. The three sequences are matched only by position,
 * so adding or moving a field means changing all three in step.
 */
package domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * One contact of an exploitation of a survey: the 18 columns of AgriDao.getContactsSurvey, exported in that order.
 */
case class ExportContactsSurveyData(
  surveyName: Option[String],
  year: Option[Int],
  idExploitation: Option[Long],
  codification: Option[String],
  idContributor: Option[Long],
  contactType: Option[String],
  name: Option[String],
  cityCode: Option[String],
  postalCode: Option[String],
  city: Option[String],
  road: Option[String],
  addressComplement: Option[String],
  email: Option[String],
  phone: Option[String],
  phone2: Option[String],
  mobile: Option[String],
  fax: Option[String],
  advancement: Option[String]
) {

  /**
   * Numbers are turned into text with toString. A None field still yields its own ExportedData, so
   * each row keeps 18 cells lined up with getHeaders.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(surveyName),
    ExportedData(year.map(_.toString)),
    ExportedData(idExploitation.map(_.toString)),
    ExportedData(codification),
    ExportedData(idContributor.map(_.toString)),
    ExportedData(contactType),
    ExportedData(name),
    ExportedData(cityCode),
    ExportedData(postalCode),
    ExportedData(city),
    ExportedData(road),
    ExportedData(addressComplement),
    ExportedData(email),
    ExportedData(phone),
    ExportedData(phone2),
    ExportedData(mobile),
    ExportedData(fax),
    ExportedData(advancement)
  )
}

object ExportContactsSurveyData {

  /**
   * Titles follow the same order as toExportData: codification is titled ID_Usager and
   * idContributor is titled ID_Contact.
   */
  def getHeaders: Seq[String] = Seq(
    "Enquête", "Année", "ID_Exploitation", "ID_Usager", "ID_Contact", "Type_Contact", "Nom", "Code_INSEE_Commune",
    "Code_Postal", "Commune", "Adresse", "Complément_Adresse", "Email", "Téléphone", "Téléphone_2", "Portable",
    "Fax", "Avancement_Enquête")

  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportContactsSurveyData] = {
    // Anorm column positions start at 1, so index 1 is the first selected column. Each Option
    // getter gives None on SQL NULL, so no column can fail the row for being empty.
    get[Option[String]](1) ~ get[Option[Int]](2) ~ get[Option[Long]](3) ~ get[Option[String]](4) ~
      get[Option[Long]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~
      get[Option[String]](13) ~ get[Option[String]](14) ~ get[Option[String]](15) ~ get[Option[String]](16) ~
      get[Option[String]](17) ~ get[Option[String]](18) map {
      // The pattern takes the ~ chain apart from left to right, so each bound name takes the
      // column at the matching index above.
      case surveyName ~ year ~ idExploitation ~ codification ~ idContributor ~ contactType ~ name ~ cityCode ~
        postalCode ~ city ~ road ~ addressComplement ~ email ~ phone ~ phone2 ~ mobile ~ fax ~ advancement =>
        ExportContactsSurveyData(surveyName, year, idExploitation, codification, idContributor, contactType, name,
          cityCode, postalCode, city, road, addressComplement, email, phone, phone2, mobile, fax, advancement)
    }
  }
}
