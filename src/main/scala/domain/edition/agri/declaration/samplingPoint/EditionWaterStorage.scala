/*
 * Turns a tank of a sampling point into the printed water storage block. Its type name is resolved
 * through the tank DAO and its filling mode through the sandre list "PREL_AGRI.MODE_REMPLISSAGE".
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil
import util.StringUtil.{formatThousandNullableDouble, getBooleanYN}

/**
 * A water storage (tank, reservoir) of a sampling point. A no-argument instance is a blank one.
 */
case class EditionWaterStorage(idWaterStorage: Option[String] = Some(""),
                               typeWaterStorage: Option[String] = Some(""),
                               capacityWaterStorage: Option[String] = Some(""),
                               fillingModeWaterStorage: Option[String] = Some(""),
                               sharedWaterStorage: Option[String] = Some("")) {

  /**
   * Both DAOs come in as implicits. The tank id is copied as it is, the capacity is formatted
   * without the decimal flag, and sharedWater goes through getBooleanYN. A missing tank type or
   * filling mode gives None rather than Some("").
   */
  def this(tank: SampleTankWithLinks)(implicit sandreCodeDao: SandreCodeDao, agriTankDao: AgriTankDao) = this(
    tank.idTank,
    tank.tankType.flatMap(agriTankDao.getTankTypeName),
    formatThousandNullableDouble(tank.capacity),
    tank.fillingMode.map(mode => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.MODE_REMPLISSAGE", mode))),
    getBooleanYN(tank.sharedWater))
}

object EditionWaterStorage {
  implicit val format: Format[EditionWaterStorage] = Jsonx.formatCaseClass[EditionWaterStorage]
}
