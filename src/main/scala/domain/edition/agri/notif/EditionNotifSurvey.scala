package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.EditionEmptyVolume
import play.api.libs.json.Format

/**
 * The survey part of a notification: the volumes allowed to each point of the exploitation for the year, and
 * their totals.
 */
case class EditionNotifSurvey(idSurvey: Long,
                              name: Option[String],
                              year: Option[Int],
                              totalVolumeAllowed: Option[String],
                              totalVolumeAllowedEtiage: Option[String],
                              link_volumes: Seq[EditionEmptyVolume])

object EditionNotifSurvey {
  implicit val format: Format[EditionNotifSurvey] = Jsonx.formatCaseClass[EditionNotifSurvey]
}
