/*
 * Declares the data access for export jobs, from reading the list of exports and an export's
 * parameters to recording status changes and removing exports or stations from a selection.
 */
package zenberio

import com.google.inject.ImplementedBy

/**
 * Guice injects AnormExportZenberioDao unless a module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormExportZenberioDao])
trait ExportZenberioDao {

  def getExports(): Seq[(Long, Long, String, String)]

  def getExportParameters(exportId: Long): ZenberioExportParams

  def updateExportAndHistory(status: Int, selectionid: Long, export_id: Long, filePath: String = ""): Boolean

  def purgeExport(exportId: Long): Boolean

  def deleteUnknownStation(selectionId: Long, stationCode: String, exportId: Long): Int

}
