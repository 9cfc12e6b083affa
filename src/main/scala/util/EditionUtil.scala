/*
 * Helpers for agricultural declaration editions. They look up default document model names from
 * survey parameters and compute counter volumes from index readings, material chronicles or a
 * database function. They also format Sandre codes and count how many farms share a counter, pump
 * or withdrawal point in a survey year. The SQL methods run Anorm queries on the caller's implicit
 * Connection; the other helpers use only their arguments, and no method depends on another being
 * called first.
 */
package util

import java.sql.Connection

import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import domain.output.PointShared
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode

object EditionUtil {

	import anorm._
	import anorm.SqlParser.scalar

	/**
	 * Maps modelType to a parameter key, so any value other than the three listed raises a
	 * MatchError. It then reads that key's value for the survey the declaration belongs to.
	 * singleOpt yields None on no row and throws on several; the None case is logged and returned
	 * as an empty string.
	 */
	def getDefaultModelName(idDeclaration: Long, modelType: String)(implicit c: Connection, logUtil: LogUtil): String = {

		val paramLabel = modelType match {
			case ("agriSynthese") => "defaultModelSynthese"
			case ("agriDeclaration") => "defaultModelDeclaration"
			case ("agriNotification") => "defaultModelNotification"
		}

		SQL"""select aep.valeur
				from agri_enquetes_parametres aep
				where aep.identifiant = $paramLabel
				  and aep.idenquete = (select ad.enqueteid from agri_declarations ad where ad.id = $idDeclaration);""".as(scalar[String].singleOpt) match {
			case Some(defaultModelName) => defaultModelName
			case None => {
				logUtil.error(s"No default $modelType model set for declaration $idDeclaration")
				""
			}
		}
	}

	/**
	 * Same lookup, but the survey is the one of type 1 for the given year in which the
	 * exploitation has a declaration. If several match, the one with the latest end date is kept.
	 */
	def getDefaultModelName(year: Long, idExploitation: Long, modelType: String)(implicit c: Connection, logUtil: LogUtil): String = {

		val paramLabel = modelType match {
			case ("agriSynthese") => "defaultModelSynthese"
			case ("agriDeclaration") => "defaultModelDeclaration"
			case ("agriNotification") => "defaultModelNotification"
		}

		SQL"""select aep.valeur
					from agri_enquetes_parametres aep
					where aep.identifiant = $paramLabel
					  and aep.idenquete = (select ae.id
							   from agri_enquetes ae
							   where ae.annee = $year
								 and ae.typeenquete = 1
								 and ae.id in (select ad.enqueteid from agri_declarations ad where ad.codeexploitation = $idExploitation)
							   order by ae.datefin desc
						   limit 1);
				""".as(scalar[String].singleOpt) match {
			case Some(defaultModelName) => defaultModelName
			case None => {
				logUtil.error(s"No default notification model set for idExploitation $idExploitation and year $year")
				""
			}
		}

	}

	/**
	 * Parses an object such as {"type":"x","ids":[1,2]} into ("x", Seq(1, 2)); the read fails if
	 * either field is missing or has the wrong type.
	 */
	val idExploitationAndIdSurveyReads: Reads[(String, Seq[Int])] = (
			(JsPath \ "type").read[String] and
			(JsPath \ "ids").read[Seq[Int]]
			).tupled

	/**
	 * Returns None when no code is given, when no mode has that id, or when the matching mode has
	 * no name.
	 */
	def getIrrigationModeLabel(irrigationModes : Seq[TypeIrrigation], codeIrrigationMode : Option[Long]) : Option[String] = {
		codeIrrigationMode match {
			case None => None
			case Some(code) => irrigationModes.find(_.id == code).flatMap(_.name)
		}
	}

