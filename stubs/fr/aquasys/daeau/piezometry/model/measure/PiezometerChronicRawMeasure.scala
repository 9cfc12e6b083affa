// Stand-in for the maker's private data library: a measure of a piezometer (its NGF level for the type -1).
package fr.aquasys.daeau.piezometry.model.measure

import anorm.{Macro, RowParser}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.station.model.ChronicMeasure
import fr.aquasys.utils.MathUtil
import org.joda.time.DateTime

// value is the value shown (the NGF level or a depth, see MeasuresParams.displayCote), ngf the level read;
// measureMode, nature and validator (a contributor) are Sandre codes.
case class PiezometerChronicRawMeasure(date: DateTime, value: Option[Double], ngf: Option[Double], status: Option[Int],
                                       qualification: Option[Int], initialPoint: Option[Int], measureMode: Option[Int],
                                       nature: Option[Int], validator: Option[Int])
  extends ChronicMeasure[PiezometerChronicRawMeasure] {

  def withDayValue(day: DateTime, dayValue: Double): PiezometerChronicRawMeasure =
    copy(date = day, value = Some(dayValue), ngf = Some(dayValue))

  // The NGF level when isNGF, else the value shown, rounded at round decimals.
  def toExportData(code: String, name: String, dataType: String, isNGF: Boolean, round: Int,
                   withCodes: Boolean): Seq[ExportedData] =
    ChronicMeasure.exportRow(this, (if (isNGF) ngf else value).map(MathUtil.roundAt(round, _)),
      if (round > 0) "0." + "0" * round else "0", code, name, dataType, withCodes)
}

object PiezometerChronicRawMeasure {
  val parser: RowParser[PiezometerChronicRawMeasure] = Macro.parser[PiezometerChronicRawMeasure]("datemesure", "mesure",
    "mesure", "statut", "qualification", "pointinitial", "modeobtention", "nature", "validateur")
}
