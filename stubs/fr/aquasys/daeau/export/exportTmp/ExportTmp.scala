// Stand-in for the maker's private export library: a row of export_tmp, an export asked from the user interface.
package fr.aquasys.daeau.export.exportTmp

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class ExportTmp(id: Int, exportType: String, status: Int, creationDate: DateTime, stationType: Option[String],
                     filePath: Option[String], jobId: Option[Long], progress: Option[Double], params: Option[String],
                     scheduledOnJob: Option[Long])

object ExportTmp {
  val parser: RowParser[ExportTmp] = Macro.parser[ExportTmp]("id", "exporttype", "statut", "creationdate", "stationtype",
    "filepath", "jobid", "progress", "params", "scheduledonjob")
}
