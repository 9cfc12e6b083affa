/*
 * Validates a JSON export request and writes a campaign planning as an ALNEBEX XML file under the
 * directory named by the EXPORT_ALNEBEX_DIRECTORY environment variable. It loads the campaign, the
 * sender and receiver contributors and the stored plans, then hands them to XmlBuilder and saves
 * the result. Every outcome, including each failure, is returned as a JSON string with a status
 * code. isInside checks paths twice: once for the requested subdirectory and once for the final
 * file.
 */
package alnebex.controller

import java.io.{File, FileNotFoundException}

import com.google.inject.Inject
import dao.itf.QualitometerPointDao
import alnebex.domain.ALNEBEXParamPlanning
import alnebex.util.XmlBuilder
import fr.aquasys.daeau.campaign.domain.CampaignPlanALNEBEX
import fr.aquasys.daeau.campaign.itf.{CampaignDao, CampaignPlanningDao}
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}

import scala.xml.XML

class ExportALNEBEXController @Inject()(implicit logUtil: LogUtil, contributorDao: ContributorDao,
                                        campaignDao: CampaignDao, campaignPlanningDao: CampaignPlanningDao,
                                        qualitometerPointDao: QualitometerPointDao, parameterDao: ParameterDao,
                                        supportDao: SupportDao) {
  /**
    * Export the planning in ALNEBEX format
    * @param message rabbitMQ message body
    * @param headers rabbitMQ headers
    * @return the success or failure of the export
    */
  def exportPlanning(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A JSON that does not match ALNEBEXParamPlanning is logged with its validation errors and
    // answered with a 400.
    message.validate[ALNEBEXParamPlanning].fold(
      error => {
        logUtil.error(s"Error validate Json to get campaign plannings: \n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
      },
      param => {
        val directoryPath = sys.env.get("EXPORT_ALNEBEX_DIRECTORY") match {
          case Some(path) => path
          case _ =>
            logUtil.error(s"Export directory for ALNEBEX undefined")
            // This return inside the lambda exits exportPlanning itself, so the error string
            // becomes the method's result.
            return Json.obj("error" -> 404, "message" -> "Export directory for ALNEBEX undefined").toString()
        }

        val baseDirectory = new File(StringUtil.getPath(directoryPath))
        // The optional exportPath is appended to the base path; without it, the target directory
        // is the base directory itself.
        val directory = StringUtil.getPath(
          StringUtil.getPath(directoryPath) + param.exportPath.getOrElse(""))

        // This rejects an exportPath whose normalized form leaves the base, such as one climbing
        // out with "..".
        if(!isInside(baseDirectory, new File(directory))) {
          logUtil.error(s"Export path ${param.exportPath.getOrElse("")} is outside the ALNEBEX export directory")
          return Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
        }

        // mkdirs returns false when the directory already exists or cannot be created, and neither
        // case stops the export. A failed creation shows up later as the FileNotFoundException
        // case.
        if(new File(directory).mkdirs()) {
          logUtil.info(s"Create directory $directory")
        }

        val campaign = campaignDao.getCampaignALNEBEX(param.campaignId) match {
          case Some(c) => c
          case _ =>
            logUtil.error(s"Campaign ${param.campaignId} undefined")
            return Json.obj("error" -> 404, "message" -> "Campaign undefined").toString()
        }

        val (sender, receiver) = (contributorDao.getALNEBEX(param.sender), contributorDao.getALNEBEX(param.receiver)) match {
            case (Some(s), Some(r)) => (s, r)
            case _ =>
              logUtil.error(s"Contributors for ALNEBEX (sender: ${param.sender}, receiver: ${param.receiver}) undefined")
              return Json.obj("error" -> 404, "message" -> "Cant found contributors").toString()
          }

        var plannings = campaignPlanningDao.getPlanALNEBEX(param.campaignId)
        // With no stored plan, one plan with id -1 is built from the campaign's stations,
        // parameters and supports, using the requested start and end dates.
        if(plannings.isEmpty) {
          val stationsPlan = qualitometerPointDao.getAllALNEBEXByCampaign(campaign.id)
          val parametersPlan = parameterDao.getAllParameterALNEBEX(campaign.id)
          val supports = supportDao.getAllSupportALNEBEX(campaign.id)
          plannings = plannings.appended(
            CampaignPlanALNEBEX(-1L, campaign.id.toLong, param.startDate, param.endDate, None, stationsPlan, parametersPlan, supports)
          )
        }

        val requestType = campaign.requestType.getOrElse("0")
        // The timestamp has minute resolution, so two identical requests in the same minute
        // produce the same file name.
        val timestamp = DateTimeFormat.forPattern("YYMMddHHmm").print(DateTime.now())
        val fileName = param.requestName + "_" + param.campaignId + "_" + timestamp

        // requestName comes from the request, so the file name is checked again to keep it inside
        // the target directory.
        if(!isInside(new File(directory), new File(directory + fileName + ".xml"))) {
          logUtil.error(s"File name $fileName is outside the ALNEBEX export directory")
          return Json.obj("error" -> 400, "message" -> "Wrong parameters").toString()
        }

        try {
          val alnebexXml = XmlBuilder.getXmlALNEBEXPlannification(fileName, param, requestType, sender, receiver, plannings)
          XML.save(directory + fileName + ".xml", alnebexXml, "UTF-8", xmlDecl = true, null)
          Json.obj("success" -> 200).toString()
        } catch {
          case err: FileNotFoundException =>
            logUtil.error("Error while building file : path unknown (" + directory + ")\n" + err.getMessage)
            logUtil.printError(err)
            Json.obj("error" -> 400, "message" -> ("Error while building file : path unknown (" + directory+ ")")).toString()
          // Any other failure while building or saving is logged and answered with a 400.
          case e: Throwable =>
            logUtil.error("An error as occur while building file: " + e.getMessage)
            logUtil.printError(e)
            Json.obj("error" -> 400, "message" -> "An error as occur while building file").toString()
        }
      }
    )
  }

  /**
   * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
   * name elements, so /exports2 is not inside /exports.
   */
  private def isInside(base: File, target: File): Boolean = {
    val basePath = base.getAbsoluteFile.toPath.normalize()
    val targetPath = target.getAbsoluteFile.toPath.normalize()
    targetPath.startsWith(basePath)
  }
}
