/*
 * Assembles the data model for a blank declaration document for one exploitation and survey, along
 * with a PDF file name and the survey year. getEmptyDeclaration loads the declaration, its
 * exploitation and its survey. createEmptyDeclaration then gathers the operator, legal user,
 * sampling points, various users and volume data into an EditionDeclaration. Each kept sampling
 * point is expanded by getDeclarationInstallations, which looks up geography, reference labels and
 * sharing counts, and hands pumps and counters to getEquipments. Several helpers put in one
 * default-constructed element when their input is empty, and many lookups call get on Options, so
 * they throw when an expected record is absent.
 */
package controllers.fileExport

import java.sql.Connection

import anorm._
import dao.itf.AgriDao
import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration._
import domain.edition.agri.declaration.samplingPoint._
import javax.inject.Inject
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.exploitation.domain.{ExploitationSamplingPointWithLinks, ExploitationWithLinks}
import fr.aquasys.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.materiel.domain.model.counter.Counter
import fr.aquasys.daeau.materiel.domain.model.pump.Pump
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import dao.itf.{CityDao, ContactDao}
import fr.aquasys.daeau.referentials.contact.Contact
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import org.joda.time.DateTime
import fr.aquasys.rabbitmq.util.LogUtil
import anorm.SqlParser._
import play.api.db.Database
import util.EditionUtil

/**
 * The injected DAOs and database are the only state. logUtil is declared implicit, so it is
 * available implicitly throughout the class.
 */