	/**
	 * Delegates to the database function f_calc_volume_reel over the calendar year before year.
	 * For example, 2024.0 gives 2023-01-01 00:00 to 2023-12-31 23:59:59.059 in the JVM default
	 * time zone. Any fractional part of year is dropped, and an absent coefficient is bound as SQL
	 * null.
	 */
	def getTotalIndexByReadMode(
		idMat: Long, year : Double, readingCoeffCountingEquipment : Option[Double]
	)(implicit c : Connection) : Option[Double] = {
		// Real volume over the whole previous year
		val minDate = new DateTime().withDate(year.toInt - 1, 1, 1).withTimeAtStartOfDay()
		val endDate = new DateTime().withDate(year.toInt - 1, 12, 31).withTime(23, 59, 59, 59)
		SQL"""
            select f_calc_volume_reel(
              ${idMat.toInt},
              $readingCoeffCountingEquipment,
              ${minDate.toDate},
              ${endDate.toDate}
            )
        """.as(scalar[Double].singleOpt)
	}

	/**
	 * Needs at least two readings for this material, otherwise it returns None. Readings are
	 * sorted by date and the first is taken from the last, with a missing index counting as 0. For
	 * example, readings of 100 then 250 with coefficient 2 give Some(300.0), and no coefficient
	 * means 1. A reading without a date throws when sorted.
	 */
	def getTotalIndex(idMat : Long, readingCoeffCountingEquipment : Option[Double], link_count_index : Option[Seq[EditionCountIndex]])(implicit c : Connection) : Option[Double] = {
		if(link_count_index.isDefined) {
			val indexMat = link_count_index.get.filter(index => index.idMat == idMat)
			if(indexMat.length > 1) {
				val ordered = indexMat.sortWith(_.date.get.getMillis < _.date.get.getMillis)
				return Some((ordered.last.indexCountDb.getOrElse(0.0) - ordered.head.indexCountDb.getOrElse(0.0)) * readingCoeffCountingEquipment.getOrElse(1.0))
			}
		}
		None
	}

	/**
	 * Same computation on chronicles of measure type 2 for this material, with a missing value
	 * counting as 0 and a missing date throwing during the sort.
	 */
	def getTotalIndexChronicles(idMat : Long, readingCoeffCountingEquipment : Option[Double], chronicles : Seq[MaterielChronicle])(implicit c : Connection) : Option[Double] = {
		val indexMat = chronicles.filter(chronicle => chronicle.idMat == idMat && chronicle.measureType == 2)
		if(indexMat.length > 1) {
			val ordered = indexMat.sortWith(_.measureDate.get.getMillis < _.measureDate.get.getMillis)
			Some((ordered.last.value.getOrElse(0.0) - ordered.head.value.getOrElse(0.0)) * readingCoeffCountingEquipment.getOrElse(1.0))
		} else
			None
	}

	/**
	 * Sums the values of measure type 1 chronicles, counting missing values as 0. It always
	 * returns Some, so an empty list gives Some(0.0).
	 */
	def getTotalEstimatedByReadMode(chronicles : Seq[MaterielChronicle]) : Option[Double] = {
		Some(chronicles.filter(chronicle => chronicle.measureType == 1).foldLeft(0.0)(_ + _.value.getOrElse(0.0)))
	}

	def getSandreLabel(sandreCode: Option[SandreCode]): String = {
		sandreCode match {
			case Some(s) => s.name
			case _ => ""
		}
	}
	def getSandreLabelAndReference(sandreCode: Option[SandreCode]): String = {
		sandreCode match {
			// A code without a reference still gets the separator, for example " - Name".
			case Some(s) => s.reference.getOrElse("") + " - " + s.name
			case _ => ""
		}
	}
	def getSandreName(sandreCode: Option[SandreCode]): Option[String] = {
		sandreCode match {
			case Some(s) => Some(s.name)
			case _ => None
		}
	}
	def getSandreReference(sandreCode: Option[SandreCode]): Option[String] = {
		sandreCode match {
			case Some(s) => s.reference
			case _ => None
		}
	}

