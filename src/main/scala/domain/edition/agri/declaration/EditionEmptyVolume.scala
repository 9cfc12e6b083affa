package domain.edition.agri.declaration

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/**
 * The volumes allowed to one point of an exploitation for a year.
 */
case class EditionEmptyVolume(idInstallation: Long,
                              flowAllowed: Option[Double],
                              irrigatedArea: Option[Double],
                              totalVolumeAllowed: Option[Double],
                              totalVolumeAllowedEtiage: Option[Double],
                              resourceOrFlow: Option[String])

object EditionEmptyVolume {
  implicit val format: Format[EditionEmptyVolume] = Json.format[EditionEmptyVolume]

  // By position: codeinstallation, debitautorisation, surface, volumeautorise, volumeautorisetiage, resource / reserved flow.
  val parser: RowParser[EditionEmptyVolume] =
    get[Long](1) ~ get[Option[Double]](2) ~ get[Option[Double]](3) ~ get[Option[Double]](4) ~ get[Option[Double]](5) ~
      get[Option[String]](6) map {
      case idInstallation ~ flow ~ area ~ volume ~ volumeEtiage ~ resource =>
        EditionEmptyVolume(idInstallation, flow, area, volume, volumeEtiage, resource)
    }
}