class EmptyDeclarationEdition @Inject() (
    implicit logUtil: LogUtil,
    database: Database,
    agriDao: AgriDao,
    declarationDao: DeclarationDao,
    exploitationDao: ExploitationDao,
    contributorsDao: ContributorsDao,
    managementUnitsDao: ManagementUnitsDao,
    sandreCodeDao: SandreCodeDao,
    contactDao: ContactDao,
    installationDao: InstallationDao,
    variousMaterielTypeDao: VariousMaterielTypeDao,
    cityDao: CityDao,
    agriTankDao: AgriTankDao
){

  /**
   * Returns the model, the target file name and the survey year. It throws NoSuchElementException
   * when the declaration, its idExploitation, the exploitation or the survey year is absent.
   * Survey.parser.single fails unless exactly one survey row matches. Example: codification "E12"
   * and year 2023 give "E12_2023.pdf", and a missing codification gives "_2023.pdf".
   */
  def getEmptyDeclaration(idDeclaration: Long): (EditionDeclaration, String, Int) = {
    val declaration: DeclarationWithLinks = declarationDao.getDeclaration(idDeclaration).get
    val exploitation: Option[ExploitationWithLinks] =
      exploitationDao.getExploitation(declaration.idExploitation.get)
    val survey: Survey = database.withConnection{ implicit c: Connection =>
      SQL"""select * from agri_enquetes where id = ${declaration.idSurvey}""".as(Survey.parser.single)
    }
    // Formats the survey end date for display; it stays None when the survey has no end date.
    val endDate = survey.endDate.map(endDate => endDate.toString("dd/MM/YYYY"))
    val targetName = s"${exploitation.get.codification.getOrElse("")}_${survey.year.get}.pdf"

    (createEmptyDeclaration(declaration, exploitation.get, endDate, survey), targetName, survey.year.get)
  }

  def createEmptyDeclaration(declaration: DeclarationWithLinks, exploitation: ExploitationWithLinks,
    endDate: Option[String], survey: Survey): EditionDeclaration = {
    // The operator code must be present and fit in an Int, and a contributor with that id must
    // exist, otherwise get throws.
    val operator = contributorsDao.getWithId(exploitation.operatorCode.get.toInt).get
    // The first linked contributor whose contributorType is -1 supplies its contactCode. A missing
    // type defaults to -2, so it never matches. With no such contributor, no contact code or no
    // links at all, the operator's legalRepresentative is used instead.
    val legalUserId: Option[Long] = if (exploitation.link_contributors.getOrElse(Nil).nonEmpty) {
      exploitation.link_contributors.get.find(_.contributorType.getOrElse(-2) == -1) match {
        case Some(contact) =>
          contact.contactCode match {
            case Some(id) => Some(id)
            case None     => operator.legalRepresentative
          }
        case None => operator.legalRepresentative
      }
    }
    else
      operator.legalRepresentative
    // A legal user is only put on the document when the operator's structureType is not 1 and the
    // contact exists. Otherwise it is None, which getUser turns into no legal representative name.
    val legalUserEdition =
      legalUserId match {
        case Some(id) =>
          val legalUser = contactDao.get(id.toInt)
          if (!operator.structureType.contains(1) && legalUser.isDefined)
            Some(Seq(new EditionLegalUser(legalUser.get)))
          else
            None
        case None => None
      }
    // Survey type 1, also the default when missing, targets the previous year. Example: year 2024
    // with type 1 gives yearReal 2023, and any other type gives 2024. yearReal drives the
    // sampling, equipment and real-volume queries, while the antifreeze volumes use the survey id.
    val yearReal = survey.surveyType.getOrElse(1) match {
      case 1 => survey.year.get - 1
      case _ => survey.year.get
    }

    new EditionDeclaration(
      declaration,
      operator,
      exploitation,
      endDate,
      Some(getDeclarationInstallations(exploitation, declaration, yearReal)),
      Some(getUser(operator, survey, legalUserEdition)),
      legalUserEdition,
      Some(getVariousUsers(exploitation.link_contributors.getOrElse(Nil))),
      Some(agriDao.getRealVolumesData(exploitation.idExploitation, yearReal)),
      Some(agriDao.getRealVolumesAntifreeze(exploitation.idExploitation, survey.idSurvey)),
      survey.year,
      None,
      None,
      None,
      None
    )
  }

  /**
   * Keeps sampling points whose stateCode is not 3 (a missing state counts as 1) and whose end
   * date is absent or not yet passed. Management units are loaded once per call and searched in
   * memory for every point.
   */
  def getDeclarationInstallations(exploitation: ExploitationWithLinks, declarationWithLinks: DeclarationWithLinks,
    yearReal: Int): Seq[EditionSamplingPoint] = {
    val managementUnits = managementUnitsDao.getAllManagementUnits
    exploitation.link_samplings.getOrElse(Nil).filter(p => p.stateCode.getOrElse(1) != 3 &&
      (p.endDate.isEmpty || p.endDate.isDefined && p.endDate.get.getMillis >= new DateTime().getMillis)).map {
      samplingPoint: ExploitationSamplingPointWithLinks =>
        val currentInstallation: InstallationWithLinks =
          // Each kept sampling point needs an idInstallation and an existing installation, or get
          // throws.
          installationDao.getWithLinks(samplingPoint.idInstallation.get.toInt).get

        // Uses only the first geo link and joins parcel and section with a space. Missing parts
        // become empty, so parcel "12" without a section yields "12 ".
        val infoGeo = {
          if (currentInstallation.link_geo.isDefined && currentInstallation.link_geo.get.nonEmpty) {
            val geo = currentInstallation.link_geo.get.head
            val parcel = geo.parcel.getOrElse("")
            val section = geo.section.getOrElse("")
            s"$parcel $section"
          }
          else {
            ""
          }
        }
        // With no sample, a placeholder whose idInstallation is -1 stands in. The checks below
        // test that -1 to skip every sample-based lookup.
        val sampleDetails: InstallationSample =
          if (samplingPoint.link_samples.isDefined && samplingPoint.link_samples.get.nonEmpty)
            samplingPoint.link_samples.get.head
          else
            new InstallationSample(-1L, None, None, None, None, None, None, None, None, None, None, None, None, None)

        // Both codes are matched against the units' managementCode field; a missing code or no
        // match yields None.
        val (managementUnit, subManagementUnit) = (
          if (currentInstallation.managementCode.isDefined) {
            managementUnits.find(mu => mu.managementCode == currentInstallation.managementCode.get)
          } else {
            None
          },
          if (currentInstallation.subManagementCode.isDefined) {
            managementUnits.find(mu => mu.managementCode == currentInstallation.subManagementCode.get)
          } else {
            None
          }
        )
        val (
          watershed,
          aquifer,
          dbLisa,
          dbSandreCodeLisa,
          codificationAE,
          nbSharedPoint,
          sharedLabel
        ) =
          // Runs one transaction per sampling point for the reference lookups. Each singleOpt
          // gives None when no row matches.
          database.withTransaction { implicit c =>
            val watershed =
              if (sampleDetails.idInstallation != -1L && sampleDetails.bvCode.isDefined)
                SQL"""select nom from bassins_versants where codebv = ${sampleDetails.bvCode.get}""".as(scalar[String].singleOpt)
              else
                None
            val aquifer =
              if (sampleDetails.idInstallation != -1L && sampleDetails.accompanyingAquiferCode.isDefined)
                SQL"""select libelle from aquiferes where codeaquifere = ${sampleDetails.accompanyingAquiferCode.get}""".as(scalar[String].singleOpt)
              else
                None
            val dbLisa =
              if (sampleDetails.idInstallation != -1L && sampleDetails.lisaDbCode.isDefined)
                // Builds the label as the Sandre code and the entity name joined by " - ". The
                // next query fetches the code alone.
                SQL"""select code_sandre || ' - ' || nom from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}""".as(scalar[String].singleOpt)
              else
                None
            val dbSandreCodeLisa =
              if (sampleDetails.idInstallation != -1L && sampleDetails.lisaDbCode.isDefined)
                SQL"""select code_sandre from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}""".as(scalar[String].singleOpt)
              else
                None
            val (nbSharedPoint, sharedLabel) =
              // Sharing figures are only computed for a real sample. The utility returns a count
              // and a label for the point in yearReal, relative to this exploitation.
              if (sampleDetails.idInstallation != -1L) {
                val (nb, label) = EditionUtil.getNbSharedExploitationForPoint(sampleDetails.idInstallation,
                  yearReal, exploitation.idExploitation)
                (Some(nb), Some(label))
              }
              else
                (None, None)
            // Taken directly from the sample's sandreCode, so the placeholder sample gives None.
            val codificationAE =
              sampleDetails.sandreCode
            (
              watershed,
              aquifer,
              dbLisa,
              dbSandreCodeLisa,
              codificationAE,
              nbSharedPoint,
              sharedLabel
            )
          }
        // Equipment is fetched in its own transaction, after the reference lookups, and receives
        // the watershed and the cadastre string built above.
        val (equipments, countingEquipments) =
          getEquipments(samplingPoint.idInstallation.get, watershed, Some(infoGeo), currentInstallation, Some(sampleDetails),
            yearReal, exploitation.operatorCode.get)
        // Management unit names fall back to Some("") when no unit was found. link_sampleCasings
        // and link_sampleTanks must be defined, or get throws. The use section is always a single
        // default EditionUse.
        new EditionSamplingPoint(
          samplingPoint,
          currentInstallation,
          Some(sampleDetails),
          declarationWithLinks,
          Some(infoGeo),
          watershed,
          aquifer,
          None,
          if(managementUnit.isDefined) managementUnit.get.name else Some(""),
          if(subManagementUnit.isDefined) subManagementUnit.get.name else Some(""),
          dbLisa,
          dbSandreCodeLisa,
          codificationAE,
          nbSharedPoint,
          sharedLabel,
          Some(getOwner(currentInstallation.ownerCode)),
          Some(getSamplingWorks(samplingPoint.link_sampleCasings.get)),
          Some(getWaterStorages(samplingPoint.link_sampleTanks.get)),
          Some(Seq(new EditionUse())),
          Some(equipments),
          Some(countingEquipments)
        )
    }
  }

  /**
   * An empty list still yields one blank sampling work, so the section is never empty.
   */
  def getSamplingWorks(sampleCasings: Seq[SampleCasing]): Seq[EditionSamplingWork] = {
    if(sampleCasings.isEmpty)
      Seq(new EditionSamplingWork)
    else
      sampleCasings.map(new EditionSamplingWork(_))
  }

  /**
   * Loads every contact and searches in memory. An unknown id falls back to Contact(0), and an
   * absent id gives an owner built from Some(-1).
   */
  def getOwner(idOwner: Option[Int]): Seq[EditionOwner] = {
    val contacts: Seq[Contact] = contactDao.getAll
    if (idOwner.isDefined) {
      val ownerContact: Contact = contacts.find(_.id == idOwner.get).getOrElse(new Contact(0))
      Seq(new EditionOwner(ownerContact)(sandreCodeDao, cityDao))
    } else {
      Seq(new EditionOwner(Some(-1)))
    }
  }

  /**
   * An empty list yields one blank water storage; otherwise each tank is converted with the Sandre
   * code and tank DAOs.
   */
  def getWaterStorages(waterStorages: Seq[SampleTankWithLinks]): Seq[EditionWaterStorage] = {
    if(waterStorages.isEmpty)
      Seq(new EditionWaterStorage)
    else
      waterStorages.map(new EditionWaterStorage(_)(sandreCodeDao, agriTankDao))
  }

  /**
   * Runs entirely in one transaction. All date windows keep rows starting before 31/12/yearReal
   * 23:59:59 and ending after 31/12/(yearReal-1) 23:59:59. For yearReal 2023 that means starting
   * before '31/12/2023 23:59:59' and ending after '31/12/2022 23:59:59'. The year is spliced into
   * the literal with #$, while $ values are bound parameters.
   */
  def getEquipments(idInstallation: Long, watershed: Option[String], cadastre: Option[String], installation: InstallationWithLinks,
                    sample: Option[InstallationSample], yearReal: Int, operatorCode: Long):
    (Seq[EditionEquipment], Seq[EditionCountingEquipment]) = {
    database.withTransaction { implicit c =>
      // Collects the ids of type 7 situations at this installation within the year window. They
      // are then used as ids to load mat_divers rows.
      val equipmentIds = SQL"""select id from mat_divers_situations where codesite = $idInstallation and typesite = 7 and (datesituation is null or datesituation < '31/12/#$yearReal 23:59:59') and (datefinsituation is null or datefinsituation > '31/12/#${yearReal - 1} 23:59:59')""".
        as(scalar[Int].*)
      val equipmentFiltered: Seq[VariousMateriel] =
        // The IN query only runs when there are ids; otherwise the result is an empty sequence.
        if (equipmentIds.nonEmpty) {
          // Keeps equipment with no manager, managed by this operator, or marked as shared.
          SQL"""select * from mat_divers where id in ($equipmentIds) and (codegestionnaire is null or codegestionnaire = $operatorCode or partage is true)""".
            as(VariousMateriel.parser.*)
        }
        else {
          Seq()
        }
      val equipmentFilteredIds = equipmentFiltered.map(_.id)
      val equipmentsPumpDetails: Seq[Pump] =
        if (equipmentFilteredIds.nonEmpty)
          SQL"""select * from mat_pompes where id in ($equipmentFilteredIds)""".
            as(Pump.parser.*)
        else
          Seq()
      // Shared count is 1 when the equipment has an administrator and is not flagged shared;
      // otherwise it is counted by EditionUtil for yearReal. Whether pump details were found
      // decides which EditionEquipment constructor is used.
      val editionEquipments = equipmentFilteredIds.map {
        equipmentId =>
          val pumpVariousMat = equipmentFiltered.find(_.id == equipmentId)
          val pumpDetails = equipmentsPumpDetails.find(_.id == equipmentId)
          val nbShared =
            if (pumpVariousMat.get.administrator.isDefined && !pumpVariousMat.get.isShared.getOrElse(false))
              1
            else
              EditionUtil.getNbSharedExploitationForPump(equipmentId, yearReal)
          if(pumpDetails.isDefined)
            new EditionEquipment(pumpVariousMat.get, pumpDetails.get,
              watershed, cadastre, installation, sample, nbShared)(sandreCodeDao, variousMaterielTypeDao, cityDao)
          else
            new EditionEquipment(pumpVariousMat.get,
              watershed, cadastre, installation, sample, nbShared)(sandreCodeDao, variousMaterielTypeDao, cityDao)
      }
      // (pump id, counter id) pairs
      val parser = get[Int](1) ~ get[Int](2)
      // Runs one query per pump to find type 8 situations whose site is that pump. This produces
      // (pump id, counter id) pairs, so a counter under two pumps appears twice.
      val mapIdPumpsIdCounts: Seq[(Int, Int)] = equipmentFilteredIds.flatMap(
        idPump =>
        SQL"""select $idPump, id from mat_divers_situations where codesite = $idPump and typesite = 8 and (datesituation is null or datesituation < '31/12/#$yearReal 23:59:59') and (datefinsituation is null or datefinsituation > '31/12/#${yearReal - 1} 23:59:59')""".
          as(parser.*).map { case a ~ b => a -> b }
      )
      val equipmentCountingIds = mapIdPumpsIdCounts.map(c => c._2)
      val equipmentsCountingFiltered: Seq[VariousMateriel] =
        if (equipmentCountingIds.nonEmpty) {
          SQL"""select * from mat_divers where id in ($equipmentCountingIds) and (codegestionnaire is null or codegestionnaire = $operatorCode or partage is true)""".
            as(VariousMateriel.parser.*)
        }
        else {
          Seq()
        }
      val equipmentsCountingFilteredIds = equipmentsCountingFiltered.map(_.id)
      // Drops pairs whose counter failed the manager filter above, so every remaining pair has a
      // matching VariousMateriel.
      val mapIdPumpsIdCountsFiltered = mapIdPumpsIdCounts.filter(ids => equipmentsCountingFilteredIds.contains(ids._2))
      val equipmentsCountingDetailedInfos: Seq[Counter] =
        if (equipmentsCountingFilteredIds.nonEmpty)
          // Detail rows are selected by codeinstallation and then paired with a counter by
          // matching their id against the counter id.
          SQL"""select * from mat_comptages where codeinstallation in ($equipmentsCountingFilteredIds)""".
            as(Counter.parser.*)
        else
          Seq()
      val editionCountingEquipments = mapIdPumpsIdCountsFiltered.map {
        mPC =>
          val counter = equipmentsCountingFiltered.find(_.id == mPC._2)
          val counterDetails = equipmentsCountingDetailedInfos.find(_.id == mPC._2)
          // Takes one internal reference with typesite 5 and typecodification 1 valid in the year
          // window, or None.
          val codificationAE =
            SQL"""select referenceinterne from mat_codifications where id = ${mPC._2} and typesite = 5 and typecodification = 1 and (datedebut is null or datedebut < '31/12/#$yearReal 23:59:59') and (datefin is null or datefin > '31/12/#${yearReal - 1} 23:59:59') limit 1""".
              as(scalar[String].singleOpt)
          // These readings use typemesure 2. Each takes the latest reading of the previous year,
          // or the latest one in June, July, August or September of yearReal. For 2023 that is the
          // last 2022 reading plus the latest reading of each of those 2023 months.
          val lastIndexPrevYear =
            SQL"""select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${yearReal - 1} order by datemesure desc limit 1""".
              as(scalar[Double].singleOpt)
          val lastIndexJune =
            SQL"""select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = $yearReal and EXTRACT(MONTH from datemesure) = 6 order by datemesure desc limit 1""".
              as(scalar[Double].singleOpt)
          val lastIndexJuly =
            SQL"""select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = $yearReal and EXTRACT(MONTH from datemesure) = 7 order by datemesure desc limit 1""".
              as(scalar[Double].singleOpt)
          val lastIndexAug =
            SQL"""select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = $yearReal and EXTRACT(MONTH from datemesure) = 8 order by datemesure desc limit 1""".
              as(scalar[Double].singleOpt)
          val lastIndexSept =
            SQL"""select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = $yearReal and EXTRACT(MONTH from datemesure) = 9 order by datemesure desc limit 1""".
              as(scalar[Double].singleOpt)
          val nbShared =
            if (counter.get.administrator.isDefined && !counter.get.isShared.getOrElse(false))
              1
            else
              EditionUtil.getNbSharedExploitationForCounter(mPC._2, yearReal)
          // The detailed constructor also receives the open connection c, so it runs inside this
          // transaction.
          if (counterDetails.isDefined)
            new EditionCountingEquipment(counter.get, counterDetails.get,
              codificationAE, Seq(), mPC._1,
              nbShared, None, lastIndexPrevYear,
              lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept)(variousMaterielTypeDao, sandreCodeDao, c)
          else
            new EditionCountingEquipment(counter.get,
              codificationAE, mPC._1, lastIndexPrevYear,
              lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept, nbShared)(variousMaterielTypeDao, sandreCodeDao)
      }

      val emptyEditionCountingEquipments = Seq(new EditionCountingEquipment)
      val emptyEditionEquipments = Seq(new EditionEquipment)
      // Counters are only returned alongside equipment. Because counters come from the filtered
      // pumps, empty equipment always yields both placeholder lists.
      if(editionEquipments.nonEmpty && editionCountingEquipments.nonEmpty)
        (editionEquipments, editionCountingEquipments.toSeq)
      else if(editionEquipments.nonEmpty)
        (editionEquipments, emptyEditionCountingEquipments)
      else
        (emptyEditionEquipments, emptyEditionCountingEquipments)
    }
  }

  /**
   * A birthdate is only looked up when structureType is 1 and a legal representative is set; it is
   * None if that contact is missing.
   */
  def getUser(operator: ContributorWithLinks, survey: Survey, legalUserEdition: Option[Seq[EditionLegalUser]]): Seq[EditionUser] = {
    val birthdate = if (operator.structureType.contains(1) && operator.legalRepresentative.isDefined) {
      contactDao.get(operator.legalRepresentative.get.toInt) match {
        case Some(c:Contact) => c.birthdate
        case None            => None
      }
    } else {
      None
    }
    // PACAGE and interlocutor codes are the operator's codifications of types 1 and 5 valid at the
    // current time, not in yearReal. The organization is the contributor referenced by the survey.
    val (pacage, interlocutorAE, organization) = database.withConnection { implicit c =>
      (
        SQL"""select codification from intervenants_codifications where typecodification = 1 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1""".
          as(scalar[String].singleOpt),
        SQL"""select codification from intervenants_codifications where typecodification = 5 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1""".
          as(scalar[String].singleOpt),
        SQL"""select * from intervenants where codeintervenant = ${survey.contributorId} limit 1""".
          as(Contributor.parser.singleOpt)
      )
    }
    // None when no legal user was found, the first legal user's name otherwise, and Some("") for
    // an empty list.
    val legalRepName = legalUserEdition match {
      case None => None
      case Some(legalRep) => if (legalRep.nonEmpty) legalRep.head.nameLegalUser else Some("")
    }
    Seq(new EditionUser(operator, pacage, birthdate, interlocutorAE, organization, legalRepName))
  }

  /**
   * An empty input yields one placeholder built on Contact(-1). Otherwise each contributor needs a
   * contactCode, or get throws. Contributors with no matching contact are dropped, so the result
   * can still be empty.
   */
  def getVariousUsers(variousUsers: Seq[ExploitationContributor]): Seq[EditionVariousUser] = {
    val contacts: Seq[Contact] = contactDao.getAll
    if(variousUsers.isEmpty)
      Seq(new EditionVariousUser(new Contact(-1)))
    else
      variousUsers.flatMap{ vu =>
        contacts.find(p => p.id == vu.contactCode.get).map{ vud =>
          new EditionVariousUser(vu, vud)
        }
      }
  }
}
