/*
 * Holds one analysis row of the ZENNERA export, with its lab, result, remark, quantitation limit,
 * parameter, unit, fraction, method and the SIRET, Sandre code and label of producer and lab, and
 * builds it from a query row through an anorm parser.
 */
package zennera.model

import anorm.{Macro, RowParser}

/**
 * An analysis of a sample as the ZENNERA export reads it (AnalysisDao.export_zennera_analyses).
 */
case class ExportZenneraAnalysisOutput(id: Double, labo: Option[Double], result: Option[Double], remark: Option[String],
                                       quantitationLimit: Option[Double], qualification: Option[String],
                                       unit: Option[String], lbl_unite: Option[String], status: Option[String],
                                       parameter: Option[String], lbl_parametre: Option[String],
                                       fraction: Option[String], lbl_fraction: Option[String], method: Option[String],
                                       siret_producer: Option[String], sandre_producer: Option[String],
                                       siret_labo: Option[String], sandre_labo: Option[String],
                                       lbl_labo: Option[String])

object ExportZenneraAnalysisOutput {
  /**
   * The column names are matched to the fields by position, so numanalyse fills id, codelabo fills
   * labo and lbl_labo fills the last field; adding, removing or moving a field means editing this
   * list in step, and every Option field takes SQL null as None.
   */
  val parser: RowParser[ExportZenneraAnalysisOutput] = Macro.parser[ExportZenneraAnalysisOutput]("numanalyse",
    "codelabo", "resultat", "coderemarque", "limitequantification", "codequalification", "codeunite", "lbl_unite",
    "statutmesure", "codeparametre", "lbl_parametre", "codefraction", "lbl_fraction", "codemethode", "siret_producer",
    "sandre_producer", "siret_labo", "sandre_labo", "lbl_labo")
}
