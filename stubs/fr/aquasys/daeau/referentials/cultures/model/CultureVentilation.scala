// Stand-in for the maker's private referential library: the monthly share of a culture's water needs (row of agri_cultures_ventilations).
package fr.aquasys.daeau.referentials.cultures.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class CultureVentilation(idCulture: Long, month: Int, ratio: Option[Double])

object CultureVentilation {
  val parser: RowParser[CultureVentilation] = get[Long]("idculture") ~ get[Int]("mois") ~ get[Option[Double]]("pourcentage") map {
    case idCulture ~ month ~ ratio => CultureVentilation(idCulture, month, ratio)
  }
}
