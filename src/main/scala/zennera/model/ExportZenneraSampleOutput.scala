/*
 * Holds one sample row of the ZENNERA export and builds it from a query row by column name.
 */
package zennera.model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * A sample of a quality station as the ZENNERA export reads it (AnalysisDao.export_zennera_prelevements).
 */
case class ExportZenneraSampleOutput(numprelevement: Int, datedebut: Option[DateTime],
                                     referenceproducteurprincipal: Option[String], siret_producteur: Option[String],
                                     sandre_producteur: Option[String], code_support: Option[String],
                                     lbl_support: Option[String], codeoperation: Option[Double])

object ExportZenneraSampleOutput {
  /**
   * namedParser reads each field from the column of the same name, so the query must return
   * numprelevement, datedebut and the others under exactly these names.
   */
  val parser: RowParser[ExportZenneraSampleOutput] = Macro.namedParser[ExportZenneraSampleOutput]
}
