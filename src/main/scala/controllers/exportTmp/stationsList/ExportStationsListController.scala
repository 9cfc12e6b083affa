/*
 * Parses the export's JSON params and looks up station names with one query per distinct station
 * type. It then writes a header row plus one row per requested station into a CSV or XLSX file in
 * the temporary export folder. A parse failure is logged to the job as ERROR before throwing; a
 * success is logged with the file name, which is returned.
 */
package controllers.exportTmp.stationsList

import java.io.FileOutputStream
import javax.inject.Inject

import anorm._
import controllers.fileExport.XLSorCSVExportController
import domain.StationCodeAquadb
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportTmp.ExportTmp
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.JobLogUtil
import fr.aquasys.utils.StationTypeUtil
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json
import util.ExportFileUtils

/**
 * The description file of the stations of an export: one line per station (code, name, type), written in the
 * temporary export folder under a name holding "description", which is returned.
 */
class ExportStationsListController @Inject() (implicit XLSorCSVExportController: XLSorCSVExportController,
                                              database: Database) {

  /**
   * Throws "No params" when the export has no params; a JSON that does not fit
   * ExportStationsListParams is logged and ends in "Bad input".
   */
  def exportStationsList(exp: ExportTmp, jobExecutionId: Long): String = {
    Json.parse(exp.params.getOrElse(throw new Exception("No params")))
      .validate[ExportStationsListParams]
      .fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString(), "")
          throw new Exception("Bad input")
        },
        params => {
          // The export type is both the format given to exportFile and the file extension.
          val exportType = params.exportType.getOrElse("csv")
          val header = Seq("Code", "Nom", "Type").map(h => ExportedData(Some(h)))
          // Maps (station type, station id) to the name read from the database, so stations of the
          // same type share one query. A type that getStations does not know yields no entries,
          // and its rows fall back to the name given in the params.
          val names = params.exportData.map(stationParams => StationTypeUtil.StationType(stationParams.station.stationType)).distinct
            .flatMap(stationType => getStations(stationType).map(s => (stationType, s.id) -> s.name)).toMap
          val lines = params.exportData.map { stationParams =>
            val stationType = StationTypeUtil.StationType(stationParams.station.stationType)
            Seq(
              ExportedData(stationParams.station.code, None, Some("String")),
              ExportedData(names.get((stationType, stationParams.station.id)).flatten.orElse(stationParams.station.name)),
              ExportedData(Some(stationType))
            )
          }
          val result = XLSorCSVExportController.exportFile(exportType, header +: lines)
          val fileName = exp.stationType.getOrElse("stations") + "_description_" +
            new DateTime().toString("ddMMYYYY_HHmmss") + "." + exportType
          // getFile's Option is unwrapped with get, so a missing file throws before anything is
          // written.
          val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName, fileName).get
          val out = new FileOutputStream(file)
          // The stream is closed even when the write throws.
          try out.write(result) finally out.close()
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + fileName, "")
          fileName
        }
      )
  }

  // The stations of a type with their names, read from the table of that type.
  private def getStations(stationType: String): Seq[StationCodeAquadb] = database.withConnection { implicit c =>
    stationType match {
      case StationTypeUtil.QUALITY => SQL"SELECT codequalitometre, nom FROM qualitometres".as(StationCodeAquadb.parser.*)
      case StationTypeUtil.PIEZOMETRY => SQL"SELECT codepiezometre, nom FROM piezometres".as(StationCodeAquadb.parser.*)
      case StationTypeUtil.HYDROMETRY => SQL"SELECT codestation, nom FROM stations_hydro".as(StationCodeAquadb.parser.*)
      case StationTypeUtil.PLUVIOMETRY => SQL"SELECT codepluviometre, nom FROM pluviometres".as(StationCodeAquadb.parser.*)
      case _ => Nil
    }
  }
}
