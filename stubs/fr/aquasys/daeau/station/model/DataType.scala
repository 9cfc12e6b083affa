// Stand-in for the maker's private data library: a data type of a station type (whether its chronicle is monitored).
package fr.aquasys.daeau.station.model

import anorm.{Macro, RowParser}

case class DataType(id: Double, monitoringChronicle: Option[Boolean])

object DataType {
  val parser: RowParser[DataType] = Macro.parser[DataType]("id", "suivichronique")
}
