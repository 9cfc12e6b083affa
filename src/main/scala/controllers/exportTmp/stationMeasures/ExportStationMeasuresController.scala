/*
 * Builds per-station measure exports for an export job and packages them either as a zip or as
 * loose files in a target directory. The main method parses the job's JSON parameters and prepares
 * an export folder. For each requested station, it gathers piezometry, hydrometry, pluviometry or
 * quality data and writes one CSV, XLSM or XLSX file, updating the job's progress after each file.
 * Quality rows are built by a shared formatter that turns analysis codes into labels from
 * referential maps; the formatter takes those maps as a fixed nine-entry sequence in a set order.
 * Directory checks go through canonical paths so that file and folder names cannot resolve outside
 * their base.
 */
package controllers.exportTmp.stationMeasures

import java.io.{BufferedOutputStream, File, FileOutputStream}
import javax.inject.Inject

import anorm._
import controllers.fileExport.XLSorCSVExportController
import domain.StationCodeAquadb
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.operation.PrettyOperation
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.util.{Failure, Success, Try}

/**
 * The single `implicit` keyword makes every constructor parameter implicit, not just the first, so
 * all these collaborators are also available as implicit values inside the class.
 */
class ExportStationMeasuresController @Inject() (implicit logUtil: LogUtil,
												  XLSorCSVExportController: XLSorCSVExportController,
												  ExportTmpDao: ExportTmpDao,
												  piezometerMeasureDao: PiezometerMeasureDao,
												  pluvioChronicDao: PluvioChronicDao,
												  hydroChronicDao: HydroChronicDao,
												  qualityDao: QualityDao,
												  contributorsDao: ContributorsDao,
												  parameterDao: ParameterDao,
												  unitDao: UnitDao,
												  supportDao: SupportDao,
												  fractionDao: FractionDao,
												  sandreCodeDao: SandreCodeDao,
												  landmarkDao: StationLandmarkDao,
												  SieauParametersDao: SieauParametersDao,
												  DataTypeDao : DataTypeDao,
												  database :Database) {

	/**
	 * Returns the zip path relative to the export root, or "NOFILE" when zipping is off; any bad
	 * input or failed station throws instead of returning.
	 */
	def exportStationsMeasuresZip(exportTmp: ExportTmp, jobExecutionId: Long): String = {

		// A job without params fails right here with "No params", before any folder is created.
		Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
			.validate[StationMeasuresGlobalParams]
			.fold(
				error => { JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString(), "")
					logUtil.error(error.toString())
					throw new Exception("Bad input")
				},
				params => {
					// The folder name carries the time to the second, so two jobs of the same
					// station type started in the same second share a folder.
					val dirName = exportTmp.stationType.getOrElse("Station inconnue") + "_" + new DateTime().toString("ddMMYYYY_HHmmss")
					val exportDir =
						// A custom export directory is only honoured when it is non-blank; it is
						// resolved under UPLOAD_DIRECTORY, and the job fails if that variable is
						// unset.
						if(params.exportDir.exists(_.trim.nonEmpty)){ val ftp = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in .env")))
							val targetDir = FileUtil.toPath(ftp + "/" + params.exportDir.get)
							// Canonical containment check: an exportDir of "../x" resolves outside
							// the upload root and is rejected as bad input.
							if (!isInsideDir(ftp, targetDir)) {
								JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : invalid export directory", "")
								throw new Exception("Bad input")
							}
							targetDir
						} else ExportFileUtils.getTmpExportDirectoryName
					// Removes a leftover folder of the same name so that mkdir does not fail and
					// stale files are not zipped with the new ones.
					if(new File(exportDir + "/" + dirName).exists()) FileUtil.rmFiles(exportDir + "/" + dirName)
					val dirCMD = "mkdir " + dirName
					FileUtil.runCMDInScript(exportDir, List(dirCMD), logUtil)

					// This emptiness check runs after the folder is created, so an empty request
					// still leaves an empty folder behind.
					if (params.exportData.isEmpty) {
						JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
						throw new Exception("Nothing to export")
					}
					// TODO Check all the same StationType
					val chosenStationType = params.exportData.head.station.stationType
					// The nine maps are loaded once per job, and only when the first station is a
					// quality station; getQualityExport unpacks them by position, so their order
					// must match its destructuring.
					val referentialsLabels: Option[Seq[Map[String, String]]] =
						if (StationTypeUtil.StationType(chosenStationType) == StationTypeUtil.QUALITY) {
							Some(Seq(
								contributorsDao.getAllLight.map(c => c.id.getOrElse(0).toString -> c.name.getOrElse("")).toMap,
								parameterDao.getAllLight.map(p => p.code -> p.shortLabel.getOrElse(p.name)).toMap,
								unitDao.getAllLight.map(u => u.code -> u.symbol.orElse(u.name).getOrElse("")).toMap,
								supportDao.getAllLight.map(s => s.code -> s.name.getOrElse("")).toMap,
								fractionDao.getAllLight.map(f => f.code -> f.name.getOrElse("")).toMap,
								sandreCodeDao.getSandreList("ANALYSES.STATUT").map(c => c.code.toString -> c.name).toMap,
								sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION").map(c => c.code.toString -> c.name).toMap,
								sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE").map(c => c.code.toString -> c.name).toMap,
								sandreCodeDao.getSandreList("ANALYSES.LIEU").map(c => c.code.toString -> c.name).toMap
							))
						} else None

					// Piezometry data-type definitions are fetched once and used below to decide
					// which data types get the level or landmark treatment.
					val piezoDts = if(params.exportData.headOption.exists(stationParams => StationTypeUtil.StationType(stationParams.station.stationType) == StationTypeUtil.PIEZOMETRY)) DataTypeDao.getPiezoDataTypes else Nil

					// The index drives progress: with 4 stations, finishing index 0 sets 25.0 and
					// finishing index 3 sets 100.0.
					params.exportData.zipWithIndex.foreach { case (stationParams, index) =>
						Try {
							// A missing exportType or filename makes `.get` throw inside the Try,
							// which fails the whole job for this station.
							val exportType: String = stationParams.exportType.get
							val filename: String = stationParams.filename.get
							// The file name is checked against the job folder the same way as the
							// directory, so a name such as "../a" is refused.
							if (!isInsideDir(s"$exportDir/$dirName", s"$exportDir/$dirName/$filename")) {
								throw new Exception("Invalid file name : " + filename)
							}

							// Loads every code and name of the station's network table, which
							// getStationName uses to label the rows; other station types get an
							// empty list.
							val stationsList = StationTypeUtil.StationType(stationParams.station.stationType) match {
								case StationTypeUtil.QUALITY => database
									.withConnection { implicit c => SQL"SELECT codequalitometre, nom FROM qualitometres".as(StationCodeAquadb.parser.*) }
								case StationTypeUtil.PIEZOMETRY => database
									.withConnection { implicit c => SQL"SELECT codepiezometre, nom FROM piezometres".as(StationCodeAquadb.parser.*) }
								case StationTypeUtil.HYDROMETRY => database
									.withConnection { implicit c => SQL"SELECT codestation, nom FROM stations_hydro".as(StationCodeAquadb.parser.*) }
								case StationTypeUtil.PLUVIOMETRY => database
									.withConnection { implicit c => SQL"SELECT codepluviometre, nom FROM pluviometres".as(StationCodeAquadb.parser.*) }
								case _ => Nil
							}

							// A quality station's analyses do not depend on the data type: they are read once.
							val isQuality = StationTypeUtil.StationType(stationParams.station.stationType) == StationTypeUtil.QUALITY
							// With no data types at all, data is empty for every station type,
							// including quality.
							val data = (if (isQuality) params.dataTypes.take(1) else params.dataTypes).flatMap {
								dt => {
									StationTypeUtil.StationType(stationParams.station.stationType) match {
										case StationTypeUtil.PIEZOMETRY =>
											// A data type counts as piezometric when its id is -1
											// or when its definition has monitoringChronicle set
											// to true.
											val isPiezoDt = dt.id == -1 || piezoDts.find(_.id.toInt == dt.id).exists(_.monitoringChronicle.contains(true))
											// Decimal places for rounding come from the SIES
											// parameter row of this data type; with no row, 3 is
											// used, and singleOpt throws if several rows match.
											val roundValue = database.withConnection { implicit c =>
												SQL"select nombresdecimales from parametrage_data where id=${dt.id} and projet= 'SIES'"
                          .as(SqlParser.scalar[Int].singleOpt)
											}.getOrElse(3)
											// The landmark and ground altitude are only fetched
											// for piezometric types when displayCote is set to
											// something other than 1; otherwise both stay None.
											val (landmark, groundAlti) = if(isPiezoDt && params.displayCote.isDefined && params.displayCote.get != 1)
												landmarkDao.getChartLandmarks(Seq(stationParams.station.id)).headOption.map(c => (c.lastlandmark, c.groundRefAlti)).getOrElse((None, None)) else (None, None)
											// A requested MAX grouping becomes SUM for data type
											// -2; the display mode is only passed on for
											// piezometric types.
											PiezometryUtils.getPiezoMeasures(MeasuresParams(
												StationTypeUtil.PIEZOMETRY, stationParams.station.id, Seq(), dt.id, None, params.startDate, params.endDate, None, params.qualifications,
												params.status, if(params.group.contains("MAX") && dt.id == -2) Some("SUM") else params.group, None,
												None, None, None, None, None, None, None, None, None, None, if(isPiezoDt) params.displayCote else None, landmark, groundAlti, None
											), piezometerMeasureDao, SieauParametersDao).map(_.toExportData(
												stationParams.station.code.getOrElse(""), getStationName(stationsList, stationParams.station.id), dt.name, isPiezoDt && params.displayCote.contains(1), roundValue, params.withStatusQualificationCodes.getOrElse(false)
											))
										// Hydrometry has no grouping override or display mode: the
										// user's grouping is passed as given.
										case StationTypeUtil.HYDROMETRY =>
											HydrometryUtils.getHydroMeasures(MeasuresParams(
												StationTypeUtil.HYDROMETRY, stationParams.station.id, Seq(), dt.id, None, params.startDate, params.endDate, None,  params.qualifications,
												params.status, params.group, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None
											), hydroChronicDao, SieauParametersDao).map(_.toExportData(
												stationParams.station.code.getOrElse(""), getStationName(stationsList, stationParams.station.id), dt.name, params.withStatusQualificationCodes.getOrElse(false)
											))
										// For pluviometry, a MAX grouping becomes SUM when the
										// data type id is -1, 1 or 3.
										case StationTypeUtil.PLUVIOMETRY =>
											PluviometryUtils.getPluvioMeasures(MeasuresParams(
												StationTypeUtil.PLUVIOMETRY, stationParams.station.id, Seq(), dt.id, None, params.startDate, params.endDate, None,  params.qualifications,
												params.status, if(params.group.contains("MAX") && Seq(-1, 1, 3).contains(dt.id)) Some("SUM") else params.group, None,
												None, None, None, None, None, None, None, None, None, None, None, None, None, None
											), pluvioChronicDao, SieauParametersDao, DataTypeDao).map(_.toExportData(
												stationParams.station.code.getOrElse(""), getStationName(stationsList, stationParams.station.id), dt.name, params.withStatusQualificationCodes.getOrElse(false)
											))
										// `referentialsLabels.get` needs the first station of the
										// request to be a quality station, since the labels are
										// only loaded in that case.
										case StationTypeUtil.QUALITY =>
											getQualityExport(StationLight(stationParams.station.id, StationTypeUtil.QUALITY, stationParams.station.code, stationParams.station.name), referentialsLabels.get,
												qualityDao.getPrettyOperations(QualityFilter(Some(Seq(stationParams.station.id)), None, None, None, None, None, params.parameters, params.threshold,
													None, None, params.producers, None, None, None, None, None, None, None, None, params.startDate, params.endDate,
													None, None, None, None, params.campaign, None, None, None, None, None, None, None, None, None, None, None),

												), params.threshold.nonEmpty)
									}
								}
							}

							// Eight fixed columns, plus three code columns when
							// withStatusQualificationCodes is true, which matches the flag passed
							// to toExportData above.
							val header = Seq(
								ExportedData(Some("Code")),
								ExportedData(Some("Name")),
								ExportedData(Some("Date")),
								ExportedData(Some("Valeur")),
								ExportedData(Some("Type")),
								ExportedData(Some("Statut")),
								ExportedData(Some("Qualification")),
								ExportedData(Some("Point Initial"))
							) ++ (if(params.withStatusQualificationCodes.contains(true)) List(
								ExportedData(Some("Code Statut")),
								ExportedData(Some("Code Qualification")),
								ExportedData(Some("Code Point initial"))
							) else Nil)

							// The analyses of a quality station already start with their own header.
							val dataWithHeader = if (isQuality) data else header +: data

							// All three branches turn the rows into bytes through the shared
							// export controller and write them to "<filename>.<type>" in the job
							// folder; the stream is closed even if the write fails.
							exportType match {
								case "csv" =>
									val result = XLSorCSVExportController
										.exportFile("csv", dataWithHeader)
									val file = ExportFileUtils.getFile(s"$exportDir/$dirName", s"$filename.csv")
									// `file.get` throws if getFile yields no file, which fails
									// this station.
									val bos = new BufferedOutputStream(new FileOutputStream(file.get))
									try bos.write(result) finally bos.close()
									filename + ".csv"
								case "xlsm" =>
									val result = XLSorCSVExportController
										.exportFile("xlsm", dataWithHeader)
									val file = ExportFileUtils.getFile(s"$exportDir/$dirName", s"$filename.xlsm")
									val bos = new BufferedOutputStream(new FileOutputStream(file.get))
									try bos.write(result) finally bos.close()
									filename + ".xlsm"
								case "xlsx" =>
									val result = XLSorCSVExportController.exportFile("xlsx", dataWithHeader)
									val file = ExportFileUtils.getFile(s"$exportDir/$dirName", s"$filename.xlsx")
									val bos = new BufferedOutputStream(new FileOutputStream(file.get))
									try bos.write(result) finally bos.close()
									filename + ".xlsx"
								// An unsupported type throws, so the Failure branch below ends the
								// job.
								case _ =>
									logUtil.error("No Export Type to export job :\n")
									throw new Exception("Unknown export type : " + exportType)
							}
						} match {
							case Success(_) =>
								// Progress is stored only after a station's file has been written
								// successfully.
								ExportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100.0 * (index + 1) / params.exportData.length))
								JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + stationParams.station.code.getOrElse(""), stationParams.station.code.getOrElse(""))
							case Failure(err) =>
								JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for station : " + stationParams.station.code.getOrElse(""), stationParams.station.code.getOrElse(""))
								logUtil.printError(err)
								// Rethrowing stops the loop: later stations are skipped, files
								// already written stay in the folder, and no zip is made.
								throw err
						}
					}

					// In no-zip mode the files are moved up into the export directory, and the job
					// folder is left empty.
					if(params.noZip.contains(true)) {
						FileUtil.runCMDInScript(exportDir, List("mv "+dirName+"/* ./"), logUtil)
						"NOFILE"
					} else {
						// The -j option stores the files without their folder path; the folder is
						// then deleted, so only "<dirName>.zip" remains.
						val zipCMD = "zip -rj " + dirName + ".zip " + dirName
						val rmCMD = "rm -r " + dirName
						FileUtil.runCMDInScript(exportDir, List(zipCMD, rmCMD), logUtil)

						JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
						// Drops the first character of the normalized export directory and appends
						// the zip name; the default directory is "EXPORT/tmp".
						FileUtil.toPath(params.exportDir.getOrElse("EXPORT/tmp")).drop(1) + dirName + ".zip"
					}
				}
			)
	}

	/**
	 * Loads a station's operations, optionally filtered by dates and parameter codes, and formats
	 * them without threshold columns; the referential maps are reloaded on every call.
	 */
	def getQualityAnalysisExport(qualitoId: Int, qualitoCode: String, qualitoName : String, startDate: Option[DateTime], endDate: Option[DateTime],
								 parameters: Option[Seq[String]]): Seq[Seq[ExportedData]] = {

		val operations = qualityDao.getPrettyOperations(QualityFilter(Some(Seq(qualitoId)), None, None, None, None, None, parameters,
			None, None, None, None, None, None, None, None, None, None, None, None, startDate, endDate,
			None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None))
		// Writes the operation and analysis counts to standard output, not to the job log.
		println(s"Exporting ${operations.length}, and ${operations.map(_.anaList.length).sum} analysis")

		// Same nine maps in the same order as in the export job, as required by getQualityExport's
		// positional unpacking.
		val referentialsLabels: Seq[Map[String, String]] = Seq(
			contributorsDao.getAllLight.map(c => c.id.getOrElse(0).toString -> c.name.getOrElse("")).toMap,
			parameterDao.getAllLight.map(p => p.code -> p.shortLabel.getOrElse(p.name)).toMap,
			unitDao.getAllLight.map(u => u.code -> u.symbol.orElse(u.name).getOrElse("")).toMap,
			supportDao.getAllLight.map(s => s.code -> s.name.getOrElse("")).toMap,
			fractionDao.getAllLight.map(f => f.code -> f.name.getOrElse("")).toMap,
			sandreCodeDao.getSandreList("ANALYSES.STATUT").map(c => c.code.toString -> c.name).toMap,
			sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION").map(c => c.code.toString -> c.name).toMap,
			sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE").map(c => c.code.toString -> c.name).toMap,
			sandreCodeDao.getSandreList("ANALYSES.LIEU").map(c => c.code.toString -> c.name).toMap
		)

		getQualityExport(StationLight(qualitoId, StationTypeUtil.PIEZOMETRY, Some(qualitoCode), Some(qualitoName)), referentialsLabels, operations, withThreshold = false)
	}


	/**
	 * Yields a header row followed by one row per analysis; an operation with no analyses adds no
	 * rows.
	 */
	def getQualityExport(s: StationLight, referentialsLabels: Seq[Map[String, String]], ops: Seq[PrettyOperation], withThreshold: Boolean): Seq[Seq[ExportedData]] = {

		// Positional pattern: a sequence of any length other than nine throws a MatchError.
		val Seq(contribs, parameters, units, supports, fractions, status, qualifications, remarks, lieus) = referentialsLabels

		// There are 26 columns, or 30 when withThreshold adds "Seuil 1" to "Seuil 4"; each row
		// below must keep the same order and count.
		val header: Seq[ExportedData] = Seq(
			ExportedData(Some("Code")),
			ExportedData(Some("Nom")),
			ExportedData(Some("Date de prélèvement")),
			ExportedData(Some("Code lieu")),
			ExportedData(Some("Lieu de prélèvement")),
			ExportedData(Some("Labo")),
			ExportedData(Some("Producteur")),
			ExportedData(Some("Date d'analyse")),
			ExportedData(Some("Code paramètre")),
			ExportedData(Some("Paramètre")),
			ExportedData(Some("Résultat")),
			ExportedData(Some("Code unité")),
			ExportedData(Some("Unité")),
			ExportedData(Some("Code support")),
			ExportedData(Some("Support")),
			ExportedData(Some("Code fraction")),
			ExportedData(Some("Fraction")),
			ExportedData(Some("Code remarque")),
			ExportedData(Some("Remarque")),
			ExportedData(Some("Code Statut")),
			ExportedData(Some("Statut")),
			ExportedData(Some("Code qualification")),
			ExportedData(Some("Qualification")),
			ExportedData(Some("Lieu")),
			ExportedData(Some("Limite de détection")),
			ExportedData(Some("Limite de quantification"))

		) ++ (if(withThreshold) Seq(1,2,3,4).map(i => ExportedData(Some(s"Seuil $i"))) else Nil)

		// sortBy followed by reverse lists the newest operations first; operations with the same
		// date come out in reverse input order.
		header +: ops.sortBy(_.operation.date.getMillis).reverse.flatMap (op => {
			val operation = op.operation
			op.anaList.map(ana => {
				// Each code column comes with its label looked up in the matching map; a code
				// missing from the map leaves the label cell empty.
				Seq(
					ExportedData(s.code, None, Some("String")),
					ExportedData(s.name),
					ExportedData(Some(operation.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
					ExportedData(op.pointCode, None, Some("String")),
					ExportedData(op.pointName),
					ExportedData(ana.labo.flatMap(l => contribs.get(l.toInt.toString))),
					ExportedData(operation.producer.flatMap(l => contribs.get(l.toInt.toString))),
					ExportedData(ana.analysisDate.map(_.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
					ExportedData(ana.parameter, None, Some("String")),
					ExportedData(ana.parameter.flatMap(parameters.get)),
					ExportedData(ana.result.map(_.toString), Some("0.000"), Some("number")),
					ExportedData(ana.unit),
					ExportedData(ana.unit.flatMap(u => units.get(u))),
					ExportedData(ana.support.map(_.toInt.toString)),
					ExportedData(ana.support.flatMap(x => supports.get(x.toInt.toString))),
					ExportedData(ana.fraction),
					ExportedData(ana.fraction.flatMap(fractions.get)),
					ExportedData(ana.remark),
					ExportedData(ana.remark.flatMap(remarks.get)),
					ExportedData(ana.status),
					ExportedData(ana.status.flatMap(status.get)),
					ExportedData(ana.qualification),
					ExportedData(ana.qualification.flatMap(qualifications.get)),
					ExportedData(ana.localization.flatMap(lieus.get)),
					ExportedData(ana.ld.map(_.toString), Some("0.000"), Some("number")),
					ExportedData(ana.lq.map(_.toString), Some("0.000"), Some("number"))

				) ++ (if(withThreshold) List(
					ExportedData(ana.threshold1.map(_.toString), Some("0.000"), Some("number")),
					ExportedData(ana.threshold2.map(_.toString), Some("0.000"), Some("number")),
					ExportedData(ana.threshold3.map(_.toString), Some("0.000"), Some("number")),
					ExportedData(ana.threshold4.map(_.toString), Some("0.000"), Some("number"))
				) else Nil)
			})
		})
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; Path.startsWith compares whole name
	 * elements, so "/base/ab" is not inside "/base/a".
	 */
	private def isInsideDir(baseDir: String, path: String): Boolean = {
		val base = new File(baseDir).getCanonicalFile.toPath
		val target = new File(path).getCanonicalFile.toPath
		target.startsWith(base)
	}

	/**
	 * Returns the station's name, or "Aucun nom" when it has none; an id missing from the list
	 * makes `.get` throw, which fails that station's export.
	 */
	def getStationName(stationsList: Seq[StationCodeAquadb], id: Int): String = {
		val station = stationsList.find(p => p.id == id)
		station.get.name match {
			case Some(value) => value
			case None => "Aucun nom"
		}
	}
}
