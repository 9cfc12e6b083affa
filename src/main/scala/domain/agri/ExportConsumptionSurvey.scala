/*
 * Models one row of a consumption-survey export. The parser builds a row from a 34-column SQL
 * result, the Play JSON format serialises it, and toExportData turns it into 34 spreadsheet cells
 * whose order matches the titles from getHeaders. Query column order and constructor order agree,
 * but the export reorders a few fields, so any change must touch the parser, toExportData and
 * getHeaders together.
 */
package domain.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format
import util.StringUtil

/**
 * All fields except surveyName are Option, so a row holding only the survey name still builds, and
 * absent values pass to the export as None.
 */
case class ExportConsumptionSurvey(surveyName: String,
														year: Option[Int],
														userType: Option[String],
														username: Option[String],
														siret: Option[String],
														codification: Option[String],
														point: Option[String],
														sampleType: Option[String],
														sampleNature: Option[String],
														municipalityCode: Option[String],
														municipalityName: Option[String],
														x: Option[Double],
														y: Option[Double],
														projectionType: Option[String],
														cadastralParcel: Option[String],
														parcel: Option[String],
														section: Option[String],
														watershed: Option[String],
														idUge: Option[String],
														nameUge: Option[String],
														idUnderUge: Option[String],
														nameUnderUge: Option[String],
														pump: Option[String],
														counter: Option[String],
														measureType: Option[String],
														measureDate: Option[DateTime],
														measureDateEnd: Option[DateTime],
														measure: Option[Double],
														readingCoefficient: Option[Double],
														repPump: Option[String],
														repCounter: Option[String],
														workDepth: Option[Double],
														PAM: Option[Boolean],
														specificPrescriptions: Option[Boolean]) {

	/**
	 * Cells follow header order rather than field order: PAM and specificPrescriptions move up to
	 * follow point, repPump follows pump and repCounter follows counter, so the 8th cell is PAM.
	 * Doubles become text through Double.toString, so an x of 652000.5 gives "652000.5", while
	 * values of ten million or more switch to exponent form such as "1.0E7".
	 */
	def toExportData(): Seq[ExportedData] = {
		// Text cells carry the "string" type, measure and readingCoefficient carry the "#,##0"
		// pattern with the "number" type, and both dates are written as day/month/four-digit year.
		Seq(
			ExportedData(Some(surveyName), None, Some("string")),
			ExportedData(year.map(_.toString), None, Some("string")),
			ExportedData(userType, None, Some("string")),
			ExportedData(username, None, Some("string")),
			ExportedData(siret, None, Some("string")),
			ExportedData(codification, None, Some("string")),
			ExportedData(point, None, Some("string")),
			ExportedData(StringUtil.getBooleanYN(PAM)),
			ExportedData(StringUtil.getBooleanYN(specificPrescriptions)),
			ExportedData(sampleType, None, Some("string")),
			ExportedData(sampleNature, None, Some("string")),
			ExportedData(municipalityCode, None, Some("string")),
			ExportedData(municipalityName, None, Some("string")),
			ExportedData(x.map(_.toString), None, Some("string")),
			ExportedData(y.map(_.toString), None, Some("string")),
			ExportedData(projectionType, None, Some("string")),
			ExportedData(cadastralParcel, None, Some("string")),
			ExportedData(parcel, None, Some("string")),
			ExportedData(section, None, Some("string")),
			ExportedData(watershed, None, Some("string")),
			ExportedData(idUge, None, Some("string")),
			ExportedData(nameUge, None, Some("string")),
			ExportedData(idUnderUge, None, Some("string")),
			ExportedData(nameUnderUge, None, Some("string")),
			ExportedData(pump, None, Some("string")),
			ExportedData(repPump, None, Some("string")),
			ExportedData(counter, None, Some("string")),
			ExportedData(repCounter, None, Some("string")),
			ExportedData(measureType, None, Some("string")),
			ExportedData(measureDate.map(_.toString("dd/MM/yyyy"))),
			ExportedData(measureDateEnd.map(_.toString("dd/MM/yyyy"))),
			ExportedData(measure.map(_.toString), Some("#,##0"), Some("number")),
			ExportedData(readingCoefficient.map(_.toString), Some("#,##0"), Some("number")),
			ExportedData(workDepth.map(_.toString))
		)
	}
}

object ExportConsumptionSurvey {

