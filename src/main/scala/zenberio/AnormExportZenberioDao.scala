package zenberio

import javax.inject.Inject

import anorm.SqlParser._
import anorm.{SqlStringInterpolation, ~}
import play.api.db.Database
import play.api.libs.json.Json

/**
  * Implementation of the ExportZenberioDao
  * @param database database connection pool
  */
class AnormExportZenberioDao @Inject()(implicit database: Database) extends ExportZenberioDao {

  /**
    * Get the export in queue status
    * @return in queue exports
    */
  override def getExports(): Seq[(Long, Long, String, String)] = {

    // Anorm column indexes start at 1 and follow the SELECT order: selection id, export id, login,
    // selection name.
    val parser = get[Long](1) ~ get[Long](2) ~ get[String](3) ~ get[String](4)

    database.withConnection { implicit connection =>
      // Only exports with statut 1 are returned; the inner join drops exports whose selection row
      // is gone.
      SQL"""
                  SELECT use.selectionid, use.export_id, use.update_login, us.name FROM utilisateurs_selection_export use
                  INNER JOIN utilisateurs_selection us ON us.selectionid = use.selectionid
                  WHERE use.statut = 1
            """.as(parser.*).map { case selectionId ~ exportId ~ login ~ selectionName => (selectionId, exportId, login, selectionName) }
    }
  }

  /**
    * Extract export's parameters from the database
    * @param exportId identifier of the export
    * @return parameters of the export
    */
  override def getExportParameters(exportId: Long): ZenberioExportParams = {

    database.withConnection { implicit connection =>
      // single throws when no row, or more than one row, matches exportId, and Json.parse throws
      // on malformed text.
      val selectionParams = Json.parse(
            SQL"""
                    SELECT params FROM utilisateurs_selection_export WHERE export_id = $exportId
                """.as(scalar[String].single)
      )

      // Invalid parameters raise an exception instead of returning an empty value, so callers must
      // catch it.
      selectionParams.validate[ZenberioExportParams].fold(
        invalid = { _ =>
          throw new Exception("Bad parameters in selection export")
        },
        valid = params => params
      )
    }
  }

  /**
    * Update the export's end date, file path and status.
    * @param status status of the export
    * @param selectionid identifier of the export's selection
    * @param export_id identifier of the export
    * @param filePath path of the export
    * @return always true
    */
  override def updateExportAndHistory(status: Int, selectionid: Long, export_id: Long, filePath: String = ""): Boolean = {
    database.withConnection{ implicit connection =>
      SQL"""UPDATE utilisateurs_selection_export SET
                end_date = now(),
                filepath = $filePath,
                statut = $status
                WHERE selectionid = $selectionid AND
                export_id = $export_id
            """.
        executeUpdate()
    }
    // True is returned whatever executeUpdate reports, even when no row matched.
    true
  }

  /**
    * Purge the export
    * @param exportId identifier of the export
    * @return always true
    */
  override def purgeExport(exportId: Long): Boolean = {

    database.withConnection { implicit connection =>
      SQL"""DELETE FROM utilisateurs_selection_export
                WHERE export_id = $exportId
            """.executeUpdate()
    }
    true
  }

  /**
    * Delete a station which has no information from the selection and the qualitometers,
    * then delete the selection's other exports
    * @param selectionId identifier of the selection
    * @param stationCode the code of the station to delete
    * @param exportId identifier of the running export, which is kept
    * @return the number of deleted exports
    */
  def deleteUnknownStation(selectionId: Long, stationCode: String, exportId: Long): Int = {

    database.withConnection{ implicit connection =>
      SQL"""DELETE FROM utilisateurs_selection_station
                WHERE selectionid = $selectionId AND codebss = $stationCode AND typ = 'qualito'
            """.executeUpdate()

      // This delete is not limited to the selection: it removes the station by code for every
      // user.
      SQL"DELETE FROM qualitometres WHERE codebss = $stationCode".
        executeUpdate()

      // The returned count is from this last statement, covering every other export of the selection,
      // not only those tied to the station.
      SQL"DELETE FROM utilisateurs_selection_export WHERE selectionid = $selectionId AND export_id <> $exportId".
        executeUpdate()
    }
  }
}
