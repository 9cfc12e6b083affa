/*
 * Pairs one scenario rule row with the identifier of the scenario it belongs to, and makes it
 * readable and writable as JSON. The secondary constructor copies every field of a
 * ScenarioRuleData in order, putting the scenario id first; the companion supplies the implicit
 * Format.
 */
package domain.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.ScenarioRuleData
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The three volumeImpacted fields default to None, so code that builds a record from raw values
 * may leave them out.
 */
case class ScenarioRuleDataWithID(
  idScenario                : Long,
  idExploitation            : Long,
  idInstallation            : Long,
  idUsagePrevi              : Long,
  idSurvey                  : Long,
  managementCode            : Long,
  subManagementCode         : Option[Long],
  volumeAsked               : Option[Double],
  volumeAskedLowWater       : Option[Double],
  volumeAskedNotLowWater    : Option[Double],
  idUsage                   : Option[Long],
  idCulture                 : Option[Long],
  surface                   : Option[Double],
  irrigationMode            : Option[Long],
  typePrel                  : Option[Long],
  statusCodeExploitation    : Option[Int],
  endDateExploitation       : Option[DateTime],
  volumeImpacted            : Option[Double]    = None,
  volumeImpactedLowWater    : Option[Double]    = None,
  volumeImpactedNotlowWater : Option[Double]    = None
) {
  /**
   * This is not a companion apply, so callers must write new ScenarioRuleDataWithID(id, data).
   */
  def this(idScenario: Long, scenarioRuleData: ScenarioRuleData) =
    // Arguments are positional, so two same-typed fields swapped here would still compile but hold
    // the wrong values.
    this(idScenario, scenarioRuleData.idExploitation,
      scenarioRuleData.idInstallation,
      scenarioRuleData.idUsagePrevi,
      scenarioRuleData.idSurvey,
      scenarioRuleData.managementCode,
      scenarioRuleData.subManagementCode,
      scenarioRuleData.volumeAsked,
      scenarioRuleData.volumeAskedLowWater,
      scenarioRuleData.volumeAskedNotLowWater,
      scenarioRuleData.idUsage,
      scenarioRuleData.idCulture,
      scenarioRuleData.surface,
      scenarioRuleData.irrigationMode,
      scenarioRuleData.typePrel,
      scenarioRuleData.statusCodeExploitation,
      scenarioRuleData.endDateExploitation,
      scenarioRuleData.volumeImpacted,
      scenarioRuleData.volumeImpactedLowWater,
      scenarioRuleData.volumeImpactedNotlowWater
    )
}

object ScenarioRuleDataWithID {
  /**
   * JSON keys follow the case-class field names, so renaming a field changes the wire format.
   */
  implicit val format: Format[ScenarioRuleDataWithID] = Jsonx.formatCaseClass[ScenarioRuleDataWithID]
}
