/*
 * Every lookup goes through analyses, which filters on the BSS code, a parameter list and an
 * optional start date; the selection lookup first reads the selection's parameter codes.
 */
package dao

import anorm.JodaParameterMetaData._
import anorm.SqlStringInterpolation
import dao.itf.AnalysisExcelDao
import javax.inject.Inject
import model.AnalysisExcel
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The analyses (chroniques_analyses) of the qualitometer of a BSS code for some parameters, by date.
 */
class AnormAnalysisExcelDao @Inject()(database: Database) extends AnalysisExcelDao {

  /**
   * An empty parameter list returns Nil without querying. A None start date makes the null test
   * true, so all dates are kept; otherwise only analyses on or after it. Rows come by date, then
   * parameter.
   */
  private def analyses(codebss: String, params: Seq[String], startDate: Option[DateTime]): Seq[AnalysisExcel] =
    if (params.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""select a.dateanalyse, a.codeparametre, a.resultat, a.codeunite from chroniques_analyses a
            join qualitometres q on q.codequalitometre = a.codequalitometre
            where q.codebss = $codebss and a.codeparametre in ($params)
              and ($startDate::timestamp is null or a.dateanalyse >= $startDate)
            order by a.dateanalyse, a.codeparametre""".as(AnalysisExcel.parser.*)
    }

  override def getAnalysisByParams(codebss: String, params: Seq[String]): Seq[AnalysisExcel] = analyses(codebss, params, None)

  override def getAnalysisByParamsAndDate(codebss: String, params: Seq[String], startDate: DateTime): Seq[AnalysisExcel] =
    analyses(codebss, params, Some(startDate))

  // The parameters of the selection (selections_parametres).
  override def getAnalysisBySelection(codebss: String, selectionCode: String): Seq[AnalysisExcel] = {
    // A selection with no parameters gives an empty list, so no analysis is returned.
    val params = database.withConnection { implicit c =>
      SQL"select codeparametre from selections_parametres where codeselection = $selectionCode"
        .as(anorm.SqlParser.str("codeparametre").*)
    }
    analyses(codebss, params, None)
  }
}
