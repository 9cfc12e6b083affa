/*
 * Declares sample reads: a station's samples between optional start and end dates, and the
 * qualitometer point for an id and a prel number.
 */
package dao.itf

import com.google.inject.ImplementedBy
import model.{QualitometerPoint, SampleEdilabo}
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormSampleDao])
trait SampleDao {
  def getByDate(id: Double,
                startDate: Option[DateTime],
                endDate: Option[DateTime]
               ): Seq[SampleEdilabo]

  def getcodePoint(id: Int, prel: Int): Option[QualitometerPoint]

}
