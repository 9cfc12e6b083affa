// Stand-in for the maker's private data library: the measures of the hydrometric stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.hydrometry.chronic

import anorm.JodaParameterMetaData._
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.model.SmallMeasure
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  def getSmallMeasures(params: MeasuresParams): Seq[SmallMeasure]
}

class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {

  // The station's measures of the type, between the dates when they are given.
  def getSmallMeasures(params: MeasuresParams): Seq[SmallMeasure] = database.withConnection { implicit c =>
    SQL"""select datemesure, valeur, valeurinitiale, codepoint, statut, qualification, pointinitial
          from hydrometrie_chroniques
          where codestation = ${params.stationId} and typeid = ${params.typeId}
            and (${params.startDate}::timestamp is null or datemesure >= ${params.startDate})
            and (${params.endDate}::timestamp is null or datemesure <= ${params.endDate})
          order by datemesure""".as(SmallMeasure.parser.*)
  }
}