	/**
	 * The URL_UTILS environment variable is concatenated as-is with "/PHOTOS/" and the file name,
	 * with no check or encoding.
	 */
	def getPicturesUrl(pictureName:String): String = {
		val envPictureDirectory = System.getenv("URL_UTILS") + "/PHOTOS/"
		envPictureDirectory + pictureName
	}
	/**
	 * Counts distinct exploitations that declared in a survey of year and that are linked, with
	 * state other than 3, to a point. That point must host a type-7 site which is itself the site
	 * of counter idCounter (type 8). Every link and situation must overlap the window from 1
	 * January of year - 1 to the end of year; open-ended dates count as overlapping. Here #$
	 * splices year as raw text into the date literals, so 2024 gives '01/01/2023' and '31/12/2024
	 * 23:59:59'. count always yields one row, which single requires.
	 */
	def getNbSharedExploitationForCounter(idCounter: Int, year: Int)(implicit c: Connection): Int = {
		SQL"""select count(distinct aepp.codeexploitation)
            from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
							 ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
            where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
                 AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
               and aepp.codeetat <> 3
               and aepp.codeinstallation in (select distinct codesite
                                             from mat_divers_situations situ_pompes
                                             where situ_pompes.typesite = 7
                                               AND ((situ_pompes.datesituation is null OR
                                                     situ_pompes.datesituation <= '31/12/#$year 23:59:59')
                                                 AND (situ_pompes.datefinsituation is null OR
                                                      situ_pompes.datefinsituation >= '01/01/#${year - 1}'))
                                               and situ_pompes.id in (select distinct codesite
                                                                      from mat_divers_situations situ_compteurs
                                                                      where situ_compteurs.typesite = 8
                                                                        and id = $idCounter
                                                                        AND ((situ_compteurs.datesituation is null OR
                                                                              situ_compteurs.datesituation <= '31/12/#$year 23:59:59')
                                                                          AND (situ_compteurs.datefinsituation is null OR
                                                                               situ_compteurs.datefinsituation >= '01/01/#${year - 1}'))));""".as(scalar[Int].single)
	}
	/**
	 * Returns the repartition followed by a percent sign, such as "40%", or an empty string when
	 * repartition is null. The result is None only when no matching row exists; limit 1 keeps a
	 * single row if there are several.
	 */
	def getExploitMatRepartition(idExploitation: Long, typeLink: Int, idElement1: Long, idElement2: Long)(implicit c: Connection): Option[String] = {
		val percent = '%'
		SQL"""select case
				   when repartition is null then ''
				   else repartition || '#$percent' end
           		from agri_repartition_exploitation_materiel where codeexploitation = $idExploitation
					and typelien = $typeLink
					and idelement1 = $idElement1
					and idelement2 = $idElement2 limit 1""".as(scalar[String].singleOpt)
	}
	/**
	 * Same count and date window as the counter variant, but the type-7 situation is matched
	 * directly by the pump id.
	 */
	def getNbSharedExploitationForPump(idPump: Int, year: Int)(implicit c: Connection): Int = {
		SQL"""select count(distinct aepp.codeexploitation)
            from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
                                             ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
            where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
                AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
              and aepp.codeetat <> 3
              and aepp.codeinstallation in (select distinct codesite
                                            from mat_divers_situations situ_pompes
                                            where situ_pompes.typesite = 7
                                              AND ((situ_pompes.datesituation is null OR
                                                    situ_pompes.datesituation <= '31/12/#$year 23:59:59')
                                                AND (situ_pompes.datefinsituation is null OR
                                                     situ_pompes.datefinsituation >= '01/01/#${year - 1}'))
                                              and situ_pompes.id = $idPump);""".as(scalar[Int].single)
	}

	/**
	 * Counts the other exploitations linked to this point in the year's window, leaving out
	 * idExploitation. It also builds labels such as "CODE (MGR), CODE2 ()" from each
	 * exploitation's codification and its manager's type-5 codification. If no row is returned the
	 * result is (0, ""), and a missing label list also becomes "".
	 */
	def getNbSharedExploitationForPoint(idPoint: Long, year: Int, idExploitation: Long)(implicit c: Connection): (Int, String) = {
		SQL"""select count(distinct aepp.codeexploitation) count, string_agg(distinct ae.codification || ' (' || coalesce(ic.codification, '') || ')', ', ') labels
			from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
                                             ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
				inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation and ae.codeexploitation != $idExploitation)
				left join intervenants_codifications ic on (ic.codeintervenant = ae.codegestionnaire and ic.typecodification = 5)
			where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
				AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
			  and aepp.codeetat <> 3
			  and aepp.codeinstallation = $idPoint limit 1;""".as(PointShared.parser.singleOpt) match {
			case Some(res) => (res.nbShared, res.sharedLabel.getOrElse(""))
			case None => (0, "")
		}
	}
}
