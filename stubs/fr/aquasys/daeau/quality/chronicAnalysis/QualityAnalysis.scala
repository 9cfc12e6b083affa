// Stand-in for the maker's private quality library: one analysis of a sample, as QualityDao.getAnalysis reads it.
package fr.aquasys.daeau.quality.chronicAnalysis

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

// Built by position (18 arguments) by the callers; sampleDate is the date of the sample, support its operation's.
case class QualityAnalysis(qualitometer: Double, id: Double, sample: Double, operation: Double,
                           sampleDate: Option[DateTime], analysisDate: Option[DateTime],
                           parameter: Option[String], unit: Option[String], result: Option[Double],
                           remark: Option[String], support: Option[Double], labo: Option[Double],
                           localization: Option[String], qualification: Option[String], status: Option[String],
                           accreditation: Option[String], method: Option[String], fraction: Option[String])

object QualityAnalysis {
  val parser: RowParser[QualityAnalysis] = Macro.parser[QualityAnalysis]("codequalitometre", "numanalyse",
    "numprelevement", "codeoperation", "datedebut", "dateanalyse", "codeparametre", "codeunite", "resultat",
    "coderemarque", "supportbiologique", "codelabo", "codelieu", "codequalification", "statutmesure", "accreditation",
    "codemethode", "codefraction")
}
