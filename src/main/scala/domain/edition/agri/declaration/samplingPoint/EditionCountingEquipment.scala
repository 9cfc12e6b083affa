/*
 * Shapes one counter of a pump into the text fields a declaration edition prints, and keeps a few
 * raw Double values beside them. The full constructor resolves names through the material type DAO
 * and the sandre list "COMPTEURS.TYPE". It keeps only the count indexes whose idMat is this
 * material, takes the latest reading date among them and computes the index total. The short
 * constructor fills only what the material itself gives. Both take their DAOs as implicits, so
 * callers need them in scope, and the full one also needs an open Connection.
 */
package domain.edition.agri.declaration.samplingPoint

import java.sql.Connection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import fr.aquasys.daeau.materiel.domain.model.counter.Counter
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil
import util.StringUtil.{formatThousandNullableDouble, getBooleanYN}

/**
 * A counting equipment (counter) on a pump of a sampling point. A no-argument instance is a blank one.
 */
case class EditionCountingEquipment(idCountingEquipment: Option[Int] = None,
                                    idPump: Option[Int] = None,
                                    numberCountingEquipment: Option[String] = Some(""),
                                    serialNumberCountingEquipment: Option[String] = Some(""),
                                    typeCountingEquipment: Option[String] = Some(""),
                                    oasisTypeCountingEquipment: Option[String] = Some(""),
                                    brandCountingEquipment: Option[String] = Some(""),
                                    readingCoeffCountingEquipment: Option[String] = Some(""),
                                    referenceCountingEquipment: Option[String] = Some(""),
                                    codificationAE: Option[String] = Some(""),
                                    installationYearCountingEquipment: Option[String] = Some(""),
                                    revisionYearCountingEquipment: Option[String] = Some(""),
                                    commentCountingEquipment: Option[String] = Some(""),
                                    isShared: Option[String] = Some(""),
                                    updateDate: Option[String] = Some(""),
                                    totalIndex: Option[String] = Some(""),
                                    totalIndexDb: Option[Double] = None,
                                    totalEstimatedDb: Option[Double] = None,
                                    lastIndexPrevYear: Option[Double] = None,
                                    lastIndexJune: Option[Double] = None,
                                    lastIndexJuly: Option[Double] = None,
                                    lastIndexAug: Option[Double] = None,
                                    lastIndexSept: Option[Double] = None) {

  /**
   * The index total is the latest minus the earliest of the given indexes of this counter, times its reading
   * coefficient.
   */
  def this(materiel: VariousMateriel, counter: Counter, codificationAE: Option[String], countIndexes: Seq[EditionCountIndex],
           idPump: Int, nbShared: Int, totalEstimatedDb: Option[Double], lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double], lastIndexJuly: Option[Double], lastIndexAug: Option[Double],
           lastIndexSept: Option[Double])(implicit variousMaterielTypeDao: VariousMaterielTypeDao,
                                          sandreCodeDao: SandreCodeDao, c: Connection) = this(
    Some(materiel.id),
    Some(idPump),
    materiel.code,
    materiel.serialNumber,
    materiel.materielType.flatMap(variousMaterielTypeDao.getName),
    counter.counterType.flatMap(code => EditionUtil.getSandreReference(sandreCodeDao.findByCode("COMPTEURS.TYPE", code))),
    counter.brand,
    counter.readingCoefficient.map(_.toString),
    counter.counterType.map(code => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("COMPTEURS.TYPE", code))),
    codificationAE,
    counter.installationDate.map(_.getYear.toString),
    counter.revisionDate.map(_.getYear.toString),
    materiel.comment,
    getBooleanYN(Some(nbShared > 1)),
    countIndexes.filter(_.idMat == materiel.id).flatMap(_.date).maxByOption(_.getMillis).map(_.toString("dd/MM/YYYY")),
    formatThousandNullableDouble(EditionUtil.getTotalIndex(materiel.id, counter.readingCoefficient, Some(countIndexes))),
    EditionUtil.getTotalIndex(materiel.id, counter.readingCoefficient, Some(countIndexes)),
    totalEstimatedDb,
    lastIndexPrevYear, lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept)

  /**
   * Built without a Counter or count indexes, so type, brand, reading coefficient, reference,
   * installation and revision years, update date and index text keep their Some("") defaults, and
   * totalIndexDb and totalEstimatedDb stay None. The first five arguments are positional (id,
   * pump, code, serial number, material type name) and the rest are named, so adding a field
   * before typeCountingEquipment would shift them. isShared is getBooleanYN(Some(true)) when
   * nbShared is 2 or more and getBooleanYN(Some(false)) when it is 1 or 0; the last indexes are
   * copied as given.
   */
  def this(materiel: VariousMateriel, codificationAE: Option[String], idPump: Int, lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double], lastIndexJuly: Option[Double], lastIndexAug: Option[Double],
           lastIndexSept: Option[Double], nbShared: Int)(implicit variousMaterielTypeDao: VariousMaterielTypeDao,
                                                         sandreCodeDao: SandreCodeDao) = this(
    Some(materiel.id),
    Some(idPump),
    materiel.code,
    materiel.serialNumber,
    materiel.materielType.flatMap(variousMaterielTypeDao.getName),
    codificationAE = codificationAE,
    commentCountingEquipment = materiel.comment,
    isShared = getBooleanYN(Some(nbShared > 1)),
    lastIndexPrevYear = lastIndexPrevYear,
    lastIndexJune = lastIndexJune,
    lastIndexJuly = lastIndexJuly,
    lastIndexAug = lastIndexAug,
    lastIndexSept = lastIndexSept)
}

object EditionCountingEquipment {
  /**
   * Play JSON uses this implicit wherever a counting equipment is written or read, including
   * inside the formats of records that nest it; the Some("") defaults are written as empty
   * strings, so blank rows print empty text.
   */
  implicit val format: Format[EditionCountingEquipment] = Jsonx.formatCaseClass[EditionCountingEquipment]

}
