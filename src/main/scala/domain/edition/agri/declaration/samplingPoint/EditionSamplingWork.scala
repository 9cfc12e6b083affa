/*
 * Formats a sample casing's depth and dates into the work block of a sampling point edition.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import play.api.libs.json.Format
import util.StringUtil.formatThousandNullableDouble

/**
 * The work (well, borehole) of a sampling point. A no-argument instance is a blank one.
 */
case class EditionSamplingWork(depthWork: Option[String] = Some(""),
                               realizationDateWork: Option[String] = Some(""),
                               receiptNumberWork: Option[String] = Some(""),
                               receiptDateWork: Option[String] = Some("")) {

  /**
   * Depth keeps decimals and dates print as dd/MM/YYYY. A missing depth or date gives None here,
   * not the Some("") of the blank instance.
   */
  def this(casing: SampleCasing) = this(
    formatThousandNullableDouble(casing.depth, withDecimal = true),
    casing.realizationDate.map(_.toString("dd/MM/YYYY")),
    casing.receiptNumber,
    casing.receiptDate.map(_.toString("dd/MM/YYYY")))
}

object EditionSamplingWork {
  implicit val format: Format[EditionSamplingWork] = Jsonx.formatCaseClass[EditionSamplingWork]
}
