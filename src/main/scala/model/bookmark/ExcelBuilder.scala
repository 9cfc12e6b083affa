/*
 * Fills an Excel template with station data by replacing cells whose text starts with "#"
 * (bookmarks). buildDocument loads the model workbook, copies it to a temporary file and reopens
 * that copy. It then scans every sheet column by column, top to bottom. Each bookmark goes first
 * to manageTabBookmark, which may write a whole table (measures, quality analyses, indices or
 * states) and returns its width. If no table is written, the plain value from mapOfBookmarks is
 * put in the cell. setMeasures and getMeasures fetch chronic measures by station type, and the
 * finished workbook is returned as bytes.
 */
package model.bookmark

import java.io.{ByteArrayOutputStream, FileInputStream, FileOutputStream}

import util.AquasysCellStyle
import constants.StationTypeConstants.STATION_TYPE_PIEZOMETER
import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import dao.itf.AnalysisExcelDao
import domain.modelExport.StationModelExport
import javax.inject.Inject
import org.apache.poi.ss.usermodel._
import org.joda.time.DateTime
import fr.aquasys.utils.StationTypeUtil._
import fr.aquasys.utils.{PluviometryUtils, ReferentialUtil}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.piezometry.chartOptions.{PiezometerChartOptions, PiezometerChartOptionsDao}
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.quality.domain.input.SearchIndicesInput
import fr.aquasys.daeau.quality.itf.{IndicesDao, QualityStateDao}
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{HydrometryUtils, PiezometryUtils, StringUtil}
import play.api.Environment
import util.{ExcelBuilderUtil, ExportFileUtils, ExportUtil}

import scala.util.Try

/**
 * The DAOs and the export controller are used only by the table bookmarks: manageTabBookmark
 * directly, and getMeasures through the measure utilities.
 */
