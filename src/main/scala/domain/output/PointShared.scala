package domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * How many other exploitations share a point, and their labels.
 */
case class PointShared(nbShared: Int, sharedLabel: Option[String])

object PointShared {
  val parser: RowParser[PointShared] = get[Int]("count") ~ get[Option[String]]("labels") map {
    case nbShared ~ sharedLabel => PointShared(nbShared, sharedLabel)
  }
}
