// Stand-in for the maker's private quality library: hydrobiological operations and their taxa lists (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.{HydrobioOperation, QualitometerOperationList}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrobioDao])
trait HydrobioDao {
  def getHydrobioOperations(idStationMesure: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[HydrobioOperation]

  def getOperationList(stationId: Int, operationId: Int): Seq[QualitometerOperationList]
}

class AnormHydrobioDao @Inject()(database: Database) extends HydrobioDao {

  // The operations on a biological support, started within the dates when they are given.
  def getHydrobioOperations(idStationMesure: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[HydrobioOperation] =
    database.withConnection { implicit c =>
      SQL"""select * from qualitometres_points_operations where codequalitometre = $idStationMesure
            and supportbiologique is not null order by datedebut, codeoperation""".as(HydrobioOperation.parser.*)
        .filter(op => startDate.forall(d => op.dateStart.exists(!_.isBefore(d))) && endDate.forall(d => op.dateStart.exists(!_.isAfter(d))))
    }

  def getOperationList(stationId: Int, operationId: Int): Seq[QualitometerOperationList] = database.withConnection { implicit c =>
    SQL"""select * from hydrobio_listes where codequalitometre = $stationId and codeoperation = $operationId
          order by codetaxon""".as(QualitometerOperationList.parser.*)
  }
}
