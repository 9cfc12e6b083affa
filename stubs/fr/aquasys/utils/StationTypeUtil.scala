// Stand-in for the maker's private utilities: the station types.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val HYDROMETRY = "hydrometry"
  val PLUVIOMETRY = "pluviometry"
  val QUALITY = "quality"

  def StationType(stationType: String): String = stationType.toLowerCase match {
    case "piezometry" | "piezometer" | "piezo" => PIEZOMETRY
    case "hydrometry" | "hydrometer" | "hydro" => HYDROMETRY
    case "pluviometry" | "pluviometer" | "pluvio" => PLUVIOMETRY
    case "quality" | "qualitometer" | "qualito" => QUALITY
    case other => other
  }
}
