// Stand-in for the maker's private quality library: the substrate covers and micro-samplings of a hydrobiological operation (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf.hydrobio

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.hydrobio.{OperationCover, OperationSample}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormOperationCoverDao])
trait OperationCoverDao {
  def getAllOperation(stationId: Double, operationId: Double): Seq[OperationCover]
}

class AnormOperationCoverDao @Inject()(database: Database) extends OperationCoverDao {
  def getAllOperation(stationId: Double, operationId: Double): Seq[OperationCover] = database.withConnection { implicit c =>
    SQL"""select * from hydrobio_recouvrements where codequalitometre = $stationId and codeoperation = $operationId
          order by codesubstrat""".as(OperationCover.parser.*)
  }
}

@ImplementedBy(classOf[AnormOperationSampleDao])
trait OperationSampleDao {
  def getAllOperation(stationId: Double, operationId: Double): Seq[OperationSample]
}

class AnormOperationSampleDao @Inject()(database: Database) extends OperationSampleDao {
  def getAllOperation(stationId: Double, operationId: Double): Seq[OperationSample] = database.withConnection { implicit c =>
    SQL"""select * from hydrobio_prelevements where codequalitometre = $stationId and codeoperation = $operationId
          order by codeprelevement""".as(OperationSample.parser.*)
  }
}
