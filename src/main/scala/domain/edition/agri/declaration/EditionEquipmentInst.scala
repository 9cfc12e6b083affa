/*
 * Flattens one sampling installation, one of its pumps, that pump's optional meter and an optional
 * allowed-volume record into a single row-shaped value for an edition, and gives that row a JSON
 * format. The primary constructor holds every column, and two auxiliary constructors build it from
 * the source objects: one for a per-pump row, the other for a row that carries a pump-name string
 * instead of pump and meter details. Both copy the same installation columns in the same order and
 * format the volume figures the same way, so a change to one usually has to be mirrored in the
 * other. Missing volume data becomes Some("") in both, while missing meter data stays None.
 */
package domain.edition.agri.declaration

import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment}
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import util.StringUtil._
/**
 * The 76 columns run in blocks: installation columns up to codificationAEPump, pump columns from
 * idEquipment to nbPumps, meter columns from idCountingEquipment to lastIndexSept, then the five
 * volume columns, volumeAntifreeze, link_groundTypes and year. Most columns are Option[String], so
 * reordering or inserting a field compiles but can silently shift values in the positional call of
 * the per-pump constructor. The fields with defaults are exactly the ones the pump-name
 * constructor may omit.
 */
case class EditionEquipmentInst(
                                 idDeclaration : Option[Long],
                                 idExploitation : Option[Long],
                                 idInstallation: Option[Long],
                                 codeInstallation : Option[String],
                                 nameInstallation : Option[String] = None,
                                 ariditySector : Option[String] = None,
                                 cityInstallation : Option[String],
                                 inseeCityInstallation : Option[String],
                                 cadastreInstallation : Option[String],
                                 localityInstallation : Option[String],
                                 xcoordinateInstallation : Option[String],
                                 ycoordinateInstallation : Option[String],
                                 projectionInstallation : Option[Double],
                                 watershedInstallation : Option[String],
                                 aquiferInstallation : Option[String],
                                 statusUse: Option[String],
                                 sampleTypeNameInstallation : Option[String],
                                 OASISsampleTypeName : Option[String],
                                 sampleNatureNameInstallation : Option[String],
                                 resourceNameInstallation : Option[String],
                                 ugInstallation : Option[String],
                                 sugInstallation :Option[String],
                                 carthageIdInstallation : Option[Int],
                                 carthageNameInstallation : Option[String],
                                 carthageReferenceInstallation : Option[String],
                                 carthageSandreNameInstallation : Option[String],
                                 lisaIdInstallation : Option[Int],
                                 lisaNameInstallation : Option[String],
                                 lisaSandreCodeInstallation : Option[String],
                                 commentInstallation : Option[String],
                                 codificationAEPump : Option[String],
                                 idEquipment: Option[Int] = None,
                                 numberEquipment : Option[String] = None,
                                 typeEquipment : Option[String] = None,
                                 natureEquipment : Option[String] = None,
                                 categoryEquipment : Option[String] = None,
                                 maxFlow : Option[String] = None,
                                 usingFlow : Option[String] = None,
                                 isRented : Option[String] = None,
                                 isSharedPump : Option[String] = None,
                                 assignementRate : Option[String] = None,
                                 totalVolume : Option[String] = None,
                                 totalVolumeDb : Option[Double] = None,
                                 totalVolumeEstimatedDb : Option[Double] = None,
                                 comment : Option[String] = None,
                                 nbPumps : Option[Int] = None,
                                 idCountingEquipment: Option[Int] = None,
                                 numberCountingEquipment : Option[String] = None,
                                 serialNumberCountingEquipment : Option[String] = None,
                                 typeCountingEquipment : Option[String] = None,
                                 oasisTypeCountingEquipment : Option[String] = None,
                                 brandCountingEquipment : Option[String] = None,
                                 readingCoeffCountingEquipment : Option[String] = None,
                                 referenceCountingEquipment : Option[String] = None,
                                 codificationAECounting: Option[String] = None,
                                 installationYearCountingEquipment : Option[String] = None,
                                 revisionYearCountingEquipment : Option[String] = None,
                                 commentCountingEquipment : Option[String] = None,
                                 isSharedCounting : Option[String] = None,
                                 updateDate : Option[String] = None,
                                 totalIndexDb : Option[Double] = None,
                                 totalEstimatedDb : Option[Double] = None,
                                 totalIndex : Option[String] = None,
                                 lastIndexPrevYear : Option[Double] = None,
                                 lastIndexJune : Option[Double] = None,
                                 lastIndexJuly : Option[Double] = None,
                                 lastIndexAug : Option[Double] = None,
                                 lastIndexSept : Option[Double] = None,
                                 totalVolumeAllowed : Option[String] = None,
                                 totalVolumeAllowedEtiage : Option[String] = None,
                                 resourceOrFlow : Option[String] = None,
                                 flowAllowed : Option[String] = None,
                                 irrigatedArea : Option[String] = None,
                                 volumeAntifreeze : Option[Double] = None,
                                 link_groundTypes: Seq[SandreCode],
                                 year : Option[String]
                               ) {
  /**
   * Builds one row per pump. If countingEquip is None, every meter column from idCountingEquipment
   * to lastIndexSept is None. If volume is None, the four volume-derived columns and
   * resourceOrFlow become Some("") rather than None; if volume is defined but resourceOrFlow is
   * None, the column stays None. The year must be defined, because year.get throws
   * NoSuchElementException on None; Some(n) is stored as Some(n.toString).
   */
  def this(
            installation : EditionSamplingPoint,
            equipment : EditionEquipment,
            countingEquip : Option[EditionCountingEquipment],
            volume : Option[EditionEmptyVolume],
            groundTypes: Seq[SandreCode],
            year : Option[Int],
            volumeAntifreeze : Option[Double]) {
    // Every argument here is positional and must follow the primary constructor's field order
    // exactly. Some source names differ from the columns they fill: installation.codificationAE
    // goes to codificationAEPump, equipment.isShared to isSharedPump, and the meter's
    // codificationAE and isShared to codificationAECounting and isSharedCounting. Of the volume
    // figures, only irrigatedArea is formatted with withDecimal = true.
    this (
      installation.idDeclaration,
      installation.idExploitation,
      installation.idInstallation,
      installation.codeInstallation,
      installation.nameInstallation,
      installation.ariditySector,
      installation.cityInstallation,
      installation.inseeCityInstallation,
      installation.cadastreInstallation,
      installation.localityInstallation,
      installation.xcoordinateInstallation,
      installation.ycoordinateInstallation,
      installation.projectionInstallation,
      installation.watershedInstallation,
      installation.aquiferInstallation,
      installation.statusUse,
      installation.sampleTypeNameInstallation,
      installation.OASISsampleTypeName,
      installation.sampleNatureNameInstallation,
      installation.resourceNameInstallation,
      installation.ugInstallation,
      installation.sugInstallation,
      installation.carthageIdInstallation,
      installation.carthageNameInstallation,
      installation.carthageReferenceInstallation,
      installation.carthageSandreNameInstallation,
      installation.lisaIdInstallation,
      installation.lisaNameInstallation,
      installation.lisaSandreCodeInstallation,
      installation.commentInstallation,
      installation.codificationAE,
      equipment.idEquipment,
      equipment.numberEquipment,
      equipment.typeEquipment,
      equipment.natureEquipment,
      equipment.categoryEquipment,
      equipment.maxFlow,
      equipment.usingFlow,
      equipment.isRented,
      equipment.isShared,
      equipment.assignementRate,
      equipment.totalVolume,
      equipment.totalVolumeDb,
      equipment.totalVolumeEstimatedDb,
      equipment.comment,
      equipment.nbPumps,
      if (countingEquip.isDefined) countingEquip.get.idCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.numberCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.serialNumberCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.typeCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.oasisTypeCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.brandCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.readingCoeffCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.referenceCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.codificationAE else None,
      if (countingEquip.isDefined) countingEquip.get.installationYearCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.revisionYearCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.commentCountingEquipment else None,
      if (countingEquip.isDefined) countingEquip.get.isShared else None,
      if (countingEquip.isDefined) countingEquip.get.updateDate else None,
      if (countingEquip.isDefined) countingEquip.get.totalIndexDb else None,
      if (countingEquip.isDefined) countingEquip.get.totalEstimatedDb else None,
      if (countingEquip.isDefined) countingEquip.get.totalIndex else None,
      if (countingEquip.isDefined) countingEquip.get.lastIndexPrevYear else None,
      if (countingEquip.isDefined) countingEquip.get.lastIndexJune else None,
      if (countingEquip.isDefined) countingEquip.get.lastIndexJuly else None,
      if (countingEquip.isDefined) countingEquip.get.lastIndexAug else None,
      if (countingEquip.isDefined) countingEquip.get.lastIndexSept else None,
      if (volume.isDefined) formatThousandNullableDouble(volume.get.totalVolumeAllowed) else Some(""),
      if (volume.isDefined) formatThousandNullableDouble(volume.get.totalVolumeAllowedEtiage) else Some(""),
      if (volume.isDefined) volume.get.resourceOrFlow else Some(""),
      if (volume.isDefined) formatThousandNullableDouble(volume.get.flowAllowed) else Some(""),
      if (volume.isDefined) formatThousandNullableDouble(volume.get.irrigatedArea, withDecimal = true) else Some(""),
      volumeAntifreeze,
      groundTypes,
      Some(year.get.toString))
  }

  /**
   * Builds a row that names the installation's pumps through pumpsNames, stored in
   * numberEquipment, instead of describing one pump. Every other pump column and every meter
   * column keeps its default None, including nbPumps and the index totals. Volume handling and the
   * requirement that year be defined are the same as in the per-pump constructor.
   */
  def this(
            installation : EditionSamplingPoint,
            pumpsNames : Option[String],
            volume : Option[EditionEmptyVolume],
            groundTypes: Seq[SandreCode],
            year : Option[Int],
            volumeAntifreeze : Option[Double]) {
    // The first 31 arguments are positional and must stay aligned with the primary constructor's
    // installation block; nameInstallation and ariditySector are given explicitly even though they
    // have defaults. The rest are named, which lets the call skip the defaulted pump and meter
    // columns between codificationAEPump and totalVolumeAllowed.
    this(
      installation.idDeclaration,
      installation.idExploitation,
      installation.idInstallation,
      installation.codeInstallation,
      installation.nameInstallation,
      installation.ariditySector,
      installation.cityInstallation,
      installation.inseeCityInstallation,
      installation.cadastreInstallation,
      installation.localityInstallation,
      installation.xcoordinateInstallation,
      installation.ycoordinateInstallation,
      installation.projectionInstallation,
      installation.watershedInstallation,
      installation.aquiferInstallation,
      installation.statusUse,
      installation.sampleTypeNameInstallation,
      installation.OASISsampleTypeName,
      installation.sampleNatureNameInstallation,
      installation.resourceNameInstallation,
      installation.ugInstallation,
      installation.sugInstallation,
      installation.carthageIdInstallation,
      installation.carthageNameInstallation,
      installation.carthageReferenceInstallation,
      installation.carthageSandreNameInstallation,
      installation.lisaIdInstallation,
      installation.lisaNameInstallation,
      installation.lisaSandreCodeInstallation,
      installation.commentInstallation,
      installation.codificationAE,
      numberEquipment = pumpsNames,
      totalVolumeAllowed = if (volume.isDefined) formatThousandNullableDouble(volume.get.totalVolumeAllowed) else Some(""),
      totalVolumeAllowedEtiage = if (volume.isDefined) formatThousandNullableDouble(volume.get.totalVolumeAllowedEtiage) else Some(""),
      resourceOrFlow = if (volume.isDefined) volume.get.resourceOrFlow else Some(""),
      flowAllowed = if (volume.isDefined) formatThousandNullableDouble(volume.get.flowAllowed) else Some(""),
      irrigatedArea = if (volume.isDefined) formatThousandNullableDouble(volume.get.irrigatedArea, withDecimal = true) else Some(""),
      volumeAntifreeze = volumeAntifreeze,
      link_groundTypes = groundTypes,
      year = Some(year.get.toString))
  }

}

/**
 * Companion that holds the implicit JSON format, so it is found without an import wherever an
 * EditionEquipmentInst is read or written as JSON.
 */
object EditionEquipmentInst {
  /**
   * Jsonx.formatCaseClass derives the reader and writer from the primary constructor's fields; it
   * is used because this class has 76 fields, far more than the 22 that play-json's standard
   * case-class macros can handle. The auxiliary constructors play no part in JSON reading, which
   * always goes through the primary constructor.
   */
  implicit val format: Format[EditionEquipmentInst] = Jsonx.formatCaseClass[EditionEquipmentInst]
}
