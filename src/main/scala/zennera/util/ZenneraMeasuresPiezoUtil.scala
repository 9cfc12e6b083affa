/*
 * Reduces raw piezometer chronic measures to one measure per day. Measures are grouped by the day
 * of their date, and the despoliation mode in force at noon that day is selected. The day's
 * measures are then collapsed into one measure by average, lowest or highest NGF. Outside brute
 * mode, only ZENNERA-valid measures of the best qualification are used, and the result takes the
 * status with the lowest weight.
 */
package zennera.util

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.despoliationMode.DespoliationMode
import fr.aquasys.utils.PiezometryUtils._
import fr.aquasys.utils.{MathUtil, PiezometryUtils}

import scala.util.Try

object ZenneraMeasuresPiezoUtil {
  def calculateDailyZenneraValues(
    rawMeasures : Seq[PiezometerChronicRawMeasure], despoliations : Seq[DespoliationMode], bruteMode : Boolean
  ) : Seq[PiezometerChronicRawMeasure] = {
    val groupDay = rawMeasures.groupBy(_.date.toString("dd/MM/YYYY"))
    // Only modes whose text parses as an Int are kept, so the later get.toInt cannot throw.
    val usedDespoliations = despoliations
      .filter(despo => despo.despoliationMode.isDefined && Try(despo.despoliationMode.get.toInt).toOption.isDefined)
    groupDay.keys.flatMap(dateStr => {
      val datetime = dtf.parseDateTime(dateStr).withHourOfDay(12)
      val date = datetime.getMillis
      val dailyRaws = groupDay(dateStr)
      // A mode applies if it starts at or before noon and has no end or ends at or after noon.
      // Among those, the latest start wins. No match gives None, which falls to the highest-NGF
      // case.
      val foundDesp = usedDespoliations
        .filter(despo => despo.startDate.getMillis <= date && (despo.endDate.isEmpty || despo.endDate.get.getMillis >= date))
        .sortBy(_.startDate.getMillis)
        .lastOption match {
        case None => None
        case Some(despo) => Some(despo.despoliationMode.get.toInt)
      }

      // Outside brute mode, a day with no valid ZENNERA measure yields no result.
      val dailyRawsValid = if (bruteMode) dailyRaws else dailyRaws.filter(PiezometryUtils.isValidZENNERA)

      if (dailyRawsValid.nonEmpty)
      Some(calculateExtremumValue(dailyRawsValid, foundDesp, bruteMode))
      else None
    }).toSeq
  }

  // despoliation mode 6: daily average at noon, 8: lowest NGF, otherwise highest NGF
  def calculateExtremumValue(
    measures : Seq[PiezometerChronicRawMeasure], despoliationMode : Option[Int], bruteMode : Boolean
  ) : PiezometerChronicRawMeasure = {
    // The initial point is 1 if any measure carries 1; otherwise it is 2.
    val initialPoint = if (measures.exists(_.initialPoint.contains(1))) 1 else 2
    if (bruteMode) {
      val bruteMeasure = despoliationMode match {
        // The date is reset to noon of the first measure's day.
        case Some(6) =>
          val ngfValues = measures.map(getNGF)
          val values = measures.flatMap(_.value)
          measures.head
            .copy(ngf = Some(MathUtil.average(ngfValues)), value = Some(MathUtil.average(values)), date = measures.head.date.withTime(12, 0, 0, 0))
        case Some(8) =>
          measures.minBy(getNGF)
        case _ =>
          measures.maxBy(getNGF)
      }
      return bruteMeasure.copy(initialPoint = Some(initialPoint))
    }

    // A measure without a status is weighted as status 1.
    val worstStatus = measures.minBy(m => PiezometryUtils.getStatusWeight(m.status.getOrElse(1)))
    // Qualification 1 beats 3; otherwise the first measure's value is used, defaulting to 2. For
    // example, qualifications [2, 3] give 3.
    val bestQualification = measures match {
      case m if m.exists(_.qualification.contains(1)) => 1
      case m if m.exists(_.qualification.contains(3)) => 3
      case other => other.head.qualification.getOrElse(2)
    }

    (despoliationMode match {
      case Some(6) =>
        val usedMeasures = measures.filter(_.qualification.contains(bestQualification))
        val ngfValues = usedMeasures.map(getNGF)
        val values = usedMeasures.flatMap(_.value)
        usedMeasures.head
          .copy(ngf = Some(MathUtil.average(ngfValues)), value = Some(MathUtil.average(values)), date = usedMeasures.head.date.withTime(12, 0, 0, 0))
      case Some(8) =>
        val usedMeasures = measures.filter(_.qualification.contains(bestQualification)).sortBy(getNGF)
        // If several measures share the lowest NGF, the latest one is kept.
        usedMeasures.filter(m => getNGF(m) == getNGF(usedMeasures.head)).maxBy(_.date.getMillis)
      case _ =>
        val usedMeasures = measures.filter(_.qualification.contains(bestQualification)).sortBy(getNGF).reverse
        // If several measures share the highest NGF, the latest one is kept.
        usedMeasures.filter(m => getNGF(m) == getNGF(usedMeasures.head)).maxBy(_.date.getMillis)
    }).copy(status = worstStatus.status, initialPoint = Some(initialPoint))
  }
}
