package lorvonor.controller

import java.io.File

import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.utils.{DateUtil, JobLogUtil, JobUtil, StringUtil}
import javax.inject.Inject
import lorvonor.model.LorvonorFilter
import lorvonor.util.XmlBuilder
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}

import scala.util.{Failure, Success, Try}

/**
 * Export of the analyses of quality stations in the LORVONOR_PHY scenario: one file per station.
 */
class LorvonorController @Inject()(implicit JobLogUtil: JobLogUtil, qualityDao: QualityDao,
                                   contributorsDao: ContributorsDao, jobFileDao: JobFileDao) extends Model {

  override def getRoutingKey(): String = ExportRouting.LORVONOR_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case ExportRouting.EXPORT_LORVONOR => executeLorvonor(message)
      case key: String => logUtil.info(s"Bad routing key => $key")
    }
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def getExportDirectory(jobParameters: JobParameters): String = {
    val baseDir = StringUtil.getPath(sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in env !")))
    val directory = StringUtil.getPath(baseDir + jobParameters.path.getOrElse(""))
    if (!new File(directory).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath))
      throw new Exception("Export path is outside of EXPORT_DIRECTORY : " + jobParameters.path.getOrElse(""))
    if (new File(directory).mkdirs())
      logUtil.info("Create directory " + directory)
    directory
  }

  // SIRET of each contributor that has one.
  private def getSirets(ids: Seq[Int]): Map[Int, String] =
    contributorsDao.getCodesWithIds(ids.distinct).flatMap(c => c.siret.map(c.id -> _)).toMap

  private def executeLorvonor(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString()),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val directory = getExportDirectory(jobParameters)
        val filters = JobUtil.getFilters[LorvonorFilter](jobParameters, jobExecutionId, JobLogUtil, LorvonorFilter())
        val sirets = getSirets(Seq(filters.sender, filters.receiver) ++ filters.producer)
        val siretE = sirets.getOrElse(filters.sender, throw new Exception("Sender has no SIRET : " + filters.sender))
        val siretD = sirets.getOrElse(filters.receiver, throw new Exception("Receiver has no SIRET : " + filters.receiver))
        val siretP = filters.producer.flatMap(sirets.get)
        val stations = filters.stations.getOrElse(Nil)

        stations.foreach(station => Try {
          val analyses = qualityDao.getAnalysis(QualityFilter(stations = Some(Seq(station)),
            producers = filters.producer.map(Seq(_)), startDate = filters.startDate, endDate = filters.endDate))
          if (analyses.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No analysis to export for station " + station, station.toString)
          } else {
            val labos = getSirets(analyses.flatMap(_.labo.map(_.toInt)))
            val lorvonor = <LORVONOR_PHY>
              {XmlBuilder.scenarioNode(filters.startDate, filters.endDate, siretE, siretD)}
              {analyses.map(ana => XmlBuilder.getAnalyse(ana, siretP, ana.labo.flatMap(l => labos.get(l.toInt))))}
            </LORVONOR_PHY>
            val fileName = "LORVONOR_PHY_" + station + "_" + new DateTime().toString("yyyyMMddHHmmss") + ".xml"
            XmlBuilder.saveFile(directory + fileName, lorvonor)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File $fileName saved with ${analyses.length} analyses " +
              s"(from ${DateUtil.getDate(filters.startDate)} to ${DateUtil.getDate(filters.endDate)})", station.toString, fileName)
            jobFileDao.add(jobExecutionId, new File(directory + fileName), 1)
          }
        } match {
          case Success(_) =>
          case Failure(err) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while building file : " + err.getMessage, station.toString)
            logUtil.printError(err)
        })
        if (stations.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No station to export", "")
        }
      }
    )
  }
}
