// Stand-in for the maker's private data library: a measure of a piezometer (its NGF level for the type -1).
package fr.aquasys.daeau.piezometry.model.measure

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

// value is the value shown, ngf the level read; measureMode, nature and validator (a contributor) are Sandre codes.
case class PiezometerChronicRawMeasure(date: DateTime, value: Option[Double], ngf: Option[Double], status: Option[Int],
                                       qualification: Option[Int], initialPoint: Option[Int], measureMode: Option[Int],
                                       nature: Option[Int], validator: Option[Int])

object PiezometerChronicRawMeasure {
  val parser: RowParser[PiezometerChronicRawMeasure] = Macro.parser[PiezometerChronicRawMeasure]("datemesure", "mesure",
    "mesure", "statut", "qualification", "pointinitial", "modeobtention", "nature", "validateur")
}
