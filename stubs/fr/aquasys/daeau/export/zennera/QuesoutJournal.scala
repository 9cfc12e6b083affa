// Stand-in for the maker's private export library: a station of the ZENNERA export journal (ades_journalisation).
package fr.aquasys.daeau.export.zennera

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

// oldestUpdateWithSent: the oldest change not yet acknowledged, whether sent or not; sendDate: the last file sent.
case class QuesoutJournal(bssCode: String, sendDate: Option[DateTime], oldestUpdateWithSent: Option[DateTime])

object QuesoutJournal {
  val parser: RowParser[QuesoutJournal] = Macro.parser[QuesoutJournal]("codebss", "dateenvoi", "datemajavecenvoi")
}
