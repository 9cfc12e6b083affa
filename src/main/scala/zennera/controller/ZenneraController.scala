/*
 * Turns queued job messages into XML export files for piezometer and water-quality stations, and
 * later reads the acknowledgment files returned for them. An export job picks station ids from the
 * filters, takes a date window per station from the filter mode and the export journal, loads
 * measures or samples, and checks them against rules. Valid stations get an XML file in the export
 * directory, named with a number that the journal returns. The journal is updated on every
 * outcome: a send date on success, a failure on rule errors or exceptions. The acknowledgment job
 * splits those same file names back into number, station code and send date, so both paths depend
 * on one name layout.
 */
package zennera.controller

import java.io.File
import javax.inject.Inject

import anorm.SqlParser.scalar
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.daeau.export.zennera.{QuesoutJournal, QuesoutJournalDao}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao, PiezometryEventDao}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import dao.itf.{AltimetryDao, MeasurementModeDao, NetworkDao}
import model.{AltimetrySystem, Network}
import fr.aquasys.daeau.station.links.despoliationMode.{DespoliationMode, StationDespoliationModeDao}
import fr.aquasys.daeau.station.links.landmark.{Landmark, StationLandmarkDao}
import fr.aquasys.daeau.station.links.tempRef.StationTempRefDao
import fr.aquasys.daeau.user.itf.UserFilterDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.util.LogUtil
import dao.itf.AnalysisDao
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.station.links.usages.StationUsageDao
import fr.aquasys.utils._
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import zennera.adesExportDao.AdesExportDao
import zennera.model.{ExportZenneraSampleOutput, ZenneraFilter}
import zennera.util.{ZenneraBuilder, ZenneraMeasuresPiezoUtil, ZenneraQuality}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}
import scala.xml.XML
import anorm._
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.station.links.functions.StationFunctionDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao

/**
  * Export service
  */
