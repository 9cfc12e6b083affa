// Stand-in for the maker's private data library: what the piezometric, hydrometric and pluviometric measures share.
package fr.aquasys.daeau.station.model

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.utils.MathUtil
import org.joda.time.DateTime

trait ChronicMeasure[M] {
  def date: DateTime
  def value: Option[Double]
  def status: Option[Int]
  def qualification: Option[Int]
  def initialPoint: Option[Int]
  // The measure that stands for a whole day: its date and its summed or averaged value.
  def withDayValue(day: DateTime, value: Double): M
}

object ChronicMeasure {
  // Sandre labels of the measure status and qualification codes.
  val statusLabels = Map(1 -> "Donnée brute", 2 -> "Donnée contrôlée niveau 1", 3 -> "Donnée contrôlée niveau 2",
    4 -> "Donnée interprétée")
  val qualificationLabels = Map(0 -> "Non définissable", 1 -> "Correcte", 2 -> "Incorrecte", 3 -> "Incertaine",
    4 -> "Non qualifié")

  /**
   * The measures whose status and qualification are in the lists of params (an absent or empty list keeps all),
   * sorted by date; with group MAX, SUM or AVERAGE, one measure a day: the highest, or the first of the day at
   * midnight with the day's sum or average. Measures without a value take no part in a day.
   */
  def select[M <: ChronicMeasure[M]](measures: Seq[M], params: MeasuresParams): Seq[M] = {
    def keeps(codes: Option[List[Int]], code: Option[Int]) = codes.forall(list => list.isEmpty || code.exists(list.contains))
    val kept = measures.filter(m => keeps(params.status, m.status) && keeps(params.qualifications, m.qualification))
      .sortBy(_.date.getMillis)
    params.group match {
      case Some(group @ ("MAX" | "SUM" | "AVERAGE")) =>
        kept.filter(_.value.isDefined).groupBy(_.date.withTimeAtStartOfDay).toSeq.sortBy(_._1.getMillis).map {
          case (day, dayMeasures) =>
            val values = dayMeasures.flatMap(_.value)
            group match {
              case "MAX" => dayMeasures.maxBy(_.value.get)
              case "SUM" => dayMeasures.head.withDayValue(day, values.sum)
              case _ => dayMeasures.head.withDayValue(day, MathUtil.average(values))
            }
        }
      case _ => kept
    }
  }

  /**
   * The columns of the station measures export: code, name, date, value, type, status, qualification, initial
   * point, then the codes of the last three when withCodes.
   */
  def exportRow(m: ChronicMeasure[_], value: Option[Double], format: String, code: String, name: String, dataType: String,
                withCodes: Boolean): Seq[ExportedData] =
    Seq(
      ExportedData(Some(code), None, Some("String")),
      ExportedData(Some(name)),
      ExportedData(Some(m.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
      ExportedData(value.map(_.toString), Some(format), Some("number")),
      ExportedData(Some(dataType)),
      ExportedData(m.status.flatMap(statusLabels.get)),
      ExportedData(m.qualification.flatMap(qualificationLabels.get)),
      ExportedData(m.initialPoint.map(p => if (p == 1) "Oui" else "Non"))
    ) ++ (if (withCodes) Seq(m.status, m.qualification, m.initialPoint).map(c => ExportedData(c.map(_.toString))) else Nil)
}
