package domain.edition.agri.declaration.samplingPoint.countingEquipment

import org.joda.time.DateTime

/**
 * An index read on a counting equipment.
 */
case class EditionCountIndex(idMat: Long, date: Option[DateTime], indexCountDb: Option[Double])
