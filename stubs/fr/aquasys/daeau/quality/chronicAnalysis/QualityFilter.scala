// Stand-in for the maker's private quality library: the criteria that select analyses (QualityDao, saved researches).
package fr.aquasys.daeau.quality.chronicAnalysis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The callers build it by position (37 arguments, or the first 25), so every slot keeps its place. The slots
 * named slotN are always left None by the project: their meaning is unknown and QualityDao does not read them.
 * threshold names the threshold list that classes the results; selection is a parameter list (selections_parametres).
 */
case class QualityFilter(stations: Option[Seq[Int]] = None, slot2: Option[String] = None,
                         samples: Option[Seq[Int]] = None, slot4: Option[String] = None,
                         slot5: Option[String] = None, slot6: Option[String] = None,
                         parameters: Option[Seq[String]] = None, threshold: Option[Int] = None,
                         slot9: Option[String] = None, slot10: Option[String] = None,
                         producers: Option[Seq[Int]] = None, slot12: Option[String] = None,
                         slot13: Option[String] = None, slot14: Option[String] = None,
                         slot15: Option[String] = None, slot16: Option[String] = None,
                         slot17: Option[String] = None, slot18: Option[String] = None,
                         slot19: Option[String] = None, startDate: Option[DateTime] = None,
                         endDate: Option[DateTime] = None, slot22: Option[String] = None,
                         slot23: Option[String] = None, group: Option[Int] = None,
                         selection: Option[Int] = None, campaign: Option[Double] = None,
                         slot27: Option[String] = None, slot28: Option[String] = None,
                         slot29: Option[String] = None, slot30: Option[String] = None,
                         slot31: Option[String] = None, slot32: Option[String] = None,
                         slot33: Option[String] = None, slot34: Option[String] = None,
                         slot35: Option[String] = None, slot36: Option[String] = None,
                         slot37: Option[String] = None)

object QualityFilter {
  // The JSON of a saved research: the field names above, dates as epoch milliseconds or ISO text.
  implicit val format: Format[QualityFilter] = Jsonx.formatCaseClass[QualityFilter]
}
