/*
 * Takes export job messages, reads campaign, station, sample and analysis data through the
 * injected DAOs, and writes ALNEBEX XML files under the directory named by the
 * EXPORT_ALNEBEX_DIRECTORY environment variable. execute sends each message by routing key either
 * to executeALNEBEX, the campaign export, or to exportRAI, the sample and analysis export. Both
 * paths parse JobParameters and build a target directory from the base directory plus an optional
 * relative path. Both check that the final file path stays inside the base directory before
 * XML.save, report progress under the job execution id, and register the written file with
 * jobFileDao. The campaign export handles every parameter entry and returns nothing; the RAI
 * export reads only the first entry and returns a JSON status string.
 */
package alnebex.controller

import java.io.{File, FileNotFoundException}

import anorm._
import fr.aquasys.rabbitmq.api.Model
import dao.itf.{AnalysisDao, CityDao, QualitometerPointDao, SampleDao}
import alnebex.domain.{ALNEBEXData, ALNEBEXParam, ALNEBEXParamRAI}
import alnebex.util.XmlBuilder
import fr.aquasys.daeau.campaign.itf.{CampaignDao, CampaignPlanningDao}
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.quality.itf.{QualitometerDao, SelectionDao}
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.utils.{DateUtil, JobLogUtil, StringUtil}
import javax.inject.Inject
import model.SampleEdilabo
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}
import util.JobParametersUtil

import scala.xml.XML

/**
 * The constructor parameter named JobLogUtil holds an injected instance, so every JobLogUtil.log
 * call in this class goes to that instance and not to the imported type's companion. All
 * dependencies are implicit, which puts them in implicit scope for the calls made here.
 */
