/*
 * Turns a provisional installation use into one printed use line, using usage and irrigation mode
 * names the caller has already resolved.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import play.api.libs.json.Format
import util.StringUtil.formatThousandNullableDouble

/**
 * A use of a sampling point. A no-argument instance is a blank line of the form.
 */
case class EditionUse(idUsage: Option[Long] = None,
                      usage: Option[String] = Some(""),
                      irrigationMode: Option[String] = Some(""),
                      area: Option[String] = Some(""),
                      requestedVolume: Option[String] = Some(""),
                      lowWaterVolume: Option[String] = Some(""),
                      comment: Option[String] = Some("")) {

  def this(use: InstallationUsageProvisional, usageName: Option[String], irrigationModeName: Option[String]) =
    // Only the area keeps decimals; the requested and low-water volumes use
    // formatThousandNullableDouble's default. usage and irrigationMode take the given names as
    // they are, so a None name stays None instead of becoming the blank Some("").
    this(use.idUsage, usageName, irrigationModeName, formatThousandNullableDouble(use.area, withDecimal = true),
      formatThousandNullableDouble(use.requestedVolume), formatThousandNullableDouble(use.lowWaterVolume), use.comment)
}

object EditionUse {
  implicit val format: Format[EditionUse] = Jsonx.formatCaseClass[EditionUse]
}
