// Stand-in for the maker's private data library: a measure of a hydrometric station.
package fr.aquasys.daeau.hydrometry.chronic

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.DateTime

case class HydroChronicMeasure(date: DateTime, value: Option[Double], status: Option[Int], qualification: Option[Int],
                               initialPoint: Option[Int]) extends ChronicMeasure[HydroChronicMeasure] {

  def withDayValue(day: DateTime, dayValue: Double): HydroChronicMeasure = copy(date = day, value = Some(dayValue))

  def toExportData(code: String, name: String, dataType: String, withCodes: Boolean): Seq[ExportedData] =
    ChronicMeasure.exportRow(this, value, "0.000", code, name, dataType, withCodes)
}