class ALNEBEXController @Inject() (implicit contributorDao: ContributorDao, qualitometerDao: QualitometerDao,
                                   parameterDao: ParameterDao, supportDao: SupportDao, selectionDao: SelectionDao,
                                   campaignDao: CampaignDao, qualitometerPointDao: QualitometerPointDao,
                                   JobLogUtil: JobLogUtil, campaignPlanningDao: CampaignPlanningDao,
                                   sampleDao: SampleDao, jobFileDao: JobFileDao, analysisDao: AnalysisDao,
                                   qualityDao: QualityDao, database: Database, cityDao: CityDao) extends Model {
  /**
   * Topic key under which this consumer receives both export routing keys handled in execute.
   */
  override def getRoutingKey(): String = ExportRouting.ALNEBEX_TOPIC

  /**
   * The String that exportRAI returns is dropped here. An unknown key is only logged and writes no
   * job log entry.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case ExportRouting.EXPORT_ALNEBEX => executeALNEBEX(message)
      case ExportRouting.EXPORT_ALNEBEX_RAI => exportRAI(message)
      case key: String => logUtil.error("Bad routing key: " + key)
    }
  }

  /**
   * If the message does not parse, only the application log records it, because no jobExecutionId
   * exists yet.
   */
  private def executeALNEBEX(message : JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => logUtil.error("Can't parse json on ALNEBEX export: " + error),
      jobParameters => {
        val jobExecId = jobParameters.jobExecutionId
        // Without the environment variable, no entry is handled and "End of job" is not logged.
        sys.env.get("EXPORT_ALNEBEX_DIRECTORY") match {
          case Some(directoryPath) =>
            val baseDir = StringUtil.getPath(directoryPath)
            val directory = StringUtil.getPath(baseDir + jobParameters.path.getOrElse(""))
            // mkdirs returns false when the directory already exists, so the message appears only
            // on creation. A path outside the base directory is never created, and the later check
            // on the file path throws instead.
            if (isInsideDirectory(baseDir, directory) && new File(directory).mkdirs())
              logUtil.info("Create directory " + directory)
            val parameters = jobParameters.parameters.getOrElse(List())

            // Each parameter string is a separate export. Its failures are logged and the loop
            // goes on, except that Json.parse throws on text that is not JSON, and that exception
            // leaves the loop.
            for (param <- parameters) {
              Json.parse(param).validate[ALNEBEXParam].fold(
                error => {
                  JobLogUtil.log(jobExecId, JobState.ERROR, "Can't read parameter: " + error, "")
                  logUtil.error("Can't read parameter: " + error)},
                alnebexParam => {
                  val campaignId : Int = alnebexParam.idC
                  campaignDao.getCampaignALNEBEX(campaignId) match {
                    case Some(campaign) =>
                      (contributorDao.getALNEBEX(alnebexParam.sender), contributorDao.getALNEBEX(alnebexParam.receiver)) match {
                        case (Some(sender), Some(receiver)) =>
                          try {
                            val stations = qualitometerPointDao.getAllALNEBEXByCampaign(campaignId)
                            // A station takes the first codification whose stationId matches its
                            // id. Stations with no match, or all stations when codifications is
                            // None, are kept unchanged.
                            val stationsWithCodification = alnebexParam.codifications match {
                              case Some(codifications) => stations.map(s => {
                                codifications.find(c => c.stationId == s.id) match {
                                  case Some(codi) => QualitometerALNEBEX.formatWithCodification(s, codi.codification)
                                  case None => s
                                }
                              })
                              case None => stations
                            }
                            val parameters = parameterDao.getAllParameterALNEBEX(campaignId)
                            val supports = supportDao.getAllSupportALNEBEX(campaignId)
                            // A campaign without parameterListCode gives no selection to
                            // ALNEBEXData.create.
                            val selection = campaign.parameterListCode match {
                              case Some(code) => selectionDao.get(code)
                              case None => None
                            }
                            val alnebexData = ALNEBEXData.create(alnebexParam, campaign, sender,
                              receiver, stationsWithCodification, parameters, supports, selection)
                            val alnebexXml = XmlBuilder.getXmlALNEBEX(alnebexData)
                            // The check runs on the full file path, so a file name that resolves
                            // outside the base directory is refused even when the directory itself
                            // is inside it.
                            if (!isInsideDirectory(baseDir, directory + alnebexData.fileName + ".xml"))
                              throw new FileNotFoundException(directory + alnebexData.fileName + ".xml")
                            XML.save(directory + alnebexData.fileName + ".xml", alnebexXml, "UTF-8", true, null)
                            // Blocks this consumer thread for three seconds after each file is
                            // saved.
                            Thread.sleep(3000)
                            JobLogUtil.log(jobExecId, JobState.SUCCESS, "File generated correctly at " + directory, campaignId.toString)
                            val file = new File(directory + alnebexData.fileName + ".xml")
                            jobFileDao.add(jobExecId, file, 1)
                          }
                          catch {
                            // Reached from the containment check above or from XML.save when the
                            // path cannot be opened. The job log gets only the directory, not the
                            // file name.
                            case err: FileNotFoundException =>
                              JobLogUtil.log(jobExecId, JobState.ERROR, "Error while building file : path unknown (" + directory + ")", campaignId.toString)
                              logUtil.error("Error while building file : path unknown (" + directory + ")\n" + err.getMessage)
                            // Catches every Throwable, so one failing campaign does not stop the
                            // next parameter entry.
                            case e: Throwable =>
                              JobLogUtil.log(jobExecId, JobState.ERROR, "An error as occur while building file", campaignId.toString)
                              logUtil.error("An error as occur while building file: " + e.getMessage)
                          }
                        case _ =>
                          JobLogUtil.log(jobExecId, JobState.ERROR, "Contributor undefined", campaignId.toString)
                          logUtil.error("Contributor undefined")
                      }
                    case None =>
                      JobLogUtil.log(jobExecId, JobState.ERROR, "Campaign undefined", campaignId.toString)
                      logUtil.error("Campaign " + campaignId + " undefined")
                  }
                }
              )
            }
            // Logged after the loop even when some or all entries failed.
            JobLogUtil.log(jobExecId, JobState.INFO, "End of job", "")
          case None =>
            JobLogUtil.log(jobExecId, JobState.ERROR, "Export directory for ALNEBEX undefined", "")
            logUtil.error("Export directory for ALNEBEX undefined")
        }
      }
    )
  }

  /**
   * Canonical forms resolve ".." and symbolic links before comparing, and Path.startsWith compares
   * whole name elements. For example, base /data/exp and path /data/exp/../etc/a.xml give
   * /data/etc/a.xml, which is false, while /data/exp2/a.xml is also false because exp2 is not the
   * element exp.
   */
  private def isInsideDirectory(baseDir: String, path: String): Boolean =
    new File(path).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath)

  /**
   * Copies every field of the station and puts the given value in the codification field; passing
   * None clears it.
   */
  def toQualitoALNEBEX(qualito: QualitometerALNEBEX, codification: Option[Int]) : QualitometerALNEBEX ={
    QualitometerALNEBEX(qualito.id, qualito.code, qualito.name, qualito.x, qualito.y,
      qualito.projection, qualito.cityName, qualito.designation, qualito.location, qualito.cityCode, codification)
  }

  /**
   * Returns {"success":200} when a file is written. It returns {"error":400,...} for unreadable or
   * missing input and build failures, and {"error":404,...} for a missing directory setting,
   * missing contributors or no analyses.
   */
  def exportRAI(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        logUtil.error("Can't parse json on ALNEBEX export: " + error)
        Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
      },
      jobParameters => {
        val jobExecId = jobParameters.jobExecutionId
        val user = jobParameters.user
        // True only when parameters is Some and non-empty, which keeps the .get.head below from
        // failing.
        if (jobParameters.parameters.exists(_.nonEmpty)) {
          // Only the first parameter entry is read.
          val param = jobParameters.parameters.get.head
          Json.parse(param).validate[ALNEBEXParamRAI].fold(
            error => {
              logUtil.error("Error validate Json to export RAI Alnebex: \n" + JsError.toJson(error).toString())
              Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
            },
            param => {
              val jobExecutionId = jobParameters.jobExecutionId
              // An empty station list is refused before any campaign lookup, even when a campaign
              // is given.
              if (param.listStation.size == 0) {
                val err = "Station is mandatory "
                logUtil.error(err)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, err, "", "")
                Json.obj("error" -> 400, "message" -> err).toString()
              } else {
                JobParametersUtil.jobLog(Some(jobExecId), JobState.INFO, "Lancement ", "", "")

                sys.env.get("EXPORT_ALNEBEX_DIRECTORY") match {
                  case Some(directoryPath) =>
                    val baseDir = StringUtil.getPath(directoryPath)
                    val directory = StringUtil.getPath(baseDir + param.exportPath.getOrElse(""))
                    if (isInsideDirectory(baseDir, directory) && new File(directory).mkdirs())
                      logUtil.info("Create directory " + directory)

                    (contributorDao.getALNEBEX(param.transmitter.toInt), contributorDao.getALNEBEX(param.receiver.toInt)) match {
                      case (Some(producer), Some(receiver)) =>
                        // The campaign lookup uses the job user, or an empty name when none is
                        // given.
                        val campaign = if (param.campaign.isDefined)
                          campaignDao.get(param.campaign.get, user.getOrElse("")) else None
                        // With a campaign, stations come from the campaign and are kept only when
                        // their id is in listStation, each given schemeAgencyID as its
                        // codification. Without a campaign, listStation is used as sent.
                        val listStations = if (param.campaign.isDefined) {
                          val qualitoCampaign =
                            qualitometerPointDao.getAllALNEBEXByCampaign(param.campaign.get)
                          if (param.listStation.nonEmpty) {
                            qualitoCampaign
                              .filter(sta => param.listStation.exists(s => s.id == sta.id))
                              .map(sta => toQualitoALNEBEX(sta, param.schemeAgencyID))
                          } else qualitoCampaign
                        } else param.listStation
                        // Campaign dates are stored as day/month/year text. parseDateTime throws
                        // on any other form, and that happens outside the try below.
                        val dtf: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
                        // Explicit start and end dates take precedence over the campaign's
                        // application dates. If neither is present, None goes to getByDate.
                        val startDate = param.startDate.orElse(campaign.flatMap(c => c.beginningApplication).map(date =>
                          dtf.parseDateTime(date)))
                        val endDate = param.endDate.orElse(campaign.flatMap(c => c.endingApplication).map(date =>
                          dtf.parseDateTime(date)))
                        // The result is always Some. With a campaign and a selection, it keeps the
                        // selected codes that the campaign also has, in selection order: selected
                        // [A, B] against campaign [B, C] gives [B]. With a campaign only, it takes
                        // all campaign codes. With a selection only, it takes the selected codes
                        // as given. With neither, it takes every parameter code.
                        val listParam: Option[Seq[String]] =
                          if (param.campaign.isDefined) {
                            if (param.selectedParameters.isDefined && param.selectedParameters.get.nonEmpty) {
                              val parameterALNEBEX = parameterDao.getAllParameterALNEBEX(param.campaign.get)
                              val list = param.selectedParameters.get.map(p =>
                                parameterALNEBEX.find(pe => pe.parameterCode == p.parameterCode)
                              ).filter(c => c.isDefined).map(s => s.get)
                              Some(list.map(x => x.parameterCode))
                            } else {
                              Some(parameterDao.getAllParameterALNEBEX(param.campaign.get).map(x => x.parameterCode))
                            }
                          } else {
                            if (param.selectedParameters.isDefined && param.selectedParameters.get.size > 0)
                              Some(param.selectedParameters.get.map(x => x.parameterCode))
                            else
                              Some(parameterDao.getAll.map(x => x.code))
                          }
                        // The selection id is passed on only when at least one parameter code
                        // remains; an empty intersection above drops it.
                        val listSelectionParam: Option[Int] =
                          if (listParam.isDefined && listParam.get.nonEmpty) param.select else None

                        // The lambda is passed as unzip's pairing function, giving one sequence of
                        // per-station sample lists and one of per-station measure lists. That
                        // means one getByDate call per station.
                        val res = listStations.unzip(station => {
                          logUtil.debug("Find sample for station : " + station.id + " and date " +
                            startDate.getOrElse("") + " " + endDate.getOrElse(""))
                          val samples = sampleDao.getByDate(station.id, startDate, endDate)
                          val operations = samples.map(_.operation.toInt).distinct
                          // The query is skipped when there are no operations, since an empty "in
                          // ()" list is not valid SQL.
                          val envMeasures = if (operations.isEmpty) Nil else {
                            // The station id is a bound parameter, while #$ puts the operation
                            // list into the SQL text as is; that list holds only the Ints from the
                            // distinct step above.
                            database.withConnection(implicit c =>
                              SQL"select * from qualitometres_points_operations_env where codequalitometre = ${station.id} and codeoperation in (#${StringUtil.inList(operations)})"
                                .as(EnvironnementalMeasure.parser.*))
                          }
                          (samples, envMeasures)
                        })

                        val listSample: Seq[SampleEdilabo] = res._1.flatten
                        val listEnvMeasures: Seq[EnvironnementalMeasure] = res._2.flatten

                        // These samples are warned about here and removed by the filter below.
                        listSample.foreach(s => if (s.codeProducteurPrincipal.isEmpty)
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Producer is not define for sample " +
                            DateUtil.getDate(s.startDate) + ", sample is not exported", s.qualitometer.toInt.toString, ""))

                        // A sample with no producer compares as 0: with producer Some(5), a sample
                        // whose producer is None is dropped. With or without that filter, samples
                        // lacking codeProducteurPrincipal are removed.
                        val sampleFiltered =
                          if (param.producer.isDefined)
                            listSample.filter(s => s.producer.getOrElse(0) == param.producer.get && s.codeProducteurPrincipal.isDefined)
                          else listSample.filter(s => s.codeProducteurPrincipal.isDefined)
                        // Samples are grouped by station so that each station gets one getAnalysis
                        // call with its distinct sample ids, the parameter codes, the group and
                        // the selection. Map grouping does not keep station order.
                        val listAnalysis = sampleFiltered.groupBy(x=>x.qualitometer.toInt).values.toSeq.flatMap(samples => {
                          qualityDao.getAnalysis(QualityFilter(Some(Seq(samples.head.qualitometer.toInt)),
                            None, Some(samples.map(_.id.toInt).distinct),
                            None, None, None, listParam, None, None, None, None, None, None, None,
                            None, None, None, None, None, None, None, None, None, param.group.map(x=>x.toInt), listSelectionParam))
                        })

                        JobLogUtil.log(jobExecutionId, JobState.INFO, "Found " + sampleFiltered.length + " samples " +
                          "and "+listAnalysis.length+" analysis", "", "")

                        // These checks only warn; the analyses are filtered further down.
                        listAnalysis.foreach(ana => {
                          if (ana.remark.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Rq is not define for sample " +
                              ana.sample.toInt, ana.qualitometer.toInt.toString, "")
                          if (ana.fraction.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Fraction is not define for sample " +
                              ana.sample.toInt, ana.qualitometer.toInt.toString, "")
                          if (ana.unit.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unit is not define for sample " +
                              ana.sample.toInt, ana.qualitometer.toInt.toString, "")
                          if (ana.parameter.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Parameter is not define for sample " +
                              ana.sample.toInt, ana.qualitometer.toInt.toString, "")
                          // && binds tighter than ||, so an empty result warns unless the remark
                          // is "10" or "7". With result None, remark "7" gives no warning and
                          // remark "1" does.
                          if (ana.result.isEmpty
                            && (ana.remark.isEmpty || !ana.remark.get.equalsIgnoreCase("10")
                            && !ana.remark.get.equalsIgnoreCase("7")))
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Measure is not define for sample " +
                              ana.sample.toInt, ana.qualitometer.toInt.toString, "")
                        })

                        // Each kept sample is copied with its lab and main producer resolved to
                        // contributors, one contributorDao call per defined code and sample.
                        val listSampleContri: Seq[SampleEdilabo] = sampleFiltered.map(sample => {
                          if (sample.codeProducteurPrincipal.isEmpty)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Producer is not define for sample " +
                              sample.id, "", "")
                          SampleEdilabo(sample.id, sample.qualitometer, sample.startDate, sample.startHour, sample.comment,
                            sample.producer, sample.producerRef, sample.support, sample.operation, sample.piezometerLevel,
                            sample.representativeness, sample.operator, sample.startDepth, sample.endDepth,
                            sample.codemethodefractionprincipal, sample.zoneverticale,
                            sample.accreditation, sample.codeLaboPrincipal, sample.codeProducteurPrincipal,
                            if (sample.codeLaboPrincipal.isDefined) contributorDao.getALNEBEX(sample.codeLaboPrincipal.get.toInt) else None,
                            if (sample.codeProducteurPrincipal.isDefined) contributorDao.getALNEBEX(sample.codeProducteurPrincipal.get.toInt) else None)
                        })

                        // Option equality means analyses with no labo never match a requested
                        // labo. In either branch, analyses missing remark, fraction, unit or
                        // parameter are dropped; an empty result does not drop them.
                        val analysisList = if (param.labo.isDefined) listAnalysis.filter(ana => ana.labo == param.labo)
                          .filter(ana => ana.remark.isDefined && ana.fraction.isDefined && ana.unit.isDefined && ana.parameter.isDefined)
                        else listAnalysis.filter(ana => ana.remark.isDefined && ana.fraction.isDefined &&
                          ana.unit.isDefined && ana.parameter.isDefined)

                        // With no analyses left, no file is written and 404 is returned.
                        if (analysisList.nonEmpty) {
                          // The file name is the request name plus a timestamp to the second.
                          val fileName = param.requestName + "_" + DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now)
                          try {
                            // The environmental measures passed here come from every sample found,
                            // including samples removed by the producer filter.
                            val alnebexXml = XmlBuilder.getXmlEDILABORAI(fileName, param.requestName, startDate,
                              endDate, listStations, producer, receiver, listSampleContri, analysisList, listEnvMeasures)
                            if (!isInsideDirectory(baseDir, directory + fileName + ".xml"))
                              throw new FileNotFoundException(directory + fileName + ".xml")
                            XML.save(directory + fileName + ".xml", alnebexXml, "UTF-8", true, null)
                            val file = new File(directory + fileName + ".xml")
                            // Marks the file as processed and registers it with the job execution
                            // after the success log.
                            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File " + fileName + ".xml saved. ", "", fileName+".xml")
                            JobLogUtil.setFileProcessed(file, jobExecutionId)
                            jobFileDao.add(jobExecutionId, file, 1)
                            Json.obj("success" -> 200).toString()
                          }
                          catch {
                            // Logs to the application log, to the job log twice (name, then
                            // message) and to the stack trace printer before returning 400.
                            case err: FileNotFoundException =>
                              logUtil.error("Error while building file : path unknown (" + directory + ")\n" + err.getMessage)
                              JobLogUtil.log(jobExecutionId, JobState.ERROR, "File " + fileName + ".xml was not saved. ", "", fileName+".xml")
                              JobLogUtil.log(jobExecutionId, JobState.ERROR, err.getMessage, "", fileName+".xml")
                              logUtil.printError(err)
                              err.printStackTrace()
                              Json.obj("error" -> 400, "message" -> ("Error while building file : path unknown (" + directory + ")")).toString()
                            // Catches any Throwable from building or saving and reports it as 400.
                            case e: Throwable =>
                              logUtil.error("An error as occur while building file: " + e.getMessage)
                              logUtil.printError(e)
                              JobLogUtil.log(jobExecutionId, JobState.ERROR, "An error as occur while building file: " + e.getMessage, "", fileName+".xml")
                              e.printStackTrace()
                              Json.obj("error" -> 400, "message" -> "An error as occur while building file").toString()
                          }
                        } else {
                          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Cant found any analysis", "")
                          logUtil.error("Cant found any analysis")
                          Json.obj("error" -> 404, "message" -> "Cant found any analysis").toString()
                        }
                      // Either contributor id that fails to resolve stops the export with 404.
                      case _ =>
                        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Contributors for ALNEBEX (sender: " +
                          param.transmitter + ", receiver: "+param.receiver+") undefined", "")
                        logUtil.error("Contributors for ALNEBEX (sender: " +
                          param.transmitter + ", receiver: "+param.receiver+") undefined")
                        Json.obj("error" -> 404, "message" -> "Cant found contributors").toString()
                    }
                  // This check runs after the station check, so a missing setting is reported only
                  // for otherwise valid input.
                  case None =>
                    val err = "Export directory for ALNEBEX undefined"
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, err, "")
                    logUtil.error(err)
                    Json.obj("error" -> 404, "message" -> err).toString()
                }
              }
            })
        } else {
          // Parameters that are absent or empty are refused with no job log entry.
          logUtil.error("Error validate Json to export RAI Alnebex")
          Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
        }
      }
    )
  }

  /**
   * Records the exception message as an ERROR entry for the given job execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

}
