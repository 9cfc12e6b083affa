/*
 * Turns a station export request into a filled Word or Excel model file. The export and
 * prepareExportFile methods walk the same path: getStationModelExport looks the station up by
 * type, getExtension checks the model file name, a fresh MapOfBookmarks is initialised and filled
 * by the builder for that station type, and getContentByExtension renders the bytes. A piezometer
 * or qualitometer also borrows values from the station of the other kind that has the same code.
 * export answers a message with JSON holding the file as Base64, while prepareExportFile returns
 * the raw bytes and also passes an optional date range on to the Excel builder.
 */
package controllers.fileExport

import java.util.Base64

import constants.{ExtensionTypeConstants, StationTypeConstants}
import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import domain.modelExport.{ModelExportInput, StationModelExport}
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import model.bookmark._
import org.joda.time.DateTime
import play.api.Environment
import play.api.libs.json.{JsValue, Json}

import scala.util.{Failure, Success, Try}

class ModelFileExportController @Inject()()(
                                              implicit logUtil: LogUtil,
                                              piezometerDao: PiezometerDaeau,
                                              qualitometerDao: QualitometerDao,
                                              pluviometerDao: PluviometerDao,
                                              hydrologicalStationDao: HydrologicalStationDao,
                                              piezoBookmarkBuilder : PiezoBookmarkBuilder,
                                              qualitoBookmarkBuilder : QualitoBookmarkBuilder,
                                              pluvioBookmarkBuilder: PluvioBookmarkBuilder,
                                              hydroBookmarkBuilder : HydroBookmarkBuilder,
                                              ExcelBuilder: ExcelBuilder,
                                              Environment: Environment
                                          ) extends Producer {

  /**
   * Returns a JSON string: an error object with 400 for an invalid message, 404 for an unknown
   * station or an unsupported extension, otherwise the file name and its Base64 content. A failure
   * while building the file is thrown.
   */
  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A payload that does not read as ModelExportInput takes the left branch, so no DAO or builder
    // is touched for it.
    message.validate[ModelExportInput].fold(
      error => {
        logUtil.error(s"Error validate message for export with file model : °$error")
        Json.obj(
          "error" -> 400
        ).toString()
      },
      modelExportInput => {

        // The map is only created here; init is deferred until both the station and the extension
        // are known, so rejected requests never initialise it.
        val mapOfBookmarks = new MapOfBookmarks()

        // The station is looked up before the extension is checked, so a request with both an
        // unknown station and a bad extension is reported as a missing station.
        getStationModelExport(modelExportInput) match {
          case Some(stationModelExport) =>
            getExtension(modelExportInput) match {
              case Some(extension) =>
                // mapOfBookmarks is initialised before any builder writes to it, and before the
                // merges read mapOfBookmarks.get on it.
                mapOfBookmarks.init()
                // stationType is read from the loaded StationModelExport rather than from the
                // request, and it picks which builder fills the shared map.
                stationModelExport.stationType match{
                  case StationTypeConstants.STATION_TYPE_PIEZOMETER =>
                    piezoBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
                    // The station's code, not the request id, is used to find a qualitometer of
                    // the same code; when none exists the foreach does nothing and only piezometer
                    // bookmarks remain.
                    qualitometerDao.get(stationModelExport.code).map(StationModelExport.toStationModelExport).foreach(qualitoFound => {
                      val qualitoBookmarks: MapOfBookmarks = new MapOfBookmarks()
                      qualitoBookmarks.init()
                      qualitoBookmarkBuilder.getMarkers(qualitoBookmarks, qualitoFound)
                      // Only keys still blank in mapOfBookmarks are copied, so the main station's own
                      // bookmarks always win and the qualitometer sharing its code only fills the gaps.
                      qualitoBookmarks.bookmarks.keys.foreach(k => {
                        if(qualitoBookmarks.get(k).trim != "" && mapOfBookmarks.get(k).trim == "") {
                          mapOfBookmarks.add(k, qualitoBookmarks.get(k))
                        }
                      })
                    }
                    )
                  case StationTypeConstants.STATION_TYPE_QUALITOMETER =>
                    qualitoBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
                    // Mirror of the piezometer branch: the qualitometer's code is looked up with
                    // piezometerDao.find, and its bookmarks are built into a separate map so they
                    // cannot overwrite the main one directly.
                    piezometerDao.find(stationModelExport.code).map(StationModelExport.toStationModelExport).foreach(piezoFound => {
                      val piezoBookmarks: MapOfBookmarks = new MapOfBookmarks()
                      piezoBookmarks.init()
                      piezoBookmarkBuilder.getMarkers(piezoBookmarks, piezoFound)
                      // Same gap-filling merge, from the piezometer sharing the qualitometer's code,
                      // so values already set by the qualitometer are kept.
                      piezoBookmarks.bookmarks.keys.foreach(k => {
                        if(piezoBookmarks.get(k).trim != "" && mapOfBookmarks.get(k).trim == "") {
                          mapOfBookmarks.add(k, piezoBookmarks.get(k))
                        }
                      })
                    }
                    )
                  // Hydrometers and pluviometers get no cross-station merge; only their own
                  // builder writes to the map.
                  case StationTypeConstants.STATION_TYPE_HYDROMETER =>
                    hydroBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
                  case StationTypeConstants.STATION_TYPE_PLUVIOMETER =>
                    pluvioBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
                  // Any other type leaves the map as init left it, and the document is still built
                  // from it.
                  case _ =>
                }

                // The Try wraps both the build and the None case, so a missing content and an
                // exception from a builder both end in the same logging path below.
                val encodedContent: String = Try{
                  getContentByExtension(modelExportInput, stationModelExport, extension, mapOfBookmarks, None, None) match {
                    case Some(content) => {
                      // Base64 output is ASCII only, so turning it into a String gives the same
                      // text whatever the default charset.
                      new String(Base64.getEncoder.encode(content))
                    }
                    case None => throw new Exception(s"Can't build content by extension for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
                  }} match{
                  case Success(res) =>
                    res
                  // A build failure is logged and rethrown, so the caller gets the error instead of
                  // an empty file.
                  case Failure(err) => {
                    err.printStackTrace()
                    logUtil.error(s"Error during model file generation : , error : ${err.getMessage}")
                    logUtil.printError(err)
                    throw err
                  }
                }

                // The file name in the reply is the model file name from the request, not the
                // resultFileName given to the builders.
                val response : JsValue = Json.obj(
                  "file" -> Json.obj(
                    "filename" -> modelExportInput.filenameModelExport,
                    "content" -> encodedContent
                  )
                )
                response.toString()
              // Reached when getExtension finds a suffix outside the five accepted ones; the reply
              // uses the same 404 code as a missing station, so the log line is what tells them
              // apart.
              case None => {
                logUtil.error(s"Extension not matching : ${modelExportInput.filenameModelExport} unable to export without .xlsm or .docx extensions")
                Json.obj(
                  "error" -> 404
                ).toString()
              }
            }
          case None => {
            logUtil.error(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
            Json.obj(
              "error" -> 404
            ).toString()
          }
        }
      }
    )
  }

  /**
   * Unlike export, every problem here, including a missing station or extension, is raised as an
   * exception from inside the Try, and the caller gets bytes or an exception, never an error
   * object.
   */
  def prepareExportFile(params: ExportStationModelFileParams, model:String, startDate: Option[DateTime], endDate: Option[DateTime]): Array[Byte] = {
    Try{
      // model is combined with params to build the same ModelExportInput that export reads from
      // JSON, so the lookups below behave identically.
      val modelExportInput: ModelExportInput = ModelExportInput.toModelExportInput(params, model)

      val mapOfBookmarks = new MapOfBookmarks()

      val stationModelExport = getStationModelExport(modelExportInput) match {
        case Some(result) => result
        case None => {
          throw new Exception(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
        }
      }
      val extension = getExtension(modelExportInput) match {
        case Some(result) => result
        case None => {
          throw new Exception(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
        }
      }

      // Same ordering rule as in export: init runs before any builder or merge touches the map.
      mapOfBookmarks.init()
      stationModelExport.stationType match {
        case StationTypeConstants.STATION_TYPE_PIEZOMETER =>
          piezoBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)

          qualitometerDao.get(stationModelExport.code).map(StationModelExport.toStationModelExport).foreach(qualitoFound => {
            val qualitoBookmarks: MapOfBookmarks = new MapOfBookmarks()
            qualitoBookmarks.init()
            qualitoBookmarkBuilder.getMarkers(qualitoBookmarks, qualitoFound)
            // Gap-filling merge as in export: a key is copied only when the qualitometer value is
            // non-blank after trim and the main value is blank after trim.
            qualitoBookmarks.bookmarks.keys.foreach(k => {
              if(qualitoBookmarks.get(k).trim != "" && mapOfBookmarks.get(k).trim == "") {
                mapOfBookmarks.add(k, qualitoBookmarks.get(k))
              }
            })
          }
          )
        case StationTypeConstants.STATION_TYPE_QUALITOMETER =>
          qualitoBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)

          piezometerDao.find(stationModelExport.code).map(StationModelExport.toStationModelExport).foreach(piezoFound => {
            val piezoBookmarks: MapOfBookmarks = new MapOfBookmarks()
            piezoBookmarks.init()
            piezoBookmarkBuilder.getMarkers(piezoBookmarks, piezoFound)
            // Same rule in the other direction: the qualitometer's own non-blank bookmarks are
            // never replaced by the piezometer's.
            piezoBookmarks.bookmarks.keys.foreach(k => {
              if(piezoBookmarks.get(k).trim != "" && mapOfBookmarks.get(k).trim == "") {
                mapOfBookmarks.add(k, piezoBookmarks.get(k))
              }
            })
          }
          )
        case StationTypeConstants.STATION_TYPE_HYDROMETER =>
          hydroBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
        case StationTypeConstants.STATION_TYPE_PLUVIOMETER =>
          pluvioBookmarkBuilder.getMarkers(mapOfBookmarks, stationModelExport)
        case _ =>
      }

      // startDate and endDate reach only the Excel builder; the Word builder takes no dates.
      getContentByExtension(modelExportInput, stationModelExport, extension, mapOfBookmarks, startDate, endDate) match {
        case Some(content) => content
        case None => throw new Exception(s"Can't build content by extension for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
      }
    } match {
      case Success(r) => r
      // The error is logged once and rethrown unchanged, so callers see the original exception
      // type.
      case Failure(e) => logUtil.printError(e); throw e
    }
  }

  /**
   * extension is expected to be one of the values getExtension accepts; the two Word suffixes and
   * the three Excel suffixes each go to their own builder.
   */
  def getContentByExtension(modelExportInput: ModelExportInput, stationModelExport : StationModelExport, extension: String, mapOfBookmarks : MapOfBookmarks, startDate: Option[DateTime], endDate: Option[DateTime]): Option[Array[Byte]] = {
    extension match {
      case ExtensionTypeConstants.EXTENSION_TYPE_WORD | ExtensionTypeConstants.EXTENSION_TYPE_WORD_MODEL => {
        logUtil.debug("Start of Word Builder...")
        // A new WordBuilder is made per call, whereas the Excel builder is the single injected
        // instance.
        val wordBuilder: WordBuilder = new WordBuilder()
        logUtil.debug("End of Word Builder...")
        // With no resultFileName, the default name drops only the last suffix: the regex splits at
        // the final dot, so "site.tpl.docx" gives "site.tpl" plus EXPORTED_POSTFIX, and a name
        // without a dot is used whole.
        val result = wordBuilder.buildDocument(mapOfBookmarks, modelExportInput.filenameModelExport, modelExportInput.resultFileName
          .getOrElse(modelExportInput.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX), stationModelExport.stationType)
        Some(result)
      }
      case ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS | ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX | ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM => {
        logUtil.debug("Start of Excel Builder...")
        logUtil.debug("End of Excel Builder...")
        // The Excel builder also gets the station, the extension and the dates, so it can take
        // them into account when it produces the workbook.
        val result = ExcelBuilder.buildDocument(stationModelExport, mapOfBookmarks, modelExportInput.filenameModelExport, modelExportInput.resultFileName
          .getOrElse(modelExportInput.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX), extension, startDate, endDate)
        Some(result)
      }
      // Throws rather than returning None; export and prepareExportFile log it and rethrow.
      case _ => throw new Exception(s"Extension not matching : ${modelExportInput.filenameModelExport} unable to export without .xlsm or .docx extensions")
    }
  }

  def getExtension(input : ModelExportInput) : Option[String] = {
    // Only the text after the last dot counts, so "a.b.xlsx" yields "xlsx"; a name with no dot
    // yields the whole name, which then has to match a constant exactly.
    val extension : String = input.filenameModelExport.split("\\.").last
    // The match is exact and case-sensitive, so an upper-case suffix differs from its lower-case
    // constant and falls through to None.
    extension match {
      case ExtensionTypeConstants.EXTENSION_TYPE_WORD
           | ExtensionTypeConstants.EXTENSION_TYPE_WORD_MODEL
           | ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS
           | ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX
           | ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM => Some(extension)
      case _ => None
    }
  }

  /**
   * Each station type has its own DAO; the id is converted to Int for three of them and to Double
   * for hydrometric stations, and an unknown type gives None without any query.
   */
  def getStationModelExport(input : ModelExportInput): Option[StationModelExport] ={
    input.stationType match {
      case StationTypeConstants.STATION_TYPE_PIEZOMETER => piezometerDao.find(input.stationId.toInt).map(StationModelExport.toStationModelExport)
      case StationTypeConstants.STATION_TYPE_QUALITOMETER => qualitometerDao.get(input.stationId.toInt).map(StationModelExport.toStationModelExport)
      case StationTypeConstants.STATION_TYPE_PLUVIOMETER => pluviometerDao.get(input.stationId.toInt).map(StationModelExport.toStationModelExport)
      case StationTypeConstants.STATION_TYPE_HYDROMETER => hydrologicalStationDao.get(input.stationId.toDouble).map(StationModelExport.toStationModelExport)
      case _ => None
    }
  }

}