	/**
	 * Jsonx builds the format because the class has 34 fields, more than the 22 that Play JSON's
	 * own case-class macro accepts in Scala 2.
	 */
	implicit val format: Format[ExportConsumptionSurvey] = Jsonx.formatCaseClass[ExportConsumptionSurvey]

	/**
	 * Columns 1 to 34 are read by position, so the SELECT list must follow constructor order, with
	 * repPump, repCounter, workDepth, PAM and prescriptions last as columns 30 to 34. Column 1 is
	 * read as a plain String, so a NULL survey name makes the row fail to parse, while NULL
	 * elsewhere yields None.
	 */
	val parser: RowParser[ExportConsumptionSurvey] = {
		SqlParser.get[String](1) ~
			SqlParser.get[Option[Int]](2) ~
			SqlParser.get[Option[String]](3) ~
			SqlParser.get[Option[String]](4) ~
			SqlParser.get[Option[String]](5) ~
			SqlParser.get[Option[String]](6) ~
			SqlParser.get[Option[String]](7) ~
			SqlParser.get[Option[String]](8) ~
			SqlParser.get[Option[String]](9) ~
			SqlParser.get[Option[String]](10) ~
			SqlParser.get[Option[String]](11) ~
			SqlParser.get[Option[Double]](12) ~
			SqlParser.get[Option[Double]](13) ~
			SqlParser.get[Option[String]](14) ~
			SqlParser.get[Option[String]](15) ~
			SqlParser.get[Option[String]](16) ~
			SqlParser.get[Option[String]](17) ~
			SqlParser.get[Option[String]](18) ~
			SqlParser.get[Option[String]](19) ~
			SqlParser.get[Option[String]](20) ~
			SqlParser.get[Option[String]](21) ~
			SqlParser.get[Option[String]](22) ~
			SqlParser.get[Option[String]](23) ~
			SqlParser.get[Option[String]](24) ~
			SqlParser.get[Option[String]](25) ~
			SqlParser.get[Option[DateTime]](26) ~
			SqlParser.get[Option[DateTime]](27) ~
			SqlParser.get[Option[Double]](28) ~
			SqlParser.get[Option[Double]](29) ~
			SqlParser.get[Option[String]](30) ~
			SqlParser.get[Option[String]](31) ~
			SqlParser.get[Option[Double]](32) ~
			SqlParser.get[Option[Boolean]](33) ~
			SqlParser.get[Option[Boolean]](34) map {
			// The ~ pattern unpacks left to right, so each name here is bound by column position;
			// most columns share a type, so swapping two would still compile and misplace data.
			case surveyName ~ year ~ userType ~ username ~ siret ~ codification ~ point ~ sampleType ~ sampleNature ~ municipalityCode ~ municipalityName ~ x ~ y ~ projectionType ~ cadastralParcel ~parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ pump ~ counter ~ measureType ~ measureDate ~ measureDateEnd ~ measure ~ readingCoefficient ~ repPump ~ repCounter ~ workDepth ~ pam ~ prescriptions =>
				ExportConsumptionSurvey(surveyName, year, userType, username, siret, codification, point, sampleType, sampleNature, municipalityCode, municipalityName, x, y, projectionType, cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge, pump, counter, measureType, measureDate, measureDateEnd, measure, readingCoefficient, repPump, repCounter, workDepth, pam, prescriptions)
		}
	}

	/**
	 * Titles match the cells of toExportData only by position, 34 of each, so adding or moving one
	 * title without its cell shifts every later column.
	 */
	def getHeaders(): Seq[String] = {
		Seq("Enquête", "Année_Réel", "Type_Usager", "Nom_Usager", "SIRET", "ID_Usager", "ID_Point_Prélèvement", "PAM",
			"Prescriptions Particulières", "Type_Prélèvement", "Nature_Prélèvement", "Code_INSEE_Commune",
			"NOM_Commune", "X", "Y", "Type de projection", "Code_Parcelle", "Parcelle", "Section","BV", "ID_UG", "Libellé_UG",
			"ID_SUG", "Libellé_SUG", "ID_EP", "%_Affectation_EP", "ID_DC", "%_Affectation_DC",
			"Index_ou_Volume_Estimé", "Date_Début", "Date_Fin", "Volume", "Coefficient_Lecture_DC", "Profondeur_Ouvrage")
	}
}
