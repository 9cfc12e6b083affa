// Stand-in for the maker's private utilities: the measures of a piezometer as the exports show them.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.DateTime

import scala.util.Try

object PiezometryUtils {

  /**
   * The measures of the data type between the dates, kept and grouped as ChronicMeasure.select says (a day's
   * MAX is its highest level). With displayCote 2 (3) the value shown is the depth under the landmark (the
   * ground) when it is given, the NGF level otherwise.
   * MONTH_AVERAGE gives one measure a month (its first day): the average of its measures. The statistics by day
   * of the year over the calculation dates (all measures without them) give one measure for each day of the
   * year of endDate (of today without it): ENVELOPPE_MIN, ENVELOPPE_MAX and ENVELOPPE_AVERAGE the lowest,
   * highest and mean of that day's daily averages, PERIOD_<n>_S (dry) and PERIOD_<n>_H (wet) the level that the
   * daily averages of that day go below once in n years (above, for wet), their 1/n (1 - 1/n) quantile.
   */
  def getPiezoMeasures(params: MeasuresParams, piezometerMeasureDao: PiezometerMeasureDao,
                       sieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val reference = params.displayCote match {
      case Some(2) => params.landmark
      case Some(3) => params.groundAlti
      case _ => None
    }
    def read(start: Option[DateTime], end: Option[DateTime]) =
      piezometerMeasureDao.getPiezometerBruteMeasures(params.stationId, start, end, params.dataType)
    val statistic: Option[Seq[Double] => Double] = params.group.collect {
      case "ENVELOPPE_MIN" => _.min
      case "ENVELOPPE_MAX" => _.max
      case "ENVELOPPE_AVERAGE" => values => values.sum / values.size
      case period if period.matches("PERIOD_\\d+_[SH]") =>
        val n = period.split("_")(1).toDouble
        quantile(_, if (period.endsWith("_S")) 1 / n else 1 - 1 / n)
    }
    val measures = (params.group, statistic) match {
      case (Some("MONTH_AVERAGE"), _) =>
        ChronicMeasure.select(read(params.startDate, params.endDate), params.copy(group = None)).filter(_.value.isDefined)
          .groupBy(_.date.withDayOfMonth(1).withTimeAtStartOfDay).toSeq.sortBy(_._1.getMillis).map { case (month, ms) =>
            ms.head.withDayValue(month, ms.flatMap(_.value).sum / ms.size)
          }
      case (_, Some(stat)) =>
        val year = params.endDate.getOrElse(new DateTime()).getYear
        ChronicMeasure.select(read(params.calculationStartDate, params.calculationEndDate), params.copy(group = Some("AVERAGE")))
          .groupBy(m => (m.date.getMonthOfYear, m.date.getDayOfMonth)).toSeq.sorted(Ordering.by[((Int, Int), _), (Int, Int)](_._1))
          .flatMap { case ((month, day), ms) =>
            Try(new DateTime(year, month, day, 0, 0)).toOption.map(ms.head.withDayValue(_, stat(ms.flatMap(_.value))))
          }
      case _ => ChronicMeasure.select(read(params.startDate, params.endDate), params)
    }
    measures.map(m => m.copy(value = m.ngf.map(ngf => reference.map(_ - ngf).getOrElse(ngf))))
  }

  // The q quantile of the values, interpolated between the two nearest.
  private def quantile(values: Seq[Double], q: Double): Double = {
    val sorted = values.sorted
    val position = q * (sorted.size - 1)
    val below = position.floor.toInt
    sorted(below) + (position - below) * (sorted(math.min(below + 1, sorted.size - 1)) - sorted(below))
  }
}
