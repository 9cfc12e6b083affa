// Stand-in for the maker's private data library: the measures of the pluviometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.pluviometry.itf

import anorm.JodaParameterMetaData._
import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  def getMeasures(params: MeasuresParams): Seq[PluvioChronicMeasure]
}

class AnormPluvioChronicDao @Inject()(database: Database) extends PluvioChronicDao {

  // The station's measures of the data type, between the dates when they are given, by date.
  def getMeasures(params: MeasuresParams): Seq[PluvioChronicMeasure] = database.withConnection { implicit c =>
    SQL"""select datemesure, valeur, statut, qualification, pointinitial from pluviometrie_chroniques
          where codepluviometre = ${params.stationId} and typeid = ${params.dataType}
            and (${params.startDate}::timestamp is null or datemesure >= ${params.startDate})
            and (${params.endDate}::timestamp is null or datemesure <= ${params.endDate})
          order by datemesure""".as(PluvioChronicMeasure.parser.*)
  }
}
