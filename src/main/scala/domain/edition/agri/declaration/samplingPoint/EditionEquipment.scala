/*
 * Shapes one equipment of a sampling point into the printed fields of a declaration edition. One
 * constructor reads a pump and resolves its type and category through the sandre lists
 * "POMPES.TYPE" and "POMPES.CATEGORIE". The other takes a material without pump data and fills
 * only its id, code, nature, shared flag and comment. Both need the sandre, material type and city
 * DAOs as implicits.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import dao.itf.CityDao
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.materiel.domain.model.pump.Pump
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil.getSandreLabel
import util.StringUtil.{formatThousandNullableDouble, getBooleanYN}

/**
 * A pump (or another equipment) of a sampling point. A no-argument instance is a blank one. isShared is "Oui"
 * when more than one exploitation uses the equipment.
 */
case class EditionEquipment(idEquipment: Option[Int] = None,
                            numberEquipment: Option[String] = Some(""),
                            typeEquipment: Option[String] = Some(""),
                            natureEquipment: Option[String] = Some(""),
                            categoryEquipment: Option[String] = Some(""),
                            maxFlow: Option[String] = Some(""),
                            usingFlow: Option[String] = Some(""),
                            isRented: Option[String] = Some(""),
                            isShared: Option[String] = Some(""),
                            assignementRate: Option[String] = Some(""),
                            totalVolume: Option[String] = Some(""),
                            totalVolumeDb: Option[Double] = None,
                            totalVolumeEstimatedDb: Option[Double] = None,
                            comment: Option[String] = Some(""),
                            nbPumps: Option[Int] = None) {

  /**
   * Both flows go through formatThousandNullableDouble with decimals kept, and a missing type or
   * category code gives None rather than Some(""). isShared is getBooleanYN(Some(true)) only when
   * nbShared is above 1. assignementRate and totalVolume keep Some(""), and totalVolumeDb,
   * totalVolumeEstimatedDb and nbPumps stay None.
   */
  def this(materiel: VariousMateriel, pump: Pump, watershed: Option[String], cadastre: Option[String],
           installation: InstallationWithLinks, sample: Option[InstallationSample], nbShared: Int)
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao: CityDao) = this(
    Some(materiel.id),
    materiel.code,
    pump.pumpType.map(code => getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", code))),
    materiel.materielType.flatMap(variousMaterielTypeDao.getName),
    pump.category.map(code => getSandreLabel(sandreCodeDao.findByCode("POMPES.CATEGORIE", code))),
    formatThousandNullableDouble(pump.maxFlow, withDecimal = true),
    formatThousandNullableDouble(pump.operatingFlow, withDecimal = true),
    getBooleanYN(pump.isRented),
    getBooleanYN(Some(nbShared > 1)),
    comment = materiel.comment)

  /**
   * With no pump, the pump-only fields (type, category, max and using flows, rented) keep
   * Some(""), so they print blank instead of being left out.
   */
  def this(materiel: VariousMateriel, watershed: Option[String], cadastre: Option[String],
           installation: InstallationWithLinks, sample: Option[InstallationSample], nbShared: Int)
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao: CityDao) = this(
    Some(materiel.id),
    materiel.code,
    natureEquipment = materiel.materielType.flatMap(variousMaterielTypeDao.getName),
    isShared = getBooleanYN(Some(nbShared > 1)),
    comment = materiel.comment)
}

object EditionEquipment {
  /**
   * Derived from the primary fields; each field name is written as its JSON key.
   */
  implicit val format: Format[EditionEquipment] = Jsonx.formatCaseClass[EditionEquipment]
}
