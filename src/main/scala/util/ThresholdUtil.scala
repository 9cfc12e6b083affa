/*
 * Normalises threshold type codes, treating "SEUILS.RESULTATS" and "2" as the same type.
 */
package util

object ThresholdUtil {
  /**
   * Any unrecognised text gives "0"; None stays None.
   */
  def getThresholdType(th: Option[String]): Option[String] = {
    th match {
      case Some(thType) =>
        thType match {
          case "SEUILS.RESULTATS" => Some("2")
          case "2" => Some("2")
          case "1" => Some("1")
          case "3" => Some("3")
          case _ => Some("0")
        }
      case _ => None
    }
  }

  /**
   * Every value other than the two result codes maps to "SEUILS".
   */
  def getThresholdTypeChar(th: Option[String]) =
    th match {
      case Some(thType) =>
        thType match {
          case "SEUILS.RESULTATS" => Some("SEUILS.RESULTATS")
          case "2" => Some("SEUILS.RESULTATS")
          case _ => Some("SEUILS")
        }
      case _ => None
    }
}
