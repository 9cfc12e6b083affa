package controllers.exportTmp.STEPFlow.domain

import play.api.libs.json.{Json, Reads}

/**
 * The STEP installation (its id and its code, used in the file name) and the parameter selection.
 */
case class STEPFlowFilter(idInstallation: Int, codeInstallation: String, codeSelection: Option[String])

object STEPFlowFilter {
  implicit val reads: Reads[STEPFlowFilter] = Json.reads[STEPFlowFilter]
}
