// Stand-in for the maker's private export library: the DAO of export_tmp (Anorm over conf/schema.sql).
package fr.aquasys.daeau.export.exportTmp

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormExportTmpDao])
trait ExportTmpDao {
  def getAll: Seq[ExportTmp]
  def get(stationType: String, login: String): Seq[ExportTmp]
  def update(exportTmp: ExportTmp): Int
  def delete(id: Int): Int
  def setProgress(id: Int, progress: Double): Int
}

class AnormExportTmpDao @Inject()(database: Database) extends ExportTmpDao {

  def getAll: Seq[ExportTmp] = database.withConnection { implicit c =>
    SQL"select * from export_tmp order by id".as(ExportTmp.parser.*)
  }

  // The station type in any case: Zenberio asks for StationTypeUtil's constants and looks for files named QUALITY_*.
  def get(stationType: String, login: String): Seq[ExportTmp] = database.withConnection { implicit c =>
    SQL"select * from export_tmp where lower(stationtype) = lower($stationType) and login = $login order by id".as(ExportTmp.parser.*)
  }

  def update(exp: ExportTmp): Int = database.withConnection { implicit c =>
    SQL"""update export_tmp set exporttype = ${exp.exportType}, statut = ${exp.status}, stationtype = ${exp.stationType},
          filepath = ${exp.filePath}, jobid = ${exp.jobId}, progress = ${exp.progress}, params = ${exp.params},
          scheduledonjob = ${exp.scheduledOnJob} where id = ${exp.id}""".executeUpdate()
  }

  def delete(id: Int): Int = database.withConnection { implicit c =>
    SQL"delete from export_tmp where id = $id".executeUpdate()
  }

  def setProgress(id: Int, progress: Double): Int = database.withConnection { implicit c =>
    SQL"update export_tmp set progress = $progress where id = $id".executeUpdate()
  }
}
