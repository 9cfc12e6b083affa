/*
 * Describes one research record as a flat case class of measurement, location, period and
 * threshold values, with a companion that gives it a Play JSON format for both reading and
 * writing. All values except id are optional, so a record with only an id is still valid.
 */
package norraTor.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * min, max, p90 and lastResult are held as text, while mean is a Double, so each is read and
 * written with a different JSON format; changing one of these types changes what JSON the format
 * accepts.
 */
case class ResearchResult(
                           id: Double,
                           code: Option[String],
                           name: Option[String],
                           townCode: Option[String],
                           townName: Option[String],
                           x: Option[Double],
                           y: Option[Double],
                           z: Option[Double],
                           projection: Option[Int],
                           startDate: Option[String],
                           endDate: Option[String],
                           paramCode: Option[String],
                           paramName: Option[String],
                           lastResult: Option[String],
                           dateLastResult: Option[String],
                           min: Option[String],
                           dateMin: Option[String],
                           mean: Option[Double],
                           max: Option[String],
                           dateMax: Option[String],
                           p90: Option[String],
                           dateP90: Option[String],
                           unitCode: Option[String],
                           unitSymbol: Option[String],
                           supportCode: Option[String],
                           supportName: Option[String],
                           fractionCode: Option[String],
                           fractionName: Option[String],
                           threshold0: Option[Int],
                           threshold1: Option[Int],
                           threshold2: Option[Int],
                           threshold3: Option[Int],
                           threshold4: Option[Int],
                           valueThreshold1: Option[Double],
                           valueThreshold2: Option[Double],
                           valueThreshold3: Option[Double],
                           valueThreshold4: Option[Double]
                         )

/**
 * The implicit in the companion is found wherever a Format, Reads or Writes of ResearchResult is
 * needed. The imported encoder is the implicit field-name encoder that formatCaseClass requires.
 */
object ResearchResult {
  // More than 22 fields, so the format comes from play-json-extensions
  implicit val format: Format[ResearchResult] = Jsonx.formatCaseClass[ResearchResult]
}