class ExcelBuilder @Inject() (
  implicit logUtil: LogUtil,
  environment: Environment,
  analysisExcelDao: AnalysisExcelDao,
  pluvioChronicDao: PluvioChronicDao,
  HydroChronicDao: HydroChronicDao,
  piezometerMeasureDao: PiezometerMeasureDao,
  QualityStateDao: QualityStateDao,
  SandreCodeDao: SandreCodeDao,
  IndicesDao: IndicesDao,
  DataTypeDao: DataTypeDao,
  ParameterDao: ParameterDao,
  ExportStationMeasuresController: ExportStationMeasuresController,
  PiezometerChartOptionsDao: PiezometerChartOptionsDao,
  SieauParametersDao: SieauParametersDao,
  stationLandmarkDao: StationLandmarkDao
) {
  private val formatter = org.joda.time.format.DateTimeFormat.forPattern("dd/MM/YYYY")
  private val formatterWithHour = org.joda.time.format.DateTimeFormat.forPattern("dd/MM/YYYY hh:mm:ss")

  /**
   * Bookmark prefixes, without the "#", checked with startsWith before any table handling. A
   * matching cell keeps its text with only the leading "#" removed. Because this check runs first,
   * "#DATA_ANNEE..." is left as text and never reaches the "#DATA_" table branch, while "#DATA_5"
   * does reach it.
   */
  private val notImplementedKeys = Seq(
    "PLUVIO_", "CHRONIQUE_ANNEE", "CHRONIQUE_ANNEE_NGF", "BATTEMENT_NGF", "CHRONIQUE_ANNEE_DATE_TEXTE",
    // Chronique
    "HISTORIQUE_ANNEE_NGF", "HISTORIQUE_ANNEE_MAX_NGF",
    // Chronique Interannuel
    "ANNEE", "MAX_CHRONIQUES", "MIN_CHRONIQUES", "DELTA_CHRONIQUES", // Interannuel
    "DATA_ANNEE", "MAX_DATA_", "MIN_DATA_", "DELTA_DATA_", // Dataview
    "LISTE_OP", "RESULTAT", "MAX_ANALYSES", "MIN_ANALYSES", "DELTA_ANALYSES", "NB_ANALYSES", // Caracterisation matrice eau (Excel)
    "ANNEE_DEBUT_ANALYSES", "ANNEE_FIN_ANALYSES"
  )

  /**
   * Bookmark names, without the "#", whose value is written with the "string" format even when it
   * matches the numeric pattern in buildDocument, so such codes are not typed as numbers.
   */
  val forceStringKeys = Seq("C_COMMUNE", "DEPARTEMENT", "NB_ANALYSES", "CODE_BSS", "C_HER_NIVEAU1", "C_HER_NIVEAU2", "C_BASSIN_VERSANT", "C_BASSIN_VERSANT2", "C_BASSIN_VERSANT3", "C_BASSIN_VERSANT4")

  /**
   * Build document
   * @param stationModelExport station object
   * @param mapOfBookmarks the map of bookmarks
   * @param model name of model used to build document
   * @param outputFilename name of the output file
   * @param extension extension of the model
   */
  def buildDocument(
   stationModelExport: StationModelExport,
   mapOfBookmarks: MapOfBookmarks,
   model: String,
   outputFilename: String,
   extension: String,
   startDate: Option[DateTime],
   endDate: Option[DateTime]
 ): Array[Byte] = {
    //copy model file before write in it
    ExportFileUtils.getModelFile(model, stationModelExport.stationType) match {
      // The model is looked up from the model name and the station type. When none is found, an
      // empty byte array is returned.
      case Some(modelFile) =>
        var excelFile = new FileInputStream(modelFile)

        // The input stream is closed in the finally block whether or not parsing succeeds.
        var workbook = try WorkbookFactory.create(excelFile) finally excelFile.close()
        //File where bookmark will replace by real data
        ExportFileUtils.getResultFile(outputFilename, s".$extension") match {
          // The result file is only checked for presence. The actual writing goes to a temporary
          // file built from the same name and extension.
          case Some(_) =>
            val outputTmp = ExportFileUtils.createTmpFile(outputFilename, s".$extension")
            logUtil.info("Temporary file created : "+outputFilename)

            val fos = new FileOutputStream(outputTmp)

            //Write model in output
            workbook.write(fos)
            fos.close()
            excelFile.close()

            // piezo chroniques options
            val scaleOptions: Option[PiezometerChartOptions] = if(STATION_TYPE_PIEZOMETER equals stationModelExport.stationType.toLowerCase)
              PiezometerChartOptionsDao.getOptions(stationModelExport.code).find(_.dataType.contains("-1")) else None

            //FileWithContent in which data are write
            excelFile = new FileInputStream(outputTmp)

            workbook = try WorkbookFactory.create(excelFile) finally excelFile.close()
            val ACS = new AquasysCellStyle(workbook)
            val cellStyle = workbook.createCellStyle()
            val createHelper = workbook.getCreationHelper
            // A date-time cell style is built here and handed to manageTabBookmark for each
            // bookmark.
            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"))
            val sheetNumber = workbook.getNumberOfSheets
            // Each sheet is scanned independently. The stop flag and the row and column cursors
            // are reset for every sheet.
            for (numSheet <- 0 until sheetNumber) {
              val currentSheet = workbook.getSheetAt(numSheet)
              logUtil.debug("Current sheet : " + currentSheet.getSheetName)
              var stopSheetTreatment = false
              var rowIndex = 0
              var colIndex = 0
              // The column limit starts at 100 and grows to the largest getLastCellNum of any row
              // visited. A row 150 cells wide therefore extends the scan to column 150.
              var colMax = 100
              // The scan is column-major: each column is walked from top to bottom before moving
              // right. A table written from a bookmark spreads right and down, and this order lets
              // the scan jump past the table's columns instead of reading the values it just
              // wrote.
              while (colIndex <= colMax && !stopSheetTreatment) {
                var breakRows = false
                // breakRows ends the current column early once a table has been written from it.
                while (rowIndex <= currentSheet.getLastRowNum && !stopSheetTreatment && !breakRows) {
                  val currentRow = currentSheet.getRow(rowIndex)
                  // Rows and cells that were never created come back null and are skipped. Only
                  // string cells are examined.
                  if (currentRow != null) {
                    colMax = if (colMax < currentRow.getLastCellNum) currentRow.getLastCellNum.toInt else colMax
                    val currentCell: Cell = currentRow.getCell(colIndex)
                    if (currentCell != null) currentCell.getCellType match {
                      case CellType.STRING =>
                        val cellContent = currentCell.getStringCellValue
                        if (cellContent.startsWith("#")) {
                          // "#STOP" blanks its cell and ends the sheet. In column-major order,
                          // this leaves unprocessed the cells below it in the same column and
                          // every later column.
                          if (cellContent.equals("#STOP")) {
                            currentCell.setCellValue("")
                            stopSheetTreatment = true
                          }
                          else if(notImplementedKeys.exists(key => cellContent.startsWith("#" + key))) {
                            currentCell.setCellValue(cellContent.drop(1))
                          } else {
                            // Returns the width of the table written, or 0 when the bookmark is
                            // not a table bookmark or produced nothing. A width of 0 or 1 falls
                            // through to single-value handling.
                            val tabCols = manageTabBookmark(currentCell, cellStyle, cellContent, stationModelExport, mapOfBookmarks, ACS, startDate, endDate, scaleOptions)
                            // if table is filled
                            if(tabCols > 1) {
                              colIndex = colIndex + tabCols - 1
                              breakRows = true
                            } else {
                              // For a single value, the key is the cell text without its leading
                              // "#".
                              val bookmark = cellContent.substring(1)

                              val value = mapOfBookmarks.get(bookmark)

                              // Forced keys are written as text. Otherwise, an optional minus
                              // sign, digits and an optional decimal part make a number: "-3" and
                              // "12.5" are numbers, while "12," or "1e5" stay text.
                              val format =
                                if(forceStringKeys.contains(bookmark)) Some("string")
                                else if(value.matches("-?\\d+(\\.\\d+)?")) Some("number")
                                else Some("string")

                              ExcelBuilderUtil.makeCellValue(
                                value,
                                currentCell,
                                ACS,
                                format
                              )
                            }
                          }
                        }

                      case _ =>
                    }
                  }
                  rowIndex = rowIndex + 1
                }
                rowIndex = 0
                colIndex = colIndex + 1
              }
            }
            // The workbook is serialized to memory, the temporary copy is deleted, and the bytes
            // are returned.
            val bos = new ByteArrayOutputStream()
            workbook.write(bos)
            bos.close()
            excelFile.close()
            logUtil.info("File deleting "+outputTmp.toString)
            outputTmp.delete()

            bos.toByteArray
          case None=>Array()
        }
      case None => Array()
    }

  }

  /**
   * Try to manage bookmarks with table values and fill the table in
   * @param currentCell the current excel cell
   * @param cellContent the content of the cell
   * @param s the station to display
   * @param mapOfBookmarks the map of bookmarks
   * @param ACS the style element
   * @param startDate optional start date
   * @param endDate optional end date
   * @return the number of columns of the table
   */
  def manageTabBookmark(
  currentCell: Cell,
  cellStyle: CellStyle,
  cellContent: String,
  s: StationModelExport,
  mapOfBookmarks: MapOfBookmarks,
  ACS: AquasysCellStyle,
  startDate: Option[DateTime],
  endDate: Option[DateTime],
  scaleOptions: Option[PiezometerChartOptions]
 ): Int = {
    // Default dataType for the chronic bookmarks, chosen by station type. "#DATA_" bookmarks
    // supply their own dataType instead.
    val defaultType =   StationType(s.stationType) match {
      case PIEZOMETRY => -1
      case HYDROMETRY => 4
      case PLUVIOMETRY => 1
      case _ => 0
    }

    // The default grouping for the chronic bookmarks is SUM for pluviometry and MAX for every
    // other type.
    val defaultGroup = if(PLUVIOMETRY.equals(StationType(s.stationType))) "SUM" else "MAX"
    // Case-sensitive match on "piezometry", unlike the lowercased comparison used for
    // scaleOptions. A piezometer without landmark has none.
    val landmark = if(s.stationType.equals("piezometry") && defaultType.equals(-1)) stationLandmarkDao.getChartLandmarks(Seq(s.id.toInt)).headOption.flatMap(_.lastlandmark) else None

    // The landmark is passed only to the CHRONIQUES and the average and envelope branches.
    // Bookmarks ending in "_NGF" use displayCote 1; the others use 2. Every measure branch returns
    // 3, the fixed width given by setMeasures.
    if (cellContent == "#CHRONIQUES_NGF" || cellContent == "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE" || cellContent == "#CHRONIQUES_NGF_DATE_TEXTE")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(1), startDate, endDate, landmark = landmark)
    else if (cellContent == "#CHRONIQUES" || cellContent == "#CHRONIQUES_DATE_TEXTE" || cellContent == "#TAB_MESURES")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(2), startDate, endDate, landmark = landmark)
    else if (cellContent == "#CHRONIQUE_STAT_Moyenne" || cellContent == "#CHRONIQUE_STAT_Moyenne_NGF")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("AVERAGE"), Some(if (cellContent.endsWith("_NGF")) 1 else 2), startDate, endDate, Some(true), scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate), landmark)
    else if (cellContent == "#CHRONIQUE_ENVELOPPE_MINI" || cellContent == "#CHRONIQUE_ENVELOPPE_MINI_NGF")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MIN"), Some(if (cellContent.endsWith("_NGF")) 1 else 2), startDate, endDate, Some(true), scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate), landmark)
    else if (cellContent == "#CHRONIQUE_ENVELOPPE_MAXI" || cellContent == "#CHRONIQUE_ENVELOPPE_MAXI_NGF")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MAX"), Some(if(cellContent.endsWith("_NGF")) 1 else 2), startDate, endDate, Some(true), scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate), landmark)
    else if (cellContent == "#CHRONIQUE_ENVELOPPE_MOYENNE" || cellContent == "#CHRONIQUE_ENVELOPPE_MOYENNE_NGF")
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_AVERAGE"), Some(if(cellContent.endsWith("_NGF")) 1 else 2), startDate, endDate, Some(true), scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate), landmark)
    else if (cellContent.startsWith("#DATA_"))
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, cellContent.replace("#DATA_","").replace("_NGF","").toInt, Some("MAX"), Some(if(cellContent.endsWith("_NGF")) 1 else 2), startDate, endDate)
    else if (cellContent.startsWith("#CHRONIQUE_STAT_"))
      // The statistic name is normalized, spaces become underscores and "_NGF" is dropped, then it
      // is matched case-sensitively to a period code. Example: a name that normalizes to
      // "DECENNALE_SECHE_NGF" gives "PERIOD_10_S" with displayCote 1. Unknown names throw.
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType,
        defaultType,
        Some(
          StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_",""))
            .replace(" ","_")
            .replace("_NGF","") match {
            case "DECENNALE_SECHE" => "PERIOD_10_S"
            case "DECENNALE_HUMIDE" => "PERIOD_10_H"
            case "CINQUANTENNALE_SECHE" => "PERIOD_50_S"
            case "VICENNALE_SECHE" => "PERIOD_20_S"
            case "TRIENNALE_SECHE" => "PERIOD_3_S"
            case "CENTENNALE_SECHE" => "PERIOD_100_S"
            case "QUINQUENNALE_SECHE" => "PERIOD_5_S"
            case "QUINQUENNALE_HUMIDE" => "PERIOD_5_H"
            case "TRIENNALE_HUMIDE" => "PERIOD_3_H"
            case "VICENNALE_HUMIDE" => "PERIOD_20_H"
            case "CINQUANTENNALE_HUMIDE" => "PERIOD_50_H"
            case "CENTENNALE_HUMIDE" => "PERIOD_100_H"
            case "80ENNALE_HUMIDE" => "PERIOD_80_H"
            case "80ENNALE_SECHE" => "PERIOD_80_S"
            case _ => throw new Exception("Undefined periode de retour : " + StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_","")))
          }),
        Some(if(cellContent.endsWith("_NGF")) 1 else 2),
        startDate,
        endDate,
        Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate),
        scaleOptions.flatMap(_.statsCalculationEndDate)
      )
    else if(cellContent == "#HISTORIQUE_MOIS_NGF") {
      // Monthly averages of dataType -1 over the stats calculation window, in NGF display.
      val avgMens = PiezometryUtils.getPiezoMeasures(MeasuresParams(stationType=PIEZOMETRY, stationId=s.id.toInt, dataType = -1, startDate=scaleOptions.flatMap(_.statsCalculationStartDate), endDate=scaleOptions.flatMap(_.statsCalculationEndDate), group=Some("MONTH_AVERAGE"), displayCote=Some(1)), piezometerMeasureDao, SieauParametersDao)
      // With no measures, 0 is returned, so buildDocument falls back to looking up
      // "HISTORIQUE_MOIS_NGF" in mapOfBookmarks.
      if(avgMens.isEmpty) 0
      else {
        // There is one row per year, from the year of the first measure to the year of the last.
        // Each row holds the year followed by 12 monthly values; a month with no measure gives
        // None. Three years give three rows of 13 cells, hence the width returned below.
        val tab: Seq[Seq[ExportedData]] = for(year <- avgMens.head.date.year().get() to avgMens.last.date.year().get()) yield ExportedData(Some(year.toString)) +: (1 to 12).map(month =>
          ExportedData(avgMens.find(m => m.date.year().get() == year && m.date.monthOfYear().get() == month).flatMap(_.value.map(_.toString)), Some("0.00"), Some("number"))
        )

        ExcelBuilderUtil.setDataBookmarkInExcel(
          currentCell,
          tab,
          ACS
        )
        13
      }
    } else if(cellContent.startsWith("#ANALYSES")) {
      // the year is the part following the "_START_" / "_END_" marker
      val startYear = {
        // The four characters after the last "_START_" are parsed as the year. Anything
        // non-numeric throws. The END marker below works the same way.
        if (cellContent.contains("_START")) Some(Try(cellContent.split("_START_").last.take(4).toInt).toOption.getOrElse(throw new Exception("Unable to get start date on #ANALYSES bookmark")))
        else None
      }
      val endYear = {
        if (cellContent.contains("_END")) Some(Try(cellContent.split("_END_").last.take(4).toInt).toOption.getOrElse(throw new Exception("Unable to get start date on #ANALYSES bookmark")))
        else None
      }

      // Walks the underscore-split tokens after "ANALYSES", skipping "START" or "END" together
      // with the token after them. The single remaining token is split on commas into parameter
      // codes. Example: [START, y1, END, y2, "1340,1301"] gives Some(Vector("1340","1301")). An
      // empty list gives None, and any other shape raises a MatchError.
      @annotation.tailrec
      def getParameters(rest: List[String]): Option[IndexedSeq[String]] = rest match {
        case Nil => None
        case "START" :: _ :: tail => getParameters(tail)
        case "END" :: _ :: tail => getParameters(tail)
        case params :: Nil =>Some(params.split(",").toIndexedSeq)
      }

      // The start is the first day of startYear at the start of the day. The end is the last day
      // of endYear, passed through setMaxDay. Each exported line is remapped by index into a
      // 21-column layout with blank filler columns, and its date is cut to 10 characters. tail
      // drops the first returned line.
      val data: Seq[Seq[ExportedData]] = ExportStationMeasuresController.getQualityAnalysisExport(
        s.id.toInt, s.code, s.name.getOrElse(""),
        startYear.map(year => new DateTime().withYear(year).withDayOfYear(1).withTimeAtStartOfDay()),
        endYear.map(year => fr.aquasys.utils.DateUtil.setMaxDay(new DateTime().withYear(year+1).withDayOfYear(1).minusDays(1))),
        getParameters(cellContent.split("_").drop(1).toList)
      ).map(completeLine => Seq(
          ExportedData(completeLine(2).value.map(_.take(10)), Some("dd/MM/yyyy"), Some("date")),
          completeLine(9),
          completeLine(12),
          completeLine(10),
          completeLine(17),
          completeLine(21),
          completeLine(19),
          completeLine(18),
          completeLine(22),
          completeLine(20),
          ExportedData(Some("")),
          ExportedData(Some("")),
          ExportedData(Some("")),
          ExportedData(Some("")),
          completeLine(8),
          completeLine(11),
          completeLine(12),
          ExportedData(Some("")),
          ExportedData(Some("")),
          ExportedData(Some("")),
          completeLine(13)
      )).tail

      ExcelBuilderUtil.setDataBookmarkInExcel(
          currentCell,
          data,
          ACS
        )
      21
    } else if(cellContent.startsWith("#INDICE")) {
      // "#INDICE" alone searches every index. "#INDICE_a,b" restricts the search to codes a and b;
      // the split limit of 1000 keeps empty trailing codes.
      val indiceList = if(cellContent.equals("#INDICE")) None else Some(cellContent.replace("#INDICE_","").split(",", 1000).toIndexedSeq)
      val indices = IndicesDao.searchIndices(SearchIndicesInput(Nil, "toto", None, indiceList = indiceList), Seq(Qualitometer(s.id, "")))
      val parameters = ParameterDao.getAllLight
      // A header row comes first, then the indices newest first. Indices without a start date sort
      // as 0 and come last. The parameter name is found by matching the parameter code in the full
      // parameter list.
      val data = Seq("Date", "Indice", "Statut", "Qualification", "Code Sandre", "Nom indice").map(h => ExportedData(Some(h))) +: indices.sortBy(_.startDate.map(_.getMillis).getOrElse(0l)).reverse.map(indice =>
          Seq(
            ExportedData(indice.startDate.map(_.toString("dd/MM/YYYY"))),
            ExportedData(indice.result.map(_.toString())),
            ExportedData(indice.status),
            ExportedData(indice.qualification),
            ExportedData(indice.parameter),
            ExportedData(indice.parameter.flatMap(p => parameters.find(_.code == p).map(_.name)))
          )
        )

      ExcelBuilderUtil.setDataBookmarkInExcel(
        currentCell,
        data,
        ACS
      )
      6
    } else if(cellContent.startsWith("#ETAT")) {
      // States are sorted newest first, then duplicates are dropped. distinctBy keeps only the
      // first state for each pair of stateId and formatted start day.
      val states = QualityStateDao.getQualitometerStates(s.id).sortBy(_.startDate.map(_.getMillis).getOrElse(0l)).reverse.distinctBy(state => state.stateId.toInt + ":" + state.startDate.map(_.toString("dd/MM/YYYY")).getOrElse(""))
      val codes = SandreCodeDao.getSandreList("ETATS.VALEURS")
      val filteredStates = if(cellContent.equals("#ETAT")) states
      else {
        // "#ETAT_3,7" keeps only states 3 and 7. Any code that is not an integer throws.
        val wanteds = Try(cellContent.replace("#ETAT_","").trim.split(",", 1000).map(_.toInt)).toOption.getOrElse(throw new Exception("Code Etat is not integer."))
        states.filter(state => wanteds.contains(state.stateId.toInt))
      }

      // Classe is the Sandre label of the state value in the "ETATS.VALEURS" list. Indice is the
      // same value truncated to an integer.
      val data = Seq("Date", "Etat", "Classe", "Indice", "Commentaire").map(h => ExportedData(Some(h))) +: filteredStates.map(state => Seq(
        ExportedData(state.startDate.map(_.toString("dd/MM/YYYY"))),
        ExportedData(state.stateName),
        ExportedData(state.value.map(v => ReferentialUtil.getSandreLabel("ETATS.VALEURS", v.toLong, codes))),
        ExportedData(state.value.map(_.toInt.toString)),
        ExportedData(state.comment)
      ))

      ExcelBuilderUtil.setDataBookmarkInExcel(
        currentCell,
        data,
        ACS
      )

      5
    } else 0
  }

  /**
   * Dispatches on station type to the matching utility fetcher and converts each measure into one
   * row of cells. Any other station type yields no rows.
   */
  def getMeasures(mParams: MeasuresParams): Seq[Seq[ExportedData]] = {
    StationType(mParams.stationType) match {
      case PIEZOMETRY =>
        val list: Seq[PiezometerChronicRawMeasure] = PiezometryUtils.getPiezoMeasures(mParams, piezometerMeasureDao, SieauParametersDao)
        list.map(ExportUtil.exportMeasurePiezo)
      case HYDROMETRY =>
        val list: Seq[HydroChronicMeasure] = HydrometryUtils.getHydroMeasures(mParams, HydroChronicDao, SieauParametersDao)
        list.map(ExportUtil.exportMeasureHydro)
      case PLUVIOMETRY =>
        val list: Seq[PluvioChronicMeasure] =
          PluviometryUtils.getPluvioMeasures(
            mParams,
            pluvioChronicDao,
            SieauParametersDao,
            DataTypeDao
          )
        list.map(ExportUtil.exportMeasurePluvio)
      case _ => Seq()
    }
  }

  /**
   * Builds the MeasuresParams, fetches the rows through getMeasures and writes them from
   * currentCell. It always returns 3 whatever the number of rows. buildDocument therefore resumes
   * scanning three columns to the right: a bookmark in column 0 resumes at column 3.
   */
  def setMeasures(
    currentCell: Cell,
    ACS: AquasysCellStyle,
    stationId: Int,
    stationType: String,
    dataType: Int = -1,
    group: Option[String] = None,
    displayCote: Option[Int] = None,
    startDate: Option[DateTime] = None,
    endDate: Option[DateTime] = None,
    validOnly: Option[Boolean] = None,
    calculationStartDate: Option[DateTime] = None,
    calculationEndDate: Option[DateTime] = None,
    landmark: Option[Double] = None
  ): Int = {
    val data = this.getMeasures(MeasuresParams(
      stationId = stationId,
      stationType = stationType,
      dataType = dataType,
      startDate = startDate,
      endDate = endDate,
      validOnly = validOnly,
      group = group,
      displayCote = displayCote,
      calculationStartDate = calculationStartDate,
      calculationEndDate = calculationEndDate,
      landmark = landmark
    ))

    ExcelBuilderUtil.setDataBookmarkInExcel(
      currentCell,
      data,
      ACS
    )
    3
  }

}
