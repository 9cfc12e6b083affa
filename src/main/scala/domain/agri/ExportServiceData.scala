/*
 * Represents one billable service line of an exploitation. The companion parser reads 15 columns
 * and folds the last six into the codifications sequence. toExportData renders 16 cells because it
 * inserts a quote date that is not stored in the row. getHeaders lists 16 titles, which line up
 * with the cells only while codifications has exactly six entries, as the parser always builds it.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime

/**
 * One service line of an exploitation to invoice, in the column order of its SQL.
 */
case class ExportServiceData(orderNumber: Option[String], codification: Option[String], orderTitle: Option[String],
                             startDate: Option[DateTime], productCode: Option[String], quantity: Option[Double],
                             login: Option[String], chamber: Option[String], siret: Option[String],
                             codifications: Seq[Option[String]]) {

  /**
   * quoteDate comes from the caller and becomes the fourth cell, formatted dd/MM/yyyy, between
   * orderTitle and startDate. quantity is typed number with no pattern. Each codification entry,
   * None included, adds one cell at the end.
   */
  def toExportData(quoteDate: DateTime): Seq[ExportedData] = Seq(
    ExportedData(orderNumber),
    ExportedData(codification),
    ExportedData(orderTitle),
    ExportedData(Some(quoteDate.toString("dd/MM/yyyy"))),
    ExportedData(startDate.map(_.toString("dd/MM/yyyy"))),
    ExportedData(productCode),
    ExportedData(quantity.map(_.toString), None, Some("number")),
    ExportedData(login),
    ExportedData(chamber),
    ExportedData(siret)
  ) ++ codifications.map(ExportedData(_))
}

object ExportServiceData {

  /**
   * Ten fixed titles come first, then Codification_1 to Codification_6, one for each codification
   * cell.
   */
  def getHeaders: Seq[String] = Seq("Numéro_Commande", "Codification", "Titre_Commande", "Date_Devis", "Date_Début",
    "Code_Produit", "Quantité", "Login", "Chambre_Agriculture", "SIRET", "Codification_1", "Codification_2",
    "Codification_3", "Codification_4", "Codification_5", "Codification_6")

  val parser: RowParser[ExportServiceData] = {
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[DateTime]](4) ~
      get[Option[String]](5) ~ get[Option[Double]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~
      get[Option[String]](13) ~ get[Option[String]](14) ~ get[Option[String]](15) map {
      case orderNumber ~ codification ~ orderTitle ~ startDate ~ productCode ~ quantity ~ login ~ chamber ~ siret ~
        codification1 ~ codification2 ~ codification3 ~ codification4 ~ codification5 ~ codification6 =>
        // Groups columns 10 to 15 in select order, so Codification_1 holds column 10 and
        // Codification_6 holds column 15.
        ExportServiceData(orderNumber, codification, orderTitle, startDate, productCode, quantity, login, chamber, siret,
          Seq(codification1, codification2, codification3, codification4, codification5, codification6))
    }
  }
}
