/*
 * Builds a quality export with one row per station and per parameter/unit/fraction/support
 * combination. waterResearch resolves the station list through getStations and narrows the date
 * range when a sliding period is given. For each station it reads the identity row and the
 * analyses, groups the analyses by their four codes, and reduces each group to dates, min, max,
 * mean, P90, last value and threshold counts. Every station is handled on one database connection,
 * and progress is logged against the job execution.
 */
package norraTor.anorm

import java.sql.Connection

import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.{DateTime, Period}
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import javax.inject.Inject
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.threshold.ThresholdDao
import fr.aquasys.daeau.quality.utils.{AnalysisUtil, QualityThresholdUtil}
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.utils.JobLogUtil
import play.api.db.Database
import norraTor.domain.{ExportResearchParam, QualitometerResearch, ResearchResult}

/**
 * Reads stations and analyses through the injected DAOs, and resolves parameter, unit, support and
 * fraction labels from the group codes.
 */
class AnormResearchExportDao @Inject()(implicit database: Database, LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                       thresholdDao: ThresholdDao,
                                       parameterDao: ParameterDao, unitDao: UnitDao, fractionDao: FractionDao,
                                       supportDao: SupportDao, qualityDao: QualityDao) extends ResearchExportDao {

  /**
   * Falls back to every qualitometer in the table when the filter names no stations; otherwise it
   * returns the filter's list unchanged, with no check that those codes exist.
   */
  private def getStations(qualityFilter: QualityFilter)(implicit c: Connection): Seq[Int] = {
    if(qualityFilter.stations.isEmpty) {
      SQL"""
                SELECT codequalitometre FROM qualitometres
            """
        .as(SqlParser.int(1).*)
    } else
      qualityFilter.stations.get
  }

  override def waterResearch(qualityFilter: QualityFilter, researchParam: ExportResearchParam,
                             jobExecutionId: Long): Seq[ResearchResult] = {
    val formatter: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
    // A sliding period (ISO 8601, e.g. "P1Y") replaces the research's dates by the period that ends now.
    val now = DateTime.now()
    // A blank or absent sliding period keeps the filter's own dates. Joda's Period.parse throws on
    // text that is not an ISO period, so the export fails before any query runs.
    val periodFilter = researchParam.slidingPeriod.filter(_.trim.nonEmpty).map(period =>
      qualityFilter.copy(startDate = Some(now.minus(Period.parse(period.trim))), endDate = Some(now))).getOrElse(qualityFilter)
    database.withConnection { implicit c =>
      // The station list comes from the caller's filter, so a sliding period only shifts dates and
      // never changes which stations are exported.
      val ids = getStations(qualityFilter)
      // Without a threshold in the filter the list is empty, and getThreshold then has nothing to
      // match.
      val thresholds = qualityFilter.threshold.map(th => thresholdDao.findParameterThresholds(th)).getOrElse(Nil)

      // The index feeds only the "n sur total" progress message. A station with no analyses yields
      // an empty map and adds no rows.
      ids.zipWithIndex.flatMap { case (id, index) =>
        // Anorm's single parser throws unless exactly one row matches, so an unknown station code
        // aborts the whole export.
        val qualitometer =
          SQL"""
                        SELECT
                            q.codequalitometre as id,
                            q.codebss,
                            q.nom,
                            q.codecommune,
                            c.nom as nomcommune,
                            q.x,
                            q.y,
                            q.altitude as z,
                            q.typeprojection as projection
                        FROM qualitometres q left join communes c on q.codecommune = c.codecommune
                        WHERE q.codequalitometre = $id
                    """.as(QualitometerResearch.parser.single)
        // Only the station is replaced, so the analyses keep the sliding or original dates from
        // periodFilter.
        val qualitoAnalysis = qualityDao.getAnalysis(periodFilter.copy(stations = Some(Seq(id))))
        JobLogUtil.log(jobExecutionId, JobState.INFO,
                       "Formatage des données de la station " + qualitometer.code.getOrElse("<>") +
                         " (" + (index + 1) + " sur " + ids.length + ")", qualitometer.code.getOrElse(""))
        // analyses grouped by parameter, unit, fraction and support
        qualitoAnalysis.groupBy(a => {
          val param = a.parameter.getOrElse("")
          val unit = a.unit.getOrElse("")
          val fraction = a.fraction.getOrElse("")
          // Support is put through toInt before it joins the key, so the key and supportCode hold
          // its integer form.
          val support = a.support.map(_.toInt.toString).getOrElse("")
          param + "#" + unit + "#" + fraction + "#" + support
        }).map(group => {
          // The -1 limit keeps trailing empty fields. For example "1340#162##" splits into four
          // parts, with empty fraction and support, instead of two.
          val keySplit = group._1.split("#", -1)
          val param = keySplit(0)
          val unit = keySplit(1)
          val fraction = keySplit(2)
          val support = keySplit(3)
          val analysis = group._2
          val definedDates = analysis.flatMap(a => a.sampleDate)
          // groupBy never builds an empty group, so head is defined. Because every analysis in a
          // group shares the same four codes, the first one stands for the group when choosing the
          // threshold.
          val threshold = QualityThresholdUtil.getThreshold(thresholds, analysis.head)
          val minAnalysis = AnalysisUtil.searchMinAnalysis(analysis)
          val maxAnalysis = AnalysisUtil.searchMaxAnalysis(analysis)
          val lastAnalysis = AnalysisUtil.searchLastAnalysis(analysis)
          val p90Analysis = AnalysisUtil.searchP90Analysis(analysis)
          // Counts analyses per threshold index. For example, indexes 0, 0 and 2 give Map(0 -> 2,
          // 2 -> 1), so threshold1, threshold3 and threshold4 stay None. Any index outside 0 to 4
          // is counted but never exported.
          val indexThresholds = analysis.groupMapReduce(a => QualityThresholdUtil.calculateIndexThreshold(a, threshold))(_ => 1)(_ + _)
          ResearchResult(
            id = id,
            code = qualitometer.code,
            name = qualitometer.name,
            townCode = qualitometer.townCode,
            townName = qualitometer.townName,
            x = qualitometer.x,
            y = qualitometer.y,
            z = qualitometer.z,
            projection = qualitometer.projection.map(_.toInt),
            startDate = definedDates.minOption.map(_.toString(formatter)),
            endDate = definedDates.maxOption.map(_.toString(formatter)),
            paramCode = Some(param),
            paramName = parameterDao.getName(param),
            lastResult = lastAnalysis.flatMap(AnalysisUtil.calculateValue),
            dateLastResult = lastAnalysis.flatMap(_.sampleDate.map(d => d.toString(formatter))),
            min = minAnalysis.flatMap(AnalysisUtil.calculateValue),
            dateMin = minAnalysis.flatMap(_.sampleDate.map(d => d.toString(formatter))),
            mean = AnalysisUtil.calculateAverage(analysis, None, None),
            max = maxAnalysis.flatMap(AnalysisUtil.calculateValue),
            dateMax = maxAnalysis.flatMap(_.sampleDate.map(d => d.toString(formatter))),
            p90 = p90Analysis.flatMap(AnalysisUtil.calculateValue),
            dateP90 = p90Analysis.flatMap(_.sampleDate.map(d => d.toString(formatter))),
            unitCode = Some(unit),
            unitSymbol = unitDao.getSymbol(unit),
            supportCode = Some(support),
            supportName = supportDao.getName(support),
            fractionCode = Some(fraction),
            fractionName = fractionDao.getName(fraction),
            threshold0 = indexThresholds.get(0),
            threshold1 = indexThresholds.get(1),
            threshold2 = indexThresholds.get(2),
            threshold3 = indexThresholds.get(3),
            threshold4 = indexThresholds.get(4),
            valueThreshold1 = threshold.flatMap(_.threshold1),
            valueThreshold2 = threshold.flatMap(_.threshold2),
            valueThreshold3 = threshold.flatMap(_.threshold3),
            valueThreshold4 = threshold.flatMap(_.threshold4)
          )
        }).toSeq
      }
    }
  }
}
