/*
 * Combines a scenario identifier with the fields of a ScenarioDiffData record and gives the result
 * a JSON format.
 */
package domain.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.ScenarioDiffData
import play.api.libs.json.Format

/**
 * The three volume fields default to None, but typePrel has no default and must always be
 * supplied.
 */
case class ScenarioDiffDataWithID(
  idScenario            : Long,
  idExploitation        : Long,
  idInstallation        : Long,
  idUsagePrevi          : Long,
  idRule                : Long,
  exempt                : Boolean,
  volumeDiff            : Option[Double] = None,
  volumeDiffLowWater    : Option[Double] = None,
  volumeDiffNotlowWater : Option[Double] = None,
  typePrel              : Option[Long]
) {
  /**
   * Copies the nine source fields, in order, after the given scenario id.
   */
  def this(idScenario: Long, scenarioDiffData: ScenarioDiffData) = this(
    idScenario,
    scenarioDiffData.idExploitation,
    scenarioDiffData.idInstallation,
    scenarioDiffData.idUsagePrevi,
    scenarioDiffData.idRule,
    scenarioDiffData.exempt,
    scenarioDiffData.volumeDiff,
    scenarioDiffData.volumeDiffLowWater,
    scenarioDiffData.volumeDiffNotlowWater,
    scenarioDiffData.typePrel)
}

/**
 * Jsonx derives the implicit Format used to read and write this record as JSON.
 */
object ScenarioDiffDataWithID { implicit val format: Format[ScenarioDiffDataWithID] = Jsonx.formatCaseClass[ScenarioDiffDataWithID] }
