/*
 * Reads the declaration, exploitation and survey and builds the blank declaration. On one shared
 * connection it then reads the survey's updated contributors and roles, the provisional uses and
 * the counter readings of the reported year. These are laid over the blank: users, legal and
 * various users, each point's status, uses and volumes, the flattened equipment rows and the
 * real-use rows of getPointsUseReal. The result is a copy of the blank, so every field not
 * overlaid keeps the blank's value.
 */
package controllers.fileExport

import anorm.SqlParser.{bool, get, long, str}
import anorm._
import dao.itf.{CityDao, ContactDao}
import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration._
import domain.edition.agri.declaration.samplingPoint.EditionUse
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import javax.inject.Inject
import play.api.db.Database
import util.EditionUtil
import util.StringUtil.formatThousandNullableDouble

/**
 * Builds the synthesis of a declaration: the blank declaration of EmptyDeclarationEdition, completed with what the
 * exploitant declared in it (updated contributors, state and uses of each point, index readings of the counters)
 * and with one equipment row per point, pump and counter.
 */
class SyntheseEdition @Inject()(implicit database: Database, emptyDeclarationEdition: EmptyDeclarationEdition,
                                declarationDao: DeclarationDao, exploitationDao: ExploitationDao, contactDao: ContactDao,
                                sandreCodeDao: SandreCodeDao, cityDao: CityDao) {

  /**
   * One row of agri_declarations_intervenants_roles_maj. isTemporary picks which column of the
   * updated contributors the id is matched against; a contributorType of -1 makes the role a legal
   * user and any other a various user, and mode "d" keeps the role from adding anyone.
   */
  private case class Role(idContributor: Long, isTemporary: Boolean, mode: String, contributorType: Int)

  private val roleParser = long("codeintervenant") ~ bool("codetemp") ~ str("mode") ~ get[Int]("typeintervenant") map {
    case id ~ temporary ~ mode ~ contributorType => Role(id, temporary, mode, contributorType)
  }

  /**
   * Returns the synthesis, its PDF file name ("A12_2024_synthese.pdf" for codification A12 and year 2024), the
   * survey year and the survey. It throws if the declaration, its exploitation or the survey year is missing.
   */
  def getSynthese(idDeclaration: Int): (EditionDeclaration, String, Int, Survey) = {
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val exploitation = exploitationDao.getExploitation(declaration.idExploitation.get).get
    val survey = database.withConnection { implicit c =>
      // single throws unless exactly one survey row matches.
      SQL"""select * from agri_enquetes where id = ${declaration.idSurvey}""".as(Survey.parser.single)
    }
    // survey.year.get throws when the survey has no year. For year N of type 1 (or no type),
    // yearReal is N-1: chronicles and real-use indexes read N-1, while the file name and equipment
    // rows keep N.
    val year = survey.year.get
    // As for the blank declaration: a survey of type 1 (or none) reports on the previous year.
    val yearReal = if (survey.surveyType.getOrElse(1) == 1) year - 1 else year
    // The end date is passed as dd/MM/YYYY text, or None when the survey has none.
    val empty = emptyDeclarationEdition.createEmptyDeclaration(declaration, exploitation,
      survey.endDate.map(_.toString("dd/MM/YYYY")), survey)
    val idExploitation = exploitation.idExploitation

    // Every query below runs on this one connection; updated and getPointsUseReal take it
    // implicitly.
    database.withConnection { implicit c =>
      // All updated contributors of the survey, whatever the exploitation; only those of contact
      // type 1 are used here, to replace operators.
      val updatedContributors = SQL"""select * from agri_declarations_intervenants_maj where enqueteid = ${survey.idSurvey}"""
        .as(UpdatedContributorWithLinks.parser.*)
      // Contributors of type 2 are updated or added under their code, or under a temporary code for a new one.
      def updated(role: Role) = SQL"""select * from agri_declarations_intervenants_maj where enqueteid = ${survey.idSurvey}
              and typecontact = 2 and #${if (role.isTemporary) "codetemp" else "codeintervenant"} = ${role.idContributor}"""
        .as(UpdatedContributorWithLinks.parser.singleOpt)
      // No ORDER BY, so the legal and various users added from roles follow the database's row
      // order.
      val roles = SQL"""select * from agri_declarations_intervenants_roles_maj where enqueteid = ${survey.idSurvey}
            and codeexploitation = $idExploitation""".as(roleParser.*)

      // A blank user whose id matches an updated operator is rebuilt from the update, keeping the
      // blank's Sandre code, interlocutor, organization, legal representative and birth date;
      // other users stay as they were.
      val users = empty.link_users.getOrElse(Nil).map { user =>
        updatedContributors.find(u => u.contactType.contains(1) && u.idContributor == user.idUser) match {
          case Some(operator) => new EditionUser(operator, None, user.sandreUser, user.interlocutorAE,
            Some(Contributor(user.organizationName, user.organizationDepartment)), user.legalRepName)
            .copy(birthDateUser = user.birthDateUser)
          case None => user
        }
      }
      // Legal users come from roles of type -1 not in mode "d" that have an updated row; a role
      // without one is dropped. A missing civility becomes -1, and a role whose contact is unknown
      // is built from the update alone. If no role yields a legal user, the blank's legal users
      // are kept.
      val legalUsers = roles.filter(r => r.contributorType == -1 && r.mode != "d").flatMap(role => updated(role).map { legal =>
        contactDao.get(role.idContributor.toInt) match {
          case Some(contact) => EditionLegalUser.toEditionLegalUser(legal, contact.civility.getOrElse(-1).toLong, contact.birthdate)
          case None => new EditionLegalUser(legal)
        }
      }) match {
        case Nil => empty.link_legalUsers.getOrElse(Nil)
        case updatedLegalUsers => updatedLegalUsers
      }
      // The blank's various users are kept except those with id -1 and those a non-temporary role
      // names in any mode, so a role in mode "d" removes a user without adding one. Users built
      // from the other roles are appended: temporary ones from the update alone, the others with
      // their contact as well.
      val variousUsers = empty.link_variousUsers.getOrElse(Nil).filterNot(user =>
        user.idVariousUser.contains(-1) || roles.exists(r => !r.isTemporary && user.idVariousUser.map(_.toLong).contains(r.idContributor))) ++
        roles.filter(r => r.contributorType != -1 && r.mode != "d").flatMap(role => updated(role).map { contributor =>
          if (role.isTemporary) new EditionVariousUser(contributor, role.contributorType)
          else new EditionVariousUser(contributor, contactDao.get(role.idContributor.toInt), role.contributorType)
        })

      val uses = SQL"""select * from agri_prel_usages_previ where enqueteid = ${survey.idSurvey} and idexploitation = $idExploitation
            order by idusageprevi""".as(InstallationUsageProvisional.parser.*)
      // Usage id to optional description; a use whose id is unknown or whose description is null
      // gets no name in editionUses.
      val usageNames = SQL"select idusage, description from agri_usages".as((get[Long](1) ~ get[Option[String]](2)).map {
        case id ~ name => id -> name
      }.*).toMap
      val irrigationModes = SQL"select id, nom from agri_usages_modes_irrigation".as(TypeIrrigation.parser.*)
      // Requested uses are the rows with anneeencours false; realUses keeps the remaining rows of
      // uses, matched by equality of the parsed rows, so rows with anneeencours true or null are
      // real uses.
      val requestedUses = SQL"""select * from agri_prel_usages_previ where enqueteid = ${survey.idSurvey}
            and idexploitation = $idExploitation and anneeencours is false order by idusageprevi""".as(InstallationUsageProvisional.parser.*)
      def editionUses(usesOfPoint: Seq[InstallationUsageProvisional]) = usesOfPoint.map(use => new EditionUse(use,
        use.idUsage.flatMap(usageNames.get).flatten, EditionUtil.getIrrigationModeLabel(irrigationModes, use.irrigationMode)))
      val realUses = uses.filterNot(requestedUses.contains)

      // The declared state of each point: 1 is used, any other state is not.
      val declaredPoints = declaration.link_declarationInstallation.getOrElse(Nil)
      // Counter ids of every point of the blank. The chronicles query is skipped when there are
      // none; its readings, limited to yearReal and ordered by date, are shared by all points
      // below.
      val counterIds = empty.link_samplingPoints.getOrElse(Nil).flatMap(_.link_countingEquipments.getOrElse(Nil)).flatMap(_.idCountingEquipment)
      val chronicles = if (counterIds.isEmpty) Nil else
        SQL"""select idmateriel, typemesure, datemesure, mesure from mat_chroniques where idmateriel in ($counterIds)
              and extract(year from datemesure) = $yearReal order by datemesure""".as(MaterielChronicle.parser.*)

      val points = empty.link_samplingPoints.getOrElse(Nil).map { point =>
        // A point with no declared state counts as used, since forall is true on None.
        val used = declaredPoints.find(p => point.idInstallation.contains(p.idInstallation)).forall(_.stateCode.contains(1))
        val countingEquipments = point.link_countingEquipments.getOrElse(Nil).map(counter => counter.idCountingEquipment match {
          case Some(id) =>
            // Counters without an id stay as they were; the others get an index total from the
            // chronicles and their reading coefficient, and an estimate from their own chronicles
            // only.
            val totalIndex = EditionUtil.getTotalIndexChronicles(id, counter.readingCoeffCountingEquipment.map(_.toDouble), chronicles)
            counter.copy(totalIndexDb = totalIndex, totalIndex = formatThousandNullableDouble(totalIndex),
              totalEstimatedDb = EditionUtil.getTotalEstimatedByReadMode(chronicles.filter(_.idMat == id)))
          case None => counter
        })
        val equipments = point.link_equipments.getOrElse(Nil).map(equipment => equipment.idEquipment match {
          case Some(id) =>
            // A pump's volume sums its counters' index totals: counters at 120 and 80 give 200,
            // and it stays None when no counter has a total. point.idInstallation.get throws for a
            // point with an identified pump but no installation id.
            val counters = countingEquipments.filter(_.idPump.contains(id))
            val totalVolume = counters.flatMap(_.totalIndexDb).reduceOption(_ + _)
            equipment.copy(assignementRate = EditionUtil.getExploitMatRepartition(idExploitation, 1, point.idInstallation.get, id),
              totalVolumeDb = totalVolume, totalVolume = formatThousandNullableDouble(totalVolume),
              totalVolumeEstimatedDb = counters.flatMap(_.totalEstimatedDb).reduceOption(_ + _))
          case None => equipment
        })
        // Uses go to the point whose installation id they carry; a point without an installation
        // id gets empty lists.
        point.copy(statusUse = Some(if (used) "Utilisé" else "Non Utilisé"),
          link_uses = Some(editionUses(realUses.filter(_.idInstallation.exists(point.idInstallation.contains)))),
          link_requested_uses = Some(editionUses(requestedUses.filter(_.idInstallation.exists(point.idInstallation.contains)))),
          link_equipments = Some(equipments), link_countingEquipments = Some(countingEquipments))
      }

      val groundTypes = sandreCodeDao.getSandreList("USAGES.TYPES_SOLS")
      val volumes = empty.link_volumes.getOrElse(Nil)
      val antifreezeUses = empty.link_antifreezeUses.getOrElse(Nil)
      // Gives one row per point without a pump, one per pump without a counter, and one per
      // counter otherwise. A point with two pumps, the first with three counters and the second
      // with none, gives four rows. Pumps need an id; antifreeze sums the point's requested
      // antifreeze volumes, None when there are none.
      val equipmentsInst = points.flatMap { point =>
        val volume = volumes.find(v => point.idInstallation.contains(v.idInstallation))
        val antifreeze = antifreezeUses.filter(_.idInstallation.exists(point.idInstallation.contains))
          .flatMap(_.requestedVolume).reduceOption(_ + _)
        point.link_equipments.getOrElse(Nil).filter(_.idEquipment.isDefined) match {
          case Nil => Seq(new EditionEquipmentInst(point, None, volume, groundTypes, survey.year, antifreeze))
          case pumps => pumps.flatMap { pump =>
            point.link_countingEquipments.getOrElse(Nil).filter(counter => counter.idPump.isDefined && counter.idPump == pump.idEquipment) match {
              case Nil => Seq(new EditionEquipmentInst(point, pump, None, volume, groundTypes, survey.year, antifreeze))
              case counters => counters.map(counter =>
                new EditionEquipmentInst(point, pump, Some(counter), volume, groundTypes, survey.year, antifreeze))
            }
          }
        }
      }

      // Only real uses reach getPointsUseReal.
      val pointsUseReal = getPointsUseReal(realUses.map(_.idProvisionalUsage), yearReal)
      // Three requested uses on two installations asking 100 and 200, the third with no volume,
      // give 3, 2 and 300 formatted.
      val summary = EditionUseRequestedSummary(Some(requestedUses.size), Some(requestedUses.flatMap(_.idInstallation).distinct.size),
        formatThousandNullableDouble(Some(requestedUses.flatMap(_.requestedVolume).sum)))

      (empty.copy(link_samplingPoints = Some(points), link_users = Some(users),
        link_legalUsers = Some(legalUsers.map(legalUser => users.headOption.map(new EditionLegalUser(legalUser, _)).getOrElse(legalUser))),
        link_variousUsers = Some(variousUsers), link_equipmentsInst = Some(equipmentsInst),
        link_pointsUseReal = Some(pointsUseReal), useRequestedSummary = Some(summary), comment = declaration.comment),
        s"${exploitation.codification.getOrElse("")}_${year}_synthese.pdf", year, survey)
    }
  }

  /**
   * One row per real use, with the counters of its point (through the pump situations) and the index readings of
   * yearReal, the year the synthesis reports on. The index total is the real volume of the point's counters over it.
   */
  private def getPointsUseReal(idsUses: Seq[Long], yearReal: Int)(implicit c: java.sql.Connection): Seq[EditionPointUseReal] =
    // With no use ids both queries are skipped and no row is returned.
    if (idsUses.isEmpty) Nil else {
      val counterParser = get[Long](1) ~ get[Long](2) ~ get[Option[Double]](3) map { case use ~ counter ~ coeff => (use, counter, coeff) }
      // For each use, the counters reached through situations of type 7 on its installation and
      // type 8 on those, with the reading coefficient when mat_comptages has one; a use may get
      // several counters or none.
      val counters = SQL"""select apup.idusageprevi, situ_compteurs.id, mco.coefflecture
            from agri_prel_usages_previ apup
                 join mat_divers_situations situ_pompes on situ_pompes.codesite = apup.codeinstallation and situ_pompes.typesite = 7
                 join mat_divers_situations situ_compteurs on situ_compteurs.codesite = situ_pompes.id and situ_compteurs.typesite = 8
                 left join mat_comptages mco on mco.codeinstallation = situ_compteurs.id
            where apup.idusageprevi in ($idsUses)""".as(counterParser.*)
      // One row per use, ordered by id, reaching its counters by the same situation path. Codes,
      // serial numbers and counter types are joined with ", ", the first and last readings of
      // measure type 2 in yearReal are picked by date, and type 1 measures are summed. Column 31
      // holds the use id, read after the parser to match the counters above.
      SQL"""with counters as (
              select apup.idusageprevi, md.id, md.code, md.noserie, getsandrelabel('COMPTEURS.TYPE', mco.typecompteur) typecompteur
                from agri_prel_usages_previ apup
                     join mat_divers_situations situ_pompes on situ_pompes.codesite = apup.codeinstallation and situ_pompes.typesite = 7
                     join mat_divers_situations situ_compteurs on situ_compteurs.codesite = situ_pompes.id and situ_compteurs.typesite = 8
                     join mat_divers md on md.id = situ_compteurs.id
                     left join mat_comptages mco on mco.codeinstallation = md.id
               where apup.idusageprevi in ($idsUses)),
            indexes as (
              select counters.idusageprevi, mc.typemesure, mc.datemesure, mc.mesure from counters
                     join mat_chroniques mc on mc.idmateriel = counters.id and extract(year from mc.datemesure) = $yearReal)
            select ai.identifiant, ai.nom, ap.codesandre,
                   (select string_agg(code, ', ') from counters where counters.idusageprevi = apup.idusageprevi),
                   (select string_agg(noserie, ', ') from counters where counters.idusageprevi = apup.idusageprevi),
                   (select string_agg(typecompteur, ', ') from counters where counters.idusageprevi = apup.idusageprevi),
                   (select cast(mesure as text) from indexes i where i.idusageprevi = apup.idusageprevi and typemesure = 2 order by datemesure limit 1),
                   (select cast(mesure as text) from indexes i where i.idusageprevi = apup.idusageprevi and typemesure = 2 order by datemesure desc limit 1),
                   null,
                   (select sum(mesure) from indexes i where i.idusageprevi = apup.idusageprevi and typemesure = 1),
                   'X : ' || coalesce(cast(ai.x as text), '') || ' / Y : ' || coalesce(cast(ai.y as text), ''),
                   com.nom, (select concat(parcelle, ' ', section) from lien_installations_info_geo g where g.codeinstallation = ai.codeinstallation limit 1),
                   ai.localisation, cult.nom, getsandrelabel('USAGES.TYPES_SOLS', apup.typesol), cast(apup.profondeursol as text),
                   cast(apup.besoinsol as text), getsandrelabel('USAGES.TYPE_IRRIGATION', au.typeirrigation), mode.nom,
                   apup.surface, apup.nbrotation, apup.volumedemandeannuel, apup.volumeetiage, apup.commentaire,
                   null, null, null, null, null, apup.idusageprevi
              from agri_prel_usages_previ apup
                   join aep_installations ai on ai.codeinstallation = apup.codeinstallation
                   left join agri_prel ap on ap.codeinstallation = apup.codeinstallation
                   left join communes com on com.codecommune = ai.codecommune
                   left join agri_usages au on au.idusage = apup.idusage
                   left join agri_cultures cult on cult.id = apup.idculture
                   left join agri_usages_modes_irrigation mode on mode.id = apup.modeirrigation
             where apup.idusageprevi in ($idsUses)
             order by apup.idusageprevi""".as((EditionPointUseReal.parser ~ get[Long](31)).*).map { case point ~ idUse =>
        // A use's index total sums its counters' totals; with no counter, or none returning a
        // total, it is None.
        val totalIndex = counters.filter(_._1 == idUse)
          // getTotalIndexByReadMode reads the year before the one it is given.
          .flatMap { case (_, idCounter, coeff) => EditionUtil.getTotalIndexByReadMode(idCounter, yearReal + 1, coeff) }.reduceOption(_ + _)
        // Text fields are formatted from their numeric values, the irrigated area with decimals.
        point.copy(totalIndexDb = totalIndex, totalIndex = formatThousandNullableDouble(totalIndex),
          totalEstim = formatThousandNullableDouble(point.totalEstimDb),
          irrigatedArea = formatThousandNullableDouble(point.irrigatedAreaDb, withDecimal = true),
          volumeAsked = formatThousandNullableDouble(point.volumeAskedDb),
          volumeLowWaterAsked = formatThousandNullableDouble(point.volumeLowWaterAskedDb))
      }
    }
}
