package domain

import anorm.SqlParser.{int, str}
import anorm.{RowParser, ~}

/**
 * A station of any type read from its own table: its id and its name.
 */
case class StationCodeAquadb(id: Int, name: Option[String])

object StationCodeAquadb {
  // By position, because each station table names its columns differently (codepiezometre, nom / codestation, nom...).
  val parser: RowParser[StationCodeAquadb] = (int(1) ~ str(2).?).map { case id ~ name => StationCodeAquadb(id, name) }
}
