/*
 * Handles export-job messages from the queue and writes one gzipped XML file per selected
 * hydrometric station and per requested measure kind (height, flow) into a folder under
 * EXPORT_DIRECTORY. execute hands the export routing key to executeExportBraralio. That method
 * reads JobParameters and resolves the filters, stations, sender contributor and contact. Then,
 * for each type and station, it takes a date window from getExportDates, loads measures, shifts
 * them with toUTC, builds XML with BraralioBuilder and records the export through sendExport
 * before saving. A failure for one station is logged and the loop goes on, while a failure before
 * the loop stops the whole job.
 */
package braralio

import java.io.File

import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.daeau.export.braralio.{BraralioJournal, BraralioJournalDao}
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import dao.itf.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.user.itf.UserFilterDao
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.links.tempRef.{StationTempRef, StationTempRefDao}
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.station.model.SmallMeasure
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, FileUtil, JobLogUtil, JobUtil, StationTypeUtil, StringUtil}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}

import scala.xml.XML

class BraralioController @Inject()(implicit LogUtil: LogUtil, userFilterDao: UserFilterDao,
                                       BraralioJournalDao: BraralioJournalDao,
                                       HydrologicalStationDao: HydrologicalStationDao,
                                       HydroChronicDao: HydroChronicDao, ContributorsDao: ContributorsDao,
                                       ContactDao: ContactDao, PointPrelDao: PointPrelDao,
                                       StationTempRefDao: StationTempRefDao, JobLogUtil: JobLogUtil)
  extends Model {

  /**
   * Only the export routing key does any work; any other key is logged and ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit ={
    routingKey match {
      case ExportRouting.EXPORT_BRARALIO => executeExportBraralio(message)
      case _: String => logUtil.info(s"Bad routing key => $routingKey")
    }
  }

  override def getRoutingKey(): String = ExportRouting.EXPORT_BRARALIO

  /**
   * Writes the exception message as an ERROR entry in the job log of the given execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def executeExportBraralio(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      valid = { jobParameters =>
        val jobExecutionId: Long = jobParameters.jobExecutionId
        try {
          val user: String = jobParameters.user.getOrElse("unknown job")
          // Without EXPORT_DIRECTORY the whole export stops here, and the outer catch logs it.
          val baseDir: String = StringUtil.getPath(sys.env.getOrElse("EXPORT_DIRECTORY",
                                throw new Exception("EXPORT_DIRECTORY is not in env !")))
          // The job's path is appended to the base folder, so a value such as "../other" would
          // leave it; isInsideDirectory rejects that before anything is written.
          val directory = StringUtil.getPath(baseDir + jobParameters.path.getOrElse(""))
          if (!isInsideDirectory(baseDir, directory))
            throw new Exception("Export path is outside of EXPORT_DIRECTORY : " + jobParameters.path.getOrElse(""))

          // Filters come from the job parameters, with BraralioFilter() as the default.
          val filters: BraralioFilter = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil,  BraralioFilter(), debug = false)

          val stations = getSelectedStations(filters, jobExecutionId)

          val hydros = HydrologicalStationDao.getAll(ids = Some(stations.map(_.toDouble)))

          val contribs = ContributorsDao.getAllLight

          // The sender contact must exist, or the whole job fails before any file is built.
          val senderContact = ContactDao.get(filters.senderContact).getOrElse(throw new Exception("Contact émetteur introuvable en base : " + filters.senderContact))

          // The contact's identifier is its SANDRE code and is mandatory; three log lines tell the
          // user where to fill it in before the job fails.
          val senderContactSandre = senderContact.identifier.getOrElse{
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Le contact émetteur ne possède pas de code SANDRE", "")
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Veuillez le renseigner dans la partie Référentiel > Contact > Fiche du Contact > Codification > Identifiant.", "")
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Si il n'en possède pas, veuillez faire la demande auprès de la PHyC.", "")

            throw new Exception("Le contact émetteur ne possède pas de code SANDRE")}

          // Height gives type 4 and flow gives type 5; with both flags set there are two passes,
          // heights first, and journals are loaded once per type.
          for(typeId <- (if(filters.height.contains(true)) Seq(4) else Seq()) ++ (if(filters.flow.contains(true)) Seq(5) else Seq())){
            val journals = BraralioJournalDao.getAll(typeId)

            hydros.foreach {hydro =>
              // A code longer than 10 characters is cut to 10, and a shorter one keeps at most 8
              // characters plus "01"; a 9-character code "Y12345678" becomes "Y123456701", and a
              // missing code gives "unknown01".
              val hydroCode = hydro.code.getOrElse("unknown")
              // The exported station code is always 10 characters long
              val stationCode = if(hydroCode.length > 10) hydroCode.take(10) else {if(hydroCode.length < 10) hydroCode.take(8) + "01" else hydroCode}

              // This inner try keeps a single station's error from stopping the other stations.
              try {

                val (start, end, journalOpt) = getExportDates(jobExecutionId, filters, journals, hydro.id.toInt)

                // Both bounds are empty in DIFF mode when the station has no journal entry, and in
                // CUSTOM mode when neither date is set.
                if(start.isEmpty && end.isEmpty)
                  JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data to export for " + hydroCode, hydroCode)
                else {
                  // We get the measures
                  val measures: Seq[SmallMeasure] = toUTC(HydroChronicDao.getSmallMeasures(
                    MeasuresParams(stationId = hydro.id.toInt,
                      typeId = typeId,
                      startDate = start,
                      endDate = end)),
                    StationTempRefDao.getTempRefs(StationTypeUtil.HYDROMETRY, hydro.id).filter(t => t.typeId.isEmpty || t.typeId.contains(typeId))).sortBy(_.date.getMillis)

                  // These are lazy so that head and last are only read once measures is known to
                  // be non-empty; an open bound falls back to the first or last sorted measure
                  // date.
                  lazy val startFile = start.getOrElse(measures.head.date)
                  lazy val endFile = end.getOrElse(measures.last.date)

                  // An empty result is reported as nothing to do, not as an error.
                  if(measures.isEmpty)
                    JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures found for " + hydroCode, hydroCode)
                  else{
                    JobLogUtil.log(jobExecutionId, JobState.INFO, "Building file", hydroCode)
                    // We format as XML for Braralio
                    val node = BraralioBuilder.getBraralioNode(stationCode,
                                                                       contribs.find(_.id.contains(filters.sender)).getOrElse(throw new Exception("Sender not found on contributors : " + filters.sender)),
                                                                       measures.toList, filters,
                                                                       PointPrelDao.getPoints(StationTypeUtil.HYDROMETRY, hydro.id.toInt),
                                                                       (if (typeId == 4) "H" else "Q"),
                                                                       senderContactSandre)
                    // We save the xml & gzip it
                    val (num, fileName) = BraralioJournalDao.sendExport(journalOpt, hydro.id.toInt, hydroCode, typeId, startFile, endFile, user, jobExecutionId, "create export file")

                    // The journal entry and file name are taken before saving, so an error while
                    // saving or zipping still leaves that export recorded.
                    XML.save(directory + fileName, node, "UTF-8", true)

                    // gzip replaces the XML file with fileName.gz in the same folder, which is the
                    // name logged and marked as processed below.
                    FileUtil.runCMDInScript(directory, List("gzip " + fileName), LogUtil)

                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File n° " + num + " : " + fileName + ".gz saved. (Data from "
                      + DateUtil.getDate(startFile) + " to " + DateUtil.getDate(endFile), hydroCode, fileName + ".gz")

                    // Registers the compressed file with the job execution.
                    JobLogUtil.setFileProcessed(new File(directory + fileName + ".gz"), jobExecutionId)
                  }
                }
              } catch {
                // The error is logged against this station's code, and the loop moves on to the
                // next station.
                case err: Throwable =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while building file : " + err.getMessage, hydroCode)
                  logUtil.printError(err)
              }
            }
          }

        } catch {
          // Catches failures in setup (environment, path, filters, contact), which end the job
          // with a single ERROR entry.
          case err: Throwable =>
            JobLogUtil.log(jobExecutionId,JobState.ERROR, "Error during Braralio export : " + err.getMessage, "")
            logUtil.printError(err)
        }
      },
      invalid = { error =>
        // Invalid JSON has no readable jobExecutionId, so it only goes to the console and the
        // application log.
        print(error)
        logUtil.error("Error validate Json :\n"  + JsError.toJson(error).toString)
      }
    )
  }

  /**
   * Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name elements,
   * so "/exp2" does not count as inside "/exp".
   */
  private def isInsideDirectory(baseDir: String, directory: String): Boolean = {
    val base = new File(baseDir).getCanonicalFile.toPath
    new File(directory).getCanonicalFile.toPath.startsWith(base)
  }

  /**
   * STATIONS mode returns the explicit list, and .get throws if it is absent. Any other mode runs
   * the saved "SIH" user filter and takes the second column of each row as a station id. With no
   * filter set it returns an empty list.
   */
  def getSelectedStations(filters: BraralioFilter, jobExecutionId: Long): Seq[Int] = {
    filters.selectStationsMode match {
      case Some("STATIONS") => filters.stations.get
      case _ =>
        val filtersStations = filters.stationsFilter.map{ filterCode =>
          val foundFilter = userFilterDao.get("SIH", filterCode.toString)
          userFilterDao.execute(foundFilter.filterSelection.get, foundFilter.link_parameters.getOrElse(Seq()))
            .map (res => res._2.toInt)
        }.getOrElse(Seq())

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Found " + filtersStations.length + " hydro stations matching criterias.", "")
        filtersStations
    }
  }

  /**
   * Returns start, end and the matching journal. ALL gives an open start ending now; CUSTOM moves
   * the start to midnight; DIFF starts at midnight of the journal's oldestUpdate with an open end.
   * An unknown mode is logged and thrown, and the per-station catch records it.
   */
  def getExportDates(jobExecutionId: Long, filters: BraralioFilter, journals: Seq[BraralioJournal], hydroId: Int): (Option[DateTime], Option[DateTime], Option[BraralioJournal]) = {
    filters.mode match {
      case Some("ALL") =>
        (None,
         Some(new DateTime()),
         None)

      case Some("CUSTOM") =>
        (filters.startDate.map(_.withTimeAtStartOfDay()),
         filters.endDate,
         None)

      case Some("DIFF") =>
        // Journals are matched by their id being equal to the station id.
        journals.find(_.id == hydroId) match {
          case None => (None, None, None)
          case Some(j) =>
            (Some(j.oldestUpdate.withTimeAtStartOfDay),
              None,
              Some(j))
        }

      case _ => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unknown export mode.", "")
                throw new Exception("Unknown export mode.")
    }
  }

  /**
   * Code 1 (or no code) means UTC, 3 means UTC+2 and 4 means UTC+1, so a 12:00 measure under code
   * 3 becomes 10:00; any other code throws, which fails that station.
   */
  def toUTC(measures: Seq[SmallMeasure], tempRef: Seq[StationTempRef]): Seq[SmallMeasure] = {
    // With no reference set, the dates are kept as they are.
    if(tempRef.isEmpty) measures
    else if(tempRef.length == 1) {
      // With a single reference, it applies to every measure regardless of its period.
      tempRef.head.tempRef.map(_.toInt).getOrElse(1) match {
        case 1 => measures // UTC
        case 3 => measures.map(m => m.copy(date = m.date.minusHours(2))) // UTC+2
        case 4 => measures.map(m => m.copy(date = m.date.minusHours(1))) // UTC+1
        case _ => throw new Exception("La référence temporelle 'Heure légale' n'est pas encore implémentée. Veuillez contacter le support AQUASYS.")
      }
    } else {
      // Each measure goes to the first reference whose period covers it, from midnight of
      // startDate to the end of endDate's day; measures that no period covers fall under None and
      // keep their dates.
      val groupByRef = measures.groupBy(m => tempRef.find(t =>
        (t.startDate.isEmpty || t.startDate.get.withTimeAtStartOfDay().getMillis <= m.date.getMillis) &&
        (t.endDate.isEmpty || DateUtil.setMaxDay(t.endDate.get).getMillis >= m.date.getMillis)))

      // groupBy does not keep order, which is why the caller sorts the result by date again.
      groupByRef.flatMap(tuple =>
        tuple._1.flatMap(_.tempRef).map(_.toInt).getOrElse(1) match {
          case 1 => tuple._2 // UTC
          case 3 => tuple._2.map(m => m.copy(date = m.date.minusHours(2))) // UTC+2
          case 4 => tuple._2.map(m => m.copy(date = m.date.minusHours(1))) // UTC+1
          case _ => throw new Exception("La référence temporelle 'Heure légale' n'est pas encore implémentée. Veuillez contacter le support AQUASYS.")
        }).toSeq
    }
  }

}
