// Stand-in for the maker's private data library: the data types of the stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.station.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.DataType
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getPiezoDataTypes: Seq[DataType]
}

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {

  def getPiezoDataTypes: Seq[DataType] = database.withConnection { implicit c =>
    SQL"select id, suivichronique from types_donnees where typestation = 'piezometry' order by id".as(DataType.parser.*)
  }
}
