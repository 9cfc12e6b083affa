/*
 * Provides Play JSON readers for "user" and "id" and reduces a list of station permissions to one
 * access level.
 */
package util

import constants.StationTypeConstants
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

object InstallationReadUtil {
  val userReads: Reads[String] = (JsPath \ "user").read[String]
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * FORBIDEN beats ALL, which beats anything else, and an empty list gives FORBIDEN. For example,
   * Seq(ALL, "x") gives ALL.
   */
  def getAllowedInstallations(allowStations: Seq[String]): String =
    allowStations.length match {
      case 0 => StationTypeConstants.FORBIDEN
      case _ =>
        if (allowStations.find(p => p.equals(StationTypeConstants.FORBIDEN)).isDefined)
          StationTypeConstants.FORBIDEN
        else if (allowStations.find(p => p.equals(StationTypeConstants.ALL)).isDefined)
          StationTypeConstants.ALL
        else
          StationTypeConstants.SOME
    }
}