class ZenneraController @Inject() ()(implicit LogUtil: LogUtil,
                                  JobLogUtil: JobLogUtil,
                                  ZenneraBuilder: ZenneraBuilder,
                                  piezometerDaeau: PiezometerDaeau,
                                  piezometerMeasureDao: PiezometerMeasureDao,
                                  altimetrySystemDao: AltimetryDao,
                                  landmarkDao: StationLandmarkDao,
                                  measureMethodDao: MeasurementModeDao,
                                  StationNetworkDao: StationNetworkDao,
                                  NetworkDao: NetworkDao,
                                  stationDespoliationDao: StationDespoliationModeDao,
                                  stationTempRefDao: StationTempRefDao,
                                  userFilterDao: UserFilterDao,
                                  piezometryEventDao: PiezometryEventDao,
                                  contributorsDao: ContributorsDao,
                                  analysisDao: AnalysisDao,
                                  qualitometerDao: QualitometerDao,
                                  jobFileDao: JobFileDao,
                                  ZenneraQuality: ZenneraQuality,
                                  quesoutJournalDao: QuesoutJournalDao,
                                  AdesExportDao: AdesExportDao,
                                  StationFunctionDao: StationFunctionDao,
                                  StationUsageDao: StationUsageDao,
                                  database: Database) extends Model {

  /**
   * Keys that match no export constant fall to the last case, which only logs, so such a message
   * runs no job at all.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case ExportRouting.EXPORT_ZENNERA => executeZENNERA(message)
      case ExportRouting.EXPORT_ZENNERA_QUALITO => executeZENNERAQualite(message)
      case ExportRouting.EXPORT_ZENNERA_ACK => executeAcknoledgment(message)
      case key: String => logUtil.info(s"Bad routing key => $key")
    }
  }

  /**
   * Topic this model listens on; execute then receives the individual routing keys published under
   * it.
   */
  override def getRoutingKey(): String = ExportRouting.ZENNERA_TOPIC

  /**
   * Joins the EXPORT_DIRECTORY environment variable with the job's relative path. When the base is
   * set, both are made canonical (resolving ".." and links) and the result must start with the
   * base, else the job aborts; e.g. base /exports/ with path ../etc resolves to /etc and throws.
   * With no base set the job path is used as is. Callers append file names directly to the
   * returned string.
   */
  private def getExportDirectory(jobParameters: JobParameters): String = {
    val baseDir = StringUtil.getPath(sys.env.getOrElse("EXPORT_DIRECTORY", ""))
    val directory = StringUtil.getPath(baseDir + jobParameters.path.getOrElse(""))
    if (baseDir.nonEmpty) {
      val basePath = new File(baseDir).getCanonicalFile.toPath
      if (!new File(directory).getCanonicalFile.toPath.startsWith(basePath)) {
        throw new Exception("Export path must be inside the export directory")
      }
    }
    directory
  }

  /**
   * Piezometer export job; a message that does not parse as JobParameters is only printed and
   * logged, and nothing is exported.
   */
  private def executeZENNERA(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        // READ JOB PARAMETERS
        val jobExecutionId = jobParameters.jobExecutionId
        // This name is written into every journal update and failure made by this job.
        val user = jobParameters.user.getOrElse("unknown job")

        // Resolved before any station is handled, so a path outside the export directory throws
        // out of the whole job rather than failing a single station.
        val directory = getExportDirectory(jobParameters)
        // ZenneraFilter("") is the value used when the job carries no filters.
        val filters = JobUtil.getFilters[ZenneraFilter](jobParameters, jobExecutionId,JobLogUtil, ZenneraFilter(""))
        // getSelectedStations returns the piezometer ids that all later queries in this job are
        // limited to.
        val stations = getSelectedStations(filters, jobExecutionId, StationTypeUtil.PIEZOMETRY)
        // UPDATE_DATE mode first refreshes the journal with stations whose data changed after the
        // given date, so that the unsent journals read next include them. A missing date throws
        // inside the log message before any update runs, so the .get that follows always finds a
        // value.
        if(filters.mode.contains("UPDATE_DATE")) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Updating ades_journalisation with data whose update dates is after " +
            DateUtil.getDate(filters.updateDateModeDate.getOrElse(throw new Exception("Update date must be defined on job parameters"))) + "...", "")

          val updatedPoints = AdesExportDao.updateAdesJournalisationWithUpdateDate(stations, filters.updateDateModeDate.get, Some(jobExecutionId), user,false)

          JobLogUtil.log(jobExecutionId, JobState.INFO, s"$updatedPoints stations updated in ades_journalisation", "")
        }

        // Read once for the whole job; getExportDates filters this list by station code, so
        // journal rows written during the loop are not seen by later stations. The false flag
        // selects piezometry rows; the quality job passes true.
        val journals = quesoutJournalDao.getAllUnsent(false)
        val piezos = piezometerDaeau.getAll(Some(stations))
        val networks = AlgoUtil.makeMapId(NetworkDao.getAll, {n: Network => n.id})

        // Decimal count passed to the XML builder for rounding, taken from the parametrage_data
        // row with id -1 and project SIES; with no such row it defaults to 3.
        val roundValue = database.withConnection{
          implicit connection =>
            SQL"select nombresdecimales from parametrage_data where id=-1 and projet= 'SIES'".as(scalar[Int].singleOpt).getOrElse(3)
        }

        // Each piezometer runs in its own Try: an exception logs an error, marks the export failed
        // in the journal, and the loop goes on to the next station.
        piezos.foreach(piezo => Try {
            // OBTENTION DES DATES D'EXPORT
            val exportDates: (Option[DateTime], Option[DateTime], Option[QuesoutJournal]) = getExportDates(jobExecutionId, filters, journals, piezo.code.toUpperCase)
            val start: Option[DateTime] = exportDates._1
            val end: Option[DateTime] = exportDates._2
            val journalOpt: Option[QuesoutJournal] = exportDates._3

            // Both dates are empty in DIFF or UPDATE_DATE mode when no journal row exists for the
            // code or the chosen row has no oldestUpdateWithSent, and in CUSTOM mode when neither
            // filter date is set.
            if (start.isEmpty && end.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data to export for " + piezo.code, piezo.code)
            } else {
              val despoliations = stationDespoliationDao.getDespoliationModes(StationTypeUtil.PIEZOMETRY, piezo.id)

              // Reads raw measures for the whole window in one query, sorted by time, then splits
              // off the last calendar day. E.g. measures on day 1, day 2, and day 3 at 10:00 and
              // 14:00 give lastDay = day 3 at midnight, before = days 1 and 2, after = both day-3
              // measures.
              def calculateClassic(): Seq[PiezometerChronicRawMeasure] = {
                val measures = piezometerMeasureDao.getPiezometerBruteMeasures(piezo.id, start, end)
                  .sortBy(_.date.getMillis)
                // lastDay.get is reached only from the partition predicate, which runs only when
                // there is at least one measure, so an empty list gives two empty halves.
                val lastDay = measures.lastOption.map(_.date.withTimeAtStartOfDay().getMillis)
                val (before, after) = measures.partition(m => {
                  m.date.getMillis < lastDay.get
                })
                // In brute mode outside CUSTOM, the whole final day is dropped if any of its
                // measures fails isValidZENNERA. Earlier days are always kept.
                val measuresToCalculate = before ++ (if (filters.bruteMode.contains(true)) {
                  if (!filters.mode.contains("CUSTOM") && !after.forall(PiezometryUtils.isValidZENNERA)) Nil
                  else after
                } else {
                  after
                })
                val calculated = ZenneraMeasuresPiezoUtil.calculateDailyZenneraValues(measuresToCalculate, despoliations, filters.bruteMode.contains(true))
                // Outside brute mode, only daily values passing isValidZENNERA reach the file.
                if (filters.bruteMode.contains(true)) calculated else calculated.filter(PiezometryUtils.isValidZENNERA)
              }
              // Only starts whose year is below the current year minus 2 are checked: with current
              // year Y, a start in Y-3 qualifies and one in Y-2 does not. Raw rows with typeid -1
              // are then counted from the start date, and above 50,000 the window is read in
              // five-year slices instead of one query.
              val dailyValue = if (start.exists(d => d.year().get() < new DateTime().year().get() - 2)) {
                // This fragment is spliced with #$ as literal SQL text rather than bound as a
                // parameter, so its form depends on DateUtil.getPostgreDate's output.
                val minDateReq = start.map(m => {
                  s" AND datemesure >= ${DateUtil.getPostgreDate(m)}"
                }).getOrElse("")
                val count = database.withConnection {
                  implicit connection =>
                    SQL"select count(*) from chroniques_brutes where typeid=-1 and codepiezometre=${piezo.id} #$minDateReq"
                      .as(scalar[Int].singleOpt).getOrElse(0)
                }

                // automaticMode is true outside CUSTOM mode, so the slice reader applies the same
                // last-day rule as calculateClassic. The end is widened by DateUtil.setMaxDay, now
                // when absent.
                if (count > 50000) {
                  getZenneraMeasuresBy5Years(start.getOrElse(new DateTime().withYear(1970)).withTimeAtStartOfDay(),
                    DateUtil.setMaxDay(end.getOrElse(new DateTime())),
                    piezo.id, despoliations, Seq(), filters.bruteMode.contains(true), !filters.mode.contains("CUSTOM"))
                } else calculateClassic()
              } else calculateClassic()

              // minDate is the journal's oldestUpdateWithSent when there is one, else the earliest
              // daily value; maxDate is the window end or now. Both feed the XML header and the
              // journal updates.
              if (dailyValue.nonEmpty) {
                val minDate = journalOpt.flatMap(_.oldestUpdateWithSent).getOrElse(dailyValue.minBy(_.date.getMillis).date)
                val maxDate = end.getOrElse(new DateTime())
                val landmarks = landmarkDao.getLandmarks(StationTypeUtil.PIEZOMETRY,piezo.id)
                val timeReferences = stationTempRefDao.getTempRefs(StationTypeUtil.PIEZOMETRY,piezo.id)
                val measureMethods = measureMethodDao.getByStation(piezo.id)
                val altimetrySystems = altimetrySystemDao.getByStation(piezo.id)
                val functions = StationFunctionDao.getFunctions(StationTypeUtil.PIEZOMETRY,piezo.id)
                val usages = StationUsageDao.getUsages(StationTypeUtil.PIEZOMETRY,piezo.id)
                // Only events whose bankExport value is "1" are put in the file.
                val events = piezometryEventDao.getEvents(piezo.id).filter(_.bankExport.contains("1"))
                // Maps each validator contributor id to its sandre code, or its siret when sandre
                // is absent; contributors with neither are left out of the map.
                val validatorsMap = Map(contributorsDao.getCodesWithIds(dailyValue.flatMap(_.validator).distinct).flatMap(contrib => {
                  if (contrib.sandre.isDefined) Some(contrib.id -> contrib.sandre.get)
                  else if (contrib.siret.isDefined) Some(contrib.id -> contrib.siret.get)
                  else None
                }): _*)
                // EXPORT DE LA STATION
                // VÉRIFICATION DE LA VALIDITÉ DES DONNÉES
                val validityErrors = getStationValidityErrors(piezo, dailyValue, landmarks, altimetrySystems)

                // Every error is logged, but the journal keeps only the first. A new journal row
                // is written only when no existing journal matched this station, and then the
                // export is marked failed for the minDate to maxDate range.
                if (validityErrors.nonEmpty) {
                  validityErrors.foreach { error =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, error, piezo.code)
                  }
                  if(journalOpt.isEmpty) {
                    quesoutJournalDao.updateJournal(minDate, piezo.code, user, "erreur RG lors de la génération du fichier", Some(jobExecutionId), false)
                  }
                  quesoutJournalDao.setExportFailed(piezo.code, minDate, maxDate, new DateTime(), user,
                    validityErrors.head, Some(jobExecutionId), false)
                } else {
                  JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${piezo.code} is valid. Building file...", piezo.code)
                  // GÉNÉRATION DU FICHIER EN BDD
                  val zennera = ZenneraBuilder.getZenneraNode(minDate, maxDate, filters.siret, piezo, landmarks, altimetrySystems,
                    timeReferences, despoliations, measureMethods, dailyValue, events, validatorsMap, functions, usages, roundValue)

                  // GÉNÉRATION DU NOM DU FICHIER
                  val sendDate = new DateTime().withMillisOfSecond(0)
                  // setSendDate stamps the journal and returns the number used in the file name.
                  // The send date is cut to whole seconds because the acknowledgment job rebuilds
                  // it from the file name at second precision and matches journals on exact
                  // milliseconds.
                  val num = quesoutJournalDao.setSendDate(piezo.code.toUpperCase, journalOpt, minDate, maxDate, sendDate, user, "generating file / set send date", Some(jobExecutionId), false)
                  // The name layout is ZENNERA_<num>_<code>_<ddMMYYYY-HHmmss>_.xml. The matching
                  // acknowledgment, <same prefix>_ACK.xml, splits into ZENNERA, num, code, date and
                  // ACK.xml. A station code containing "_" would shift these fields.
                  val fileName = "ZENNERA_" + num.toInt + "_" + piezo.code + "_" + sendDate.toString("ddMMYYYY-HHmmss") + "_.xml"

                  // These three checks only log; the file is still written, with 0 as the value of
                  // the missing field.
                  if (piezo.stateCode.isEmpty) {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${piezo.code} has field 'codeetat' undefined. Exporting value 0: Inconnu", piezo.code, fileName)
                  }
                  if (piezo.waterSourceType.isEmpty || piezo.waterSourceType.contains("")) {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${piezo.code} has field 'codepointeau' undefined. Exporting value 0: Inconnu", piezo.code, fileName)
                  }
                  if (measureMethods.exists(_.periodicityAcqui.isEmpty)) {
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Station ${piezo.code} has measure method field <PeriodiciteAcquisition> undefined. Exporting value 0: Inconnu", piezo.code, fileName)
                  }
                  // SAUVEGARDE DU FICHIER EN LOCAL
                  XML.save(s"$directory$fileName", zennera, "UTF-8")
                  val file = new File(s"$directory$fileName")
                  // After saving, the file name is recorded as processed for this job; the
                  // acknowledgment job uses the same processed-name list to skip files it has
                  // already handled.
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File $fileName saved. (Data from ${DateUtil.getDate(start)} to ${DateUtil.getDate(end)}", piezo.code, fileName)
                  JobLogUtil.setFileProcessed(file, jobExecutionId)

                  jobFileDao.add(jobExecutionId, file, 1)
                }
              } else {
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data to export for " + piezo.code, piezo.code)
              }
            }
        } match {
          case Success(value) =>
          case Failure(err) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while building file : " + err.getMessage, piezo.code)
            // The real window may not be known when the exception happened, so all three journal
            // dates are set to now.
            quesoutJournalDao.setExportFailed(piezo.code, new DateTime(), new DateTime(), new DateTime(), user, "Error while building file : " + err.getMessage, Some(jobExecutionId), false)
            logUtil.printError(err)
        })
        // Checked after the loop, so this message appears only when the piezometer list was empty.
        if (piezos.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No station to export", "")
        }
      }
    )
  }

  @tailrec
  final private def getZenneraMeasuresBy5Years(start: DateTime, end: DateTime, piezoId: Int, despoliations: Seq[DespoliationMode],
                                built: Seq[PiezometerChronicRawMeasure], bruteMode: Boolean, automaticMode: Boolean):Seq[PiezometerChronicRawMeasure] = {
    if(start.getMillis > end.getMillis) {
      built.filter(_.date.withTimeAtStartOfDay().getMillis < end.getMillis).sortBy(_.date.getMillis)
    } else {
      val plus5 = start.plusYears(5)
      val nextStart = start.plusYears(5).plusDays(1)
      val measures = piezometerMeasureDao.getPiezometerBruteMeasures(piezoId, Some(start.withTimeAtStartOfDay()), Some(DateUtil.setMaxDay(plus5)))
          .sortBy(_.date.getMillis)

      val lastDay = measures.lastOption.map(_.date.withTimeAtStartOfDay().getMillis)
      val (before, after) = measures.partition(m => { m.date.getMillis < lastDay.get })
      val measuresToCalculate = before ++ (if(bruteMode) {
        if(automaticMode && !after.forall(PiezometryUtils.isValidZENNERA)) {
          Nil
        } else after
      } else after)
      val calculated = ZenneraMeasuresPiezoUtil.calculateDailyZenneraValues(measuresToCalculate, despoliations, bruteMode)
      val toAdd = if(bruteMode) calculated else calculated.filter(PiezometryUtils.isValidZENNERA)
      getZenneraMeasuresBy5Years(nextStart, end, piezoId, despoliations, built ++ toAdd, bruteMode, automaticMode)
    }
  }

  /**
   * Quality export job: the same steps as the piezometer job, with stations looked up by id,
   * analysis samples instead of measures, and the quality flag set to true on every journal call.
   */
  private def executeZENNERAQualite(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        // READ JOB PARAMETERS
        val jobExecutionId = jobParameters.jobExecutionId
        val user = jobParameters.user.getOrElse("unknown job")

        val directory = getExportDirectory(jobParameters)
        val filters = JobUtil.getFilters[ZenneraFilter](jobParameters, jobExecutionId, JobLogUtil, ZenneraFilter(""))

        val qualitos = getSelectedStations(filters, jobExecutionId, StationTypeUtil.QUALITY)
        val networks = AlgoUtil.makeMapId(NetworkDao.getAll, { n: Network => n.id })

        if(filters.mode.contains("UPDATE_DATE")) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Updating ades_journalisation with data whose update dates is after " +
            DateUtil.getDate(filters.updateDateModeDate.getOrElse(throw new Exception("Update date must be defined on job parameters"))) + "...", "")

          val updatedPoints = AdesExportDao.updateAdesJournalisationWithUpdateDate(qualitos, filters.updateDateModeDate.get, Some(jobExecutionId), user, true)

          JobLogUtil.log(jobExecutionId, JobState.INFO, s"$updatedPoints stations updated in ades_journalisation", "")
        }

        val journals = quesoutJournalDao.getAllUnsent(true)

        // Ids with no qualitometer row are skipped with no log entry and no journal update.
        qualitos.foreach(qualitoId => {
          val qualito = qualitometerDao.get(qualitoId)
          if(qualito.isDefined) {
            Try {
              // OBTENTION DES DATES D'EXPORT
              val exportDates: (Option[DateTime], Option[DateTime], Option[QuesoutJournal]) = getExportDates(jobExecutionId, filters, journals, qualito.get.code.toUpperCase)
              val start: Option[DateTime] = exportDates._1
              val end: Option[DateTime] = exportDates._2
              val journalOpt: Option[QuesoutJournal] = exportDates._3

              if (start.isEmpty && end.isEmpty) {
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data to export for " + qualito.get.code, qualito.get.code)
              } else {
                // Samples are limited to the window dates and the filter's producer, and to the
                // filter's campaign ids when set.
                val criterias = SearchAnalysisInput(startDate = start, endDate = end, producer = filters.producer)
                val samples: Seq[ExportZenneraSampleOutput] = analysisDao.export_zennera_prelevements(criterias, qualito.get.code, filters.campaignIds)
                if (samples.nonEmpty) {

                  // A sample without datedebut throws here, and the surrounding Try turns that
                  // into a failed export for the station.
                  val minDate = journalOpt.flatMap(_.oldestUpdateWithSent).getOrElse(samples.minBy(_.datedebut.get.getMillis).datedebut.get)
                  val maxDate = end.getOrElse(new DateTime())

                  // The quality rules run one analysis query per sample, so this cost grows with
                  // the number of samples.
                  val validityErrors = getStationValidityErrors(qualito.get.code, samples, filters)

                  if (validityErrors.nonEmpty) {
                    validityErrors.foreach { error =>
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, error, qualito.get.code)
                    }
                    if(journalOpt.isEmpty) {
                      quesoutJournalDao.updateJournal(minDate, qualito.get.code, user, "erreur RG lors de la génération du fichier", Some(jobExecutionId), true)
                    }
                    quesoutJournalDao.setExportFailed(qualito.get.code, minDate, maxDate, new DateTime(), user,
                      validityErrors.head, Some(jobExecutionId), true)
                  } else {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${qualito.get.code} is valid. Building file...", qualito.get.code)
                    // GÉNÉRATION DU FICHIER EN BDD
                    val zennera = ZenneraQuality.getNode_Quality(qualito.get, samples, filters.siret, filters.campaignIds)

                    // GÉNÉRATION DU NOM DU FICHIER
                    val sendDate = new DateTime().withMillisOfSecond(0)
                    val num = quesoutJournalDao.setSendDate(qualito.get.code.toUpperCase, journalOpt, minDate, maxDate, sendDate, user, "generating file / set send date", Some(jobExecutionId), true)
                    // Same name layout as the piezometer files, which the acknowledgment job
                    // splits on "_".
                    val fileName = "ZENNERA_" + num.toInt + "_" + qualito.get.code + "_" + sendDate.toString("ddMMYYYY-HHmmss") + "_.xml"

                    if (qualito.get.stateCode.isEmpty) {
                      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${qualito.get.code} has field 'codeetat' undefined. Exporting value 0: Inconnu", qualito.get.code, fileName)
                    }
                    if (qualito.get.waterSourceType.isEmpty || qualito.get.waterSourceType.contains("")) {
                      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station ${qualito.get.code} has field 'codepointeau' undefined. Exporting value 0: Inconnu", qualito.get.code, fileName)
                    }
                    // SAUVEGARDE DU FICHIER EN LOCAL
                    XML.save(s"$directory$fileName", zennera, "UTF-8")
                    val file = new File(s"$directory$fileName")
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File $fileName saved. (Data from ${DateUtil.getDate(start)} to ${DateUtil.getDate(end)}", qualito.get.code, fileName)
                    JobLogUtil.setFileProcessed(file, jobExecutionId)

                    jobFileDao.add(jobExecutionId, file, 1)
                  }
                } else {
                  JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data to export for " + qualito.get.code, qualito.get.code)
                }
              }
            } match {
              case Success(value) =>
              // qualito is known to be defined here because the Try only runs inside the isDefined
              // branch.
              case Failure(err) =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while building file : " + err.getMessage, qualito.get.code)
                quesoutJournalDao.setExportFailed(qualito.get.code, new DateTime(), new DateTime(), new DateTime(), user, "Error while building file : " + err.getMessage, Some(jobExecutionId), true)
                logUtil.printError(err)
            }
          }
        })
        if (qualitos.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No station to export", "")
        }
      }
    )
  }

  /**
   * STATIONS mode returns the explicit id list unchanged, and throws when it is absent. Otherwise
   * up to three sources are read: network membership, city code and a saved user filter (scope SIQ
   * for quality, SIES otherwise). Empty sources are ignored and the rest are intersected: network
   * {1,2,3}, no city, filter {2,3,4} gives {2,3}. A criterion that matches nothing therefore acts
   * as no criterion, and when all three are empty the result is empty.
   */
  def getSelectedStations(filters: ZenneraFilter, jobExecutionId: Long, typ: String): Seq[Int] = {
    // OBTENTION ET FILTRAGE DES STATIONS
    filters.selectStationsMode match {
      case Some("STATIONS") => {
        filters.stations.get
      }
      case _ =>
        val networkStations: Seq[Int] = filters.network.map(networkId => {
          StationNetworkDao.getStations(typ, networkId).map(s => s.idStation)
        }).getOrElse(Nil)

        val cityStations: Seq[Int] = if (typ.equalsIgnoreCase(StationTypeUtil.QUALITY)) {
          filters.city.map { townCode =>
            qualitometerDao.getCodesFromCity(townCode).map(_.id.toInt)
          }.getOrElse(Nil)
        } else {
          filters.city.map { townCode =>
            piezometerDaeau.getCodesFromCity(townCode).map(_.id.toInt)
          }.getOrElse(Nil)
        }

        val filtersStations = if (typ.equalsIgnoreCase(StationTypeUtil.QUALITY)) {
          filters.stationsFilter.map { filterCode =>
            val foundFilter = userFilterDao.get("SIQ", filterCode.toString)
            // filterSelection.get throws when the saved filter has no selection. The second
            // element of each result row is taken as the station id.
            userFilterDao.execute(foundFilter.filterSelection.get, foundFilter.link_parameters.getOrElse(Nil)).map(_._2.toInt)
          }.getOrElse(Nil)
        } else {
          filters.stationsFilter.map { filterCode =>
            val foundFilter = userFilterDao.get("SIES", filterCode.toString)
            userFilterDao.execute(foundFilter.filterSelection.get, foundFilter.link_parameters.getOrElse(Nil)).map(_._2.toInt)
          }.getOrElse(Nil)
        }

        val seqAllStations: Seq[Seq[Int]] = Seq(networkStations, cityStations, filtersStations)
        if (seqAllStations.forall(_.isEmpty))
          Nil
        else {
          // The fold starts from the first non-empty source, so its first step intersects that
          // list with itself and leaves it unchanged.
          val firstNonEmpty = seqAllStations.find(_.nonEmpty).getOrElse(Nil)
          val stations = seqAllStations.filter(_.nonEmpty).foldLeft(firstNonEmpty)((a, v) => a.intersect(v))
          if (typ.equalsIgnoreCase(StationTypeUtil.QUALITY))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Found ${stations.length} qualitos matching criterias.", "")
          else
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Found ${stations.length} piezometers matching criterias.", "")
          // Duplicates are removed after logging, so the logged count can be higher than the
          // number of ids returned.
          stations.distinct
        }
    }
  }

  /**
   * Evaluates seven rules, RG1 to RG7, each yielding at most one message for its first offending
   * item, and flatten keeps only the rules that fired. The result is empty when the station is
   * valid.
   */
  def getStationValidityErrors(piezo: Piezometer, measures: Seq[PiezometerChronicRawMeasure], landmarks: Seq[Landmark], altimetrySystems: Seq[AltimetrySystem]):Seq[String] = {
    Seq(
      // RG1 : LES REPÈRES DOIVENT AVOIR UN SYSTÈME ALTIMÉTRIQUE ET UNE DATE DE MESURE
      Try {
        landmarks.find(landmark => !altimetrySystems.exists(alt =>
          alt.natureCode.get == landmark.altimetrySystemNature.get && alt.startDate.get.getMillis == landmark.altimetrySystemDate.get.getMillis))
      } match {
        case Failure(error) => Some(s"RG1: Error while reading landmarks and altimetric systems: ${error.getMessage}")
        case Success(landmarkOpt) =>
          landmarkOpt.map(landmark => s"RG1: Landmark starting ${DateUtil.getDate(landmark.startDate)} doesn't have associated altimetric system")
      },
      // RG2: LES MESURES DOIVENT AVOIR UN SYSTÈME ALTIMÉTRIQUE ET UNE HAUTEUR DE MESURE
      measures.find(mesure => {
        val measureLandmarkAndRefAlti = PiezometryUtils.getMeasureLandmarkAndRefAlti(mesure, landmarks, altimetrySystems)
        measureLandmarkAndRefAlti match {
          case None => true
          case Some(couple) => !couple._1.height.isDefined || !couple._2.altitude.isDefined || !couple._2.altimetrySystem.isDefined
        }
      }) match {
        case Some(mesure) => {
          PiezometryUtils.getMeasureLandmarkAndRefAlti(mesure, landmarks, altimetrySystems) match {
            case None => Some(s"RG2: Can't find landmark or altimetric system on measure at date ${DateUtil.getDate(mesure.date)}")
            case Some(couple) =>
              if(couple._1.height.isEmpty) Some(s"RG2: landmark has undefined field 'hauteur' at date ${DateUtil.getDate(mesure.date)}")
              else if(couple._2.altitude.isEmpty) Some(s"RG2: altimetric system has undefined field 'altitude' at date ${DateUtil.getDate(mesure.date)}")
              else Some(s"RG2: altimetric system has undefined field 'systemealtimetrique' at date ${DateUtil.getDate(mesure.date)}")
          }
        }
        case None => None
      },
      // RG3: LES MESURES DOIVENT AVOIR UNE MÉTHODE DE MESURE
      {
        // Measure methods are queried here again rather than reusing the list loaded by the
        // caller.
        val measureMethods = measureMethodDao.getByStation(piezo.id)
        measures.find(mesure => PiezometryUtils.getMeasureMethod(mesure, measureMethods).isEmpty) match {
          case Some(mesure) => Some(s"RG3: Can't find measure method on measure at date ${DateUtil.getDate(mesure.date)}")
          case None => None
        }
      },
      // CAS RG4 : LES MESURES DOIVENT AVOIR UN STATUS ET UNE QUALIFICATION COHÉRENTS
      measures.flatMap(mesure => {
        (mesure.status, mesure.qualification) match {
          case (Some(1), Some(qualif: Int)) =>
            if(Seq(0,4).contains(qualif)) None
            else Some(s"RG4: measure status 1 must have qualification 0 or 4. Found on measure ${DateUtil.getDate(mesure.date)}")
          case (Some(status: Int), Some(qualif: Int)) =>
            if(Seq(2,3,4).contains(status)) {
              if(Seq(1,2,3).contains(qualif)) None
              else Some(s"RG4: status 2, 3, 4 must have qualification 1, 2 or 3. Found on measure ${DateUtil.getDate(mesure.date)}")
            } else {
              Some(s"RG4: invalid status or qualification. Found on measure ${DateUtil.getDate(mesure.date)}")
            }

          case (Some(1), None) | (None, Some(4)) | (None, None) => None
          case (_, _) => Some(s"RG4: measure status or qualification undefined. Found on measure ${DateUtil.getDate(mesure.date)}")
        }
      }).headOption,
      // CAS RG5: LES STATIONS DOIVENT ÊTRE NOMMÉES
      if(!piezo.code.toLowerCase.startsWith("bss") && !(piezo.designation.isDefined && piezo.designation.get.nonEmpty)) {
        Some(s"RG5: Station must have designation.")
      } else None,
      // CAS RG6: LES STATIONS DOIVENT AVOIR UN TYPE DE POINT D'EAU
      if(piezo.waterSourceType.isEmpty || piezo.waterSourceType.exists(_.isEmpty)) {
        Some(s"RG6: 'typepointeau' must be defined")
      } else None,
      // CAS RG7: LE SYSTÈME ALTIMÉTRIQUE D'UN REPÈRE NE DOIT PAS DÉBUTER APRÈS LE REPÈRE
      landmarks.flatMap(l => PiezometryUtils.getLandmarkSysAlti(l, altimetrySystems) match {
        case None => None
        case Some(alti) => {
          if(alti.startDate.get.getMillis > l.startDate.get.getMillis) {
            Some(s"RG7: Landmark on ${DateUtil.getDate(l.startDate.get)} must have altimetric system defined before ${DateUtil.getDate(l.startDate.get)}")
          } else None
        }
      }).headOption
    ).flatten
  }

  /**
   * Queries the analyses of each sample and checks required fields in a fixed order, reporting
   * only the first gap per analysis but every failing analysis. With no result, a remark other
   * than "10" or "0" requires a result, and remark "10" requires quantitationLimit. A missing
   * result and a missing remark skip both result checks and end on the unit or remark message.
   */
  def getStationValidityErrors(code: String, measures: Seq[ExportZenneraSampleOutput], filters: ZenneraFilter):Seq[String] = {
    Seq(
      // LES ANALYSES DOIVENT AVOIR LEURS CHAMPS OBLIGATOIRES RENSEIGNÉS
      measures.flatMap(sample => {
        val analyses = analysisDao.export_zennera_analyses(sample.numprelevement, code, filters.campaignIds)
        // The operation code is shown as an integer string in messages, or "unknown" when absent.
        val operation = sample.codeoperation.map(_.toInt.toString).getOrElse("unknown")

        analyses.flatMap(ana => {
          if(ana.labo.isEmpty) Some(" Labo must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.parameter.isEmpty) Some(" Parameter must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.fraction.isEmpty) Some(" Fraction must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.status.isEmpty) Some(" Status must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.result.isEmpty && ana.remark.isDefined && !ana.remark.get.equalsIgnoreCase("10") && !ana.remark.get.equalsIgnoreCase("0"))
            Some(" Result must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.result.isEmpty && ana.remark.isDefined && ana.remark.get.equalsIgnoreCase("10") && ana.quantitationLimit.isEmpty)
            Some(" Detection Limit must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.unit.isEmpty) Some(" Unit must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else if(ana.remark.isEmpty) Some(" Remark must be defined in analysis " + ana.id.toInt + " and operation " + operation)
          else None
        })
      })
    ).flatten
  }

  /**
   * Returns the start, end and matching journal for one station. ALL exports everything up to now;
   * CUSTOM uses the filter dates, with start moved to the beginning of its day, and no journal.
   * DIFF and UPDATE_DATE prefer this station's journals with no send date; among several, the one
   * with the oldest oldestUpdateWithSent wins, and a missing date counts as 0, so that row wins
   * and gives no start. With none unsent, the first journal for the code is used, and with no
   * journal at all every value is empty. The end stays empty, leaving the window open.
   */
  def getExportDates(jobExecutionId: Long, filters: ZenneraFilter, journals: Seq[QuesoutJournal], bssCode: String): (Option[DateTime],Option[DateTime], Option[QuesoutJournal]) = {
    filters.mode match {
      case Some("ALL") => (None, Some(new DateTime()), None)
      case Some("CUSTOM") => (filters.startDate.map(_.withTimeAtStartOfDay()), filters.endDate, None)
      case Some("DIFF" | "UPDATE_DATE") => {
        val journalNotSent = journals.filter(j => j.bssCode == bssCode && j.sendDate.isEmpty)
        if (journalNotSent.isEmpty) {
          // ENVOI DES MESURES QUI ONT ÉTÉ MODIFIÉES DEPUIS LE DERNIER ENVOI (POSITIF OU NON)
          val journalSentButNotAcked = journals.filter(j => j.bssCode == bssCode)
          if(journalSentButNotAcked.isEmpty) {
            (None, None, None)
          } else {
            (journalSentButNotAcked.head.oldestUpdateWithSent.map(_.withTimeAtStartOfDay()), None, journalSentButNotAcked.headOption)
          }
        } else if (journalNotSent.length > 1) {
          // CAS OÙ IL Y AURAIT EU PLUSIEURS EXPORTS ET QUE LES ACQUITTEMENTS NE SONT PAS REVENUS
          // ON ENVOIE DEPUIS LA PLUS PETITE DATE

          val journalChosen = journalNotSent.minBy(_.oldestUpdateWithSent.map(_.getMillis).getOrElse(0L))
          (journalChosen.oldestUpdateWithSent.map(_.withTimeAtStartOfDay()), None, Some(journalChosen))
        } else {
          // The single case only binds the value, so this always returns the sole unsent journal
          // with its start date.
          journalNotSent.head.oldestUpdateWithSent.map(_.withTimeAtStartOfDay()) match {
            case oldestProbleme => (oldestProbleme, None, Some(journalNotSent.head))
          }
        }
      }
      case _ => {
        // Called inside each station's Try, so an unknown mode logs this error and fails every
        // station in turn.
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unknown export mode.", "")
        throw new Exception("Unknown export mode.")
      }
    }
  }

  /*
   *
   *   ACKNOWLEDGMENT
   *
   */

  def executeAcknoledgment(message: JsValue): Unit = {
    // Acknowledgment job: lists acknowledgment files in the export directory, skips names already
    // processed, parses each name and records a positive or negative result in the journal or in
    // the history.
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        // READ JOB PARAMETERS
        val jobExecutionId = jobParameters.jobExecutionId
        val user = jobParameters.user.getOrElse("unknown ack job")

        // Failures in directory setup or listing end the pass here; errors in a single file are
        // caught by the inner Try so the remaining files still run.
        Try {
          // Must match the pattern used to build export file names, or send dates will not parse
          // back.
          val dtf = DateTimeFormat.forPattern("ddMMYYYY-HHmmss")
          val directory = getExportDirectory(jobParameters)

          // Reads the Acceptation text under AccuseReception: "1" is positive, "2" is negative,
          // anything else is only logged. withJournal chooses between the journal and history
          // methods, and quality chooses which export family is updated.
          def manageFile(withJournal: Boolean, quality: Boolean, f: File, code: String, num: String, sendDate: DateTime) {
            val xmlResult = XML.loadFile(f)
            val arNode = xmlResult \ "AccuseReception"

            val status = (arNode \ "Acceptation").text

            status match {
              case "1" => {
                if(withJournal) {
                  quesoutJournalDao.positiveAck(code, num.toDouble, sendDate, user, "positive ACK", Some(jobExecutionId), quality)
                } else {
                  quesoutJournalDao.positiveAckHistory(code, num.toDouble, sendDate, user, "positive ACK", Some(jobExecutionId), quality)
                }

                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Integration from " + DateUtil.getDate(sendDate) + " n°" + num.toInt + ", station " + code + " has been exported successfully.", code)

                // Files are deleted only when the job's propertiesFile flag is true; a deletion
                // that fails only skips its log line.
                val positiveAckFileDelete: Boolean = jobParameters.propertiesFile.contains(true)

                if (positiveAckFileDelete) {
                  // The export ends in "_.xml" where the acknowledgment ends in "_ACK.xml".
                  val exportName = f.getName.replace("_ACK.xml", "_.xml")
                  if (f.delete()) {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, s"File deleted : ${f.getName}", code)
                  }
                  // The export file is looked up under the export directory by name, e.g.
                  // ZENNERA_12_CODE_stamp_ACK.xml maps to ZENNERA_12_CODE_stamp_.xml.
                  if (Try(new File(s"$directory/$exportName").delete()).toOption.contains(true)) {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, s"File deleted : $exportName", code)
                  }
                }
              }
              case "2" => {
                if(withJournal) {
                  quesoutJournalDao.negativeAck(code, num.toDouble, sendDate, user, "negative ACK", Some(jobExecutionId), quality)
                } else {
                  quesoutJournalDao.negativeAckHistory(code, num.toDouble, sendDate, user, "negative ACK", Some(jobExecutionId), quality)
                }
                // Error descriptions are grouped by their first word, with one log line per group;
                // e.g. three descriptions starting "E12" log "E12 [3]" followed by the first full
                // text.
                val errors = arNode \\ "Erreur" \ "DescriptifErreur"
                errors.groupBy(_.text.split(" ").head)
                  .foreach(couple =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, couple._1 + " [" + couple._2.length + "] " + couple._2.head.text, code)
                  )
              }
              case _ => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unknown ack status  : " + status, code, f.getName)
            }
          }

          // BROWSE DIRECTORY
          val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
          // Journals sent and awaiting acknowledgment, read once for the whole pass and matched
          // below by send date.
          val waitingToAckPiezo = quesoutJournalDao.getAllSentWaitingAck(false)
          val waitingToAckQuality = quesoutJournalDao.getAllSentWaitingAck(true)

          // Only one "*" is honoured: the text before it must start the file name and the text
          // after it must end the name. The default gives an empty prefix and the suffix
          // "_ACK.xml"; a filter with no "*" is a prefix only.
          val filter = jobParameters.pathType.getOrElse("*_ACK.xml")

          val splitted = filter.split("\\*")
          val starts = if(splitted.nonEmpty) splitted.head else filter
          val ends = if(splitted.length > 1) splitted.apply(1) else ""

          // listFiles returns null when the path is not a readable directory, and that failure is
          // turned into the export-directory error.
          val files = Try(new java.io.File(directory).listFiles.toList).toOption
            .getOrElse(throw new Exception("Erreur lors de la localisation du répertoire d'export"))
            .filter(_.getName.startsWith(starts)).filter(_.getName.endsWith(ends))

          // Names already recorded as processed by JobLogUtil for this job id are skipped.
          val filesToProcess = files.filter(f => !processedFiles.contains(f.getName))
          if (filesToProcess.nonEmpty) {
            filesToProcess.foreach(f => {
              val fileName = f.getName
              Try {
                // READ AND PARSE FILE
                val (code, num, sendDate) = fileName.split("_").toList match {
                  case _ :: num :: stationId :: sDate :: _ =>
                    (stationId, num, dtf.parseDateTime(sDate).withMillisOfSecond(0))
                }

                val sendDateMillis = sendDate.getMillis

                // LOG PROCESSED FILE ON DATABASE
                val quality = AdesExportDao.isAdesQualite(code, num.toDouble)
                if (quality && waitingToAckQuality.exists(j => j.sendDate.get.getMillis.equals(sendDateMillis))) {
                  manageFile(true, quality, f, code, num, sendDate)
                } else if (!quality && waitingToAckPiezo.exists(j => j.sendDate.get.getMillis.equals(sendDateMillis))) {
                  manageFile(true, quality, f, code, num, sendDate)
                } else if(AdesExportDao.findHistory(num.toDouble, quality).isDefined) {
                  manageFile(false, quality, f, code, num, sendDate)
                } else {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't find exported file on ades_historique", code, fileName)
                }
                // Reached for matched and unmatched files alike, so neither is read again. A file
                // whose handling throws is not marked and will be read again on a later run.
                JobLogUtil.setFileProcessed(f, jobExecutionId)
              } match {
                case Success(value) =>
                case Failure(e) =>
                  logUtil.printError(e)
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + fileName + ", error : " + e.getMessage, fileName, fileName)
              }

              Thread.sleep(1)
            })
          } else {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No files to process.", "")
          }
        } match {
          case Success(value) =>
          case Failure(e) =>
            logUtil.printError(e)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error : " + e.getMessage, "")
        }
      }
    )
  }

  /**
   * Any exception the job framework passes here is logged as a job-level error with no station
   * code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

}
