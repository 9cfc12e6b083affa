package domain.edition.agri.declaration

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/**
 * The authorized flow, irrigated area and authorized volumes of one sampling point of an exploitation for a year, with
 * its resource and reserved flow ("description / debitreserve").
 */
case class EditionEmptyVolume(idInstallation: Long, flowAllowed: Option[Double], irrigatedArea: Option[Double],
                              totalVolumeAllowed: Option[Double], totalVolumeAllowedEtiage: Option[Double],
                              resourceOrFlow: Option[String])

object EditionEmptyVolume {
  implicit val format: Format[EditionEmptyVolume] = Json.format[EditionEmptyVolume]

  // Columns are read by position: codeinstallation, debitautorisation, surface, volumeautorise, volumeautorisetiage,
  // then the resource text.
  val parser: RowParser[EditionEmptyVolume] = get[Long](1) ~ get[Option[Double]](2) ~ get[Option[Double]](3) ~
    get[Option[Double]](4) ~ get[Option[Double]](5) ~ get[Option[String]](6) map {
    case idInstallation ~ flow ~ area ~ volume ~ lowWaterVolume ~ resource =>
      EditionEmptyVolume(idInstallation, flow, area, volume, lowWaterVolume, resource)
  }
}
