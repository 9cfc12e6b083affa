// Stand-in for the maker's private calculation library: the tables sent to and returned by the calculation service.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.daeau.export.ExportedData
import play.api.libs.json._

// A cell: a number (None when empty) or a text.
case class IAVal(number: Option[Double], text: Option[String]) {
  def this(number: Option[Double]) = this(number, None)

  def this(text: String) = this(None, Some(text))

  def value: Option[String] = text.orElse(number.map(_.toString))
}

object IAVal {
  implicit val writes: Writes[IAVal] = Writes(v => v.text.map(JsString).orElse(v.number.map(JsNumber(_))).getOrElse(JsNull))
}

case class AquasysDataColumn(column: Int, name: String, dataFormat: String, columnNb: Option[Int], id: Int)

object AquasysDataColumn {
  implicit val format: Format[AquasysDataColumn] = Json.format[AquasysDataColumn]
}

case class AquasysData(id: Int, nbColumns: Option[Int], columns: Seq[AquasysDataColumn], data: Seq[Seq[IAVal]],
                       fileName: Option[String]) {
  // The column names, then one line per row.
  def toExportFile: Seq[Seq[ExportedData]] =
    columns.map(c => ExportedData(Some(c.name))) +: data.map(_.map(v => ExportedData(v.value)))
}

object AquasysData {
  implicit val writes: Writes[AquasysData] = Json.writes[AquasysData]
}
