// Stand-in for the maker's private utilities: the measures of a piezometer as the exports show them, and the rules the
// exports apply to them.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.model.ChronicMeasure
import model.AltimetrySystem
import model.piezometer.MeasurementMode
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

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
      case "ENVELOPPE_AVERAGE" => MathUtil.average
      case period if period.matches("PERIOD_\\d+_[SH]") =>
        val n = period.split("_")(1).toDouble
        quantile(_, if (period.endsWith("_S")) 1 / n else 1 - 1 / n)
    }
    val measures = (params.group, statistic) match {
      case (Some("MONTH_AVERAGE"), _) =>
        ChronicMeasure.select(read(params.startDate, params.endDate), params.copy(group = None)).filter(_.value.isDefined)
          .groupBy(_.date.withDayOfMonth(1).withTimeAtStartOfDay).toSeq.sortBy(_._1.getMillis).map { case (month, ms) =>
            ms.head.withDayValue(month, MathUtil.average(ms.flatMap(_.value)))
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

  val dtf: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/YYYY")

  // The NGF level of the measure (a measure without level has none).
  def getNGF(measure: PiezometerChronicRawMeasure): Double = measure.ngf.get

  /**
   * A measure may go to the national bank when it has a level and was checked: its status is 2 or 3 (checked) or 4
   * (interpreted) and its qualification 1 (correct), 2 (wrong) or 3 (uncertain). Raw measures (status 1) go only in
   * brute mode.
   */
  def isValidZENNERA(measure: PiezometerChronicRawMeasure): Boolean = measure.ngf.isDefined &&
    measure.status.exists(Seq(2, 3, 4).contains) && measure.qualification.exists(Seq(1, 2, 3).contains)

  // The lower the weight, the less checked the status: raw (1) < checked 1 (2) < checked 2 (3) < interpreted (4).
  def getStatusWeight(status: Int): Int = status

  private def covers(start: Option[DateTime], end: Option[DateTime], date: DateTime): Boolean =
    start.forall(!_.isAfter(date)) && end.forall(!_.isBefore(date))

  // The altimetric system of the landmark's nature that starts on the landmark's system date.
  def getLandmarkSysAlti(landmark: Landmark, altimetrySystems: Seq[AltimetrySystem]): Option[AltimetrySystem] =
    altimetrySystems.find(alt => alt.natureCode.isDefined && alt.natureCode == landmark.altimetrySystemNature &&
      alt.startDate.isDefined && alt.startDate.map(_.getMillis) == landmark.altimetrySystemDate.map(_.getMillis))

  // The landmark in force at the measure's date (the latest started when several are) and its altimetric system.
  def getMeasureLandmarkAndRefAlti(measure: PiezometerChronicRawMeasure, landmarks: Seq[Landmark],
                                   altimetrySystems: Seq[AltimetrySystem]): Option[(Landmark, AltimetrySystem)] =
    landmarks.filter(l => covers(l.startDate, l.endDate, measure.date)).sortBy(_.startDate.map(_.getMillis).getOrElse(0L))
      .lastOption.flatMap(l => getLandmarkSysAlti(l, altimetrySystems).map(l -> _))

  // The measure method in force at the measure's date.
  def getMeasureMethod(measure: PiezometerChronicRawMeasure, measureMethods: Seq[MeasurementMode]): Option[MeasurementMode] =
    measureMethods.find(m => covers(m.startDate, m.endDate, measure.date))
}
