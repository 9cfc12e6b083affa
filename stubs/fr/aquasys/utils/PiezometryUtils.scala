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

object PiezometryUtils {

  /**
   * The measures of the data type between the dates, kept and grouped as ChronicMeasure.select says (a day's
   * MAX is its highest level). With displayCote 2 (3) the value shown is the depth under the landmark (the
   * ground) when it is given, the NGF level otherwise.
   */
  def getPiezoMeasures(params: MeasuresParams, piezometerMeasureDao: PiezometerMeasureDao,
                       sieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val reference = params.displayCote match {
      case Some(2) => params.landmark
      case Some(3) => params.groundAlti
      case _ => None
    }
    ChronicMeasure.select(piezometerMeasureDao.getPiezometerBruteMeasures(params.stationId, params.startDate,
      params.endDate, params.dataType), params)
      .map(m => m.copy(value = m.ngf.map(ngf => reference.map(_ - ngf).getOrElse(ngf))))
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
