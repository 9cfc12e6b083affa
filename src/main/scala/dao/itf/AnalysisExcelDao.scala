/*
 * Declares analysis reads for Excel output, keyed by a codebss and narrowed by parameter codes, a
 * start date or a selection code.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.AnalysisExcel
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormAnalysisExcelDao])
trait AnalysisExcelDao {
  def getAnalysisByParams(codebss: String, params: Seq[String]) : Seq[AnalysisExcel]
  def getAnalysisByParamsAndDate(codebss: String, params: Seq[String], startDate : DateTime) : Seq[AnalysisExcel]
  def getAnalysisBySelection(codebss: String, selectionCode: String) : Seq[AnalysisExcel]
}
