package constants

import fr.aquasys.utils.StationTypeUtil

/**
 * Station types, lower-case as the callers match them, with the values of StationTypeUtil; and the
 * rights on installations.
 */
object StationTypeConstants {
  val STATION_TYPE_PIEZOMETER: String = StationTypeUtil.PIEZOMETRY
  val STATION_TYPE_QUALITOMETER: String = StationTypeUtil.QUALITY
  val STATION_TYPE_HYDROMETER: String = StationTypeUtil.HYDROMETRY
  val STATION_TYPE_PLUVIOMETER: String = StationTypeUtil.PLUVIOMETRY
  val STATION_TYPE_QUALITOMETER_RESEARCH = "research"

  val FORBIDEN = "FORBIDEN"
  val ALL = "ALL"
  val SOME = "SOME"
}
