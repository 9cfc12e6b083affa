// Stand-in for the maker's private data library: a measure of a pluviometer.
package fr.aquasys.daeau.pluviometry.model.chronic

import anorm.{Macro, RowParser}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.DateTime

case class PluvioChronicMeasure(date: DateTime, value: Option[Double], status: Option[Int], qualification: Option[Int],
                                initialPoint: Option[Int]) extends ChronicMeasure[PluvioChronicMeasure] {

  def withDayValue(day: DateTime, dayValue: Double): PluvioChronicMeasure = copy(date = day, value = Some(dayValue))

  def toExportData(code: String, name: String, dataType: String, withCodes: Boolean): Seq[ExportedData] =
    ChronicMeasure.exportRow(this, value, "0.000", code, name, dataType, withCodes)
}

object PluvioChronicMeasure {
  val parser: RowParser[PluvioChronicMeasure] = Macro.parser[PluvioChronicMeasure]("datemesure", "valeur", "statut",
    "qualification", "pointinitial")
}
