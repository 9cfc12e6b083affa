// Stand-in for the maker's private data library: the measures of the piezometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.piezometry.itf

import anorm.JodaParameterMetaData._
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  // The measures of the type (-1: the NGF level) between the dates when they are given, by date.
  def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                 typeId: Int = -1): Seq[PiezometerChronicRawMeasure]
}

class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {

  def getPiezometerBruteMeasures(id: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                                 typeId: Int): Seq[PiezometerChronicRawMeasure] = database.withConnection { implicit c =>
    SQL"""select datemesure, mesure, statut, qualification, pointinitial, modeobtention, nature, validateur from chroniques_brutes
          where codepiezometre = $id and typeid = $typeId
            and ($startDate::timestamp is null or datemesure >= $startDate)
            and ($endDate::timestamp is null or datemesure <= $endDate)
          order by datemesure""".as(PiezometerChronicRawMeasure.parser.*)
  }
}
