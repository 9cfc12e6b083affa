/*
 * Flattens one sampling point (an installation with its optional sample) into a single JSON-ready
 * record for a declaration edition, with codes already turned into labels. Three auxiliary
 * constructors fill it from an installation, an optional sample, a declaration and values the
 * caller has already resolved. Each looks up labels through the implicit SandreCodeDao and the
 * city name through the implicit CityDao. The first two constructors set statusUse to "Utilisé"
 * and the third to "Non Utilisé". Only the last two accept requested uses. All three write the x
 * and y coordinates with a decimal comma.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment, EditionOwner, EditionSamplingWork, EditionUse, EditionWaterStorage}
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationSamplingPointWithLinks
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.agri_mobile.survey.domain.{DeclarationInstallationWithLinks, DeclarationWithLinks}
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import dao.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil.{getSandreLabel, getSandreLabelAndReference, getSandreName, getSandreReference}

/**
 * Almost every field is an Option so that a missing value can be written out. nameInstallation and
 * ariditySector default to Some("") and link_requested_uses defaults to None, but the auxiliary
 * constructors pass every field explicitly except, in the first one, link_requested_uses. The
 * link_ sequences are taken as given from the caller and are never looked up here.
 */
case class EditionSamplingPoint(
    idDeclaration                       : Option[Long],
    idExploitation                      : Option[Long],
    idInstallation                      : Option[Long],
    codeInstallation                    : Option[String],
    nameInstallation                    : Option[String] = Some(""),
    ariditySector                       : Option[String] = Some(""),
    cityInstallation                    : Option[String],
    inseeCityInstallation               : Option[String],
    cadastreInstallation                : Option[String],
    localityInstallation                : Option[String],
    xcoordinateInstallation             : Option[String],
    ycoordinateInstallation             : Option[String],
    projectionInstallation              : Option[Double],
    watershedInstallation               : Option[String],
    aquiferInstallation                 : Option[String],
    statusUse                           : Option[String],
    sampleTypeNameInstallation          : Option[String],
    OASISsampleTypeName                 : Option[String],
    sampleNatureNameInstallation        : Option[String],
    resourceNameInstallation            : Option[String],
    ugInstallation                      : Option[String],
    sugInstallation                     : Option[String],
    carthageIdInstallation              : Option[Int],
    carthageNameInstallation            : Option[String],
    carthageReferenceInstallation       : Option[String],
    carthageSandreNameInstallation      : Option[String],
    lisaIdInstallation                  : Option[Int],
    lisaNameInstallation                : Option[String],
    lisaSandreCodeInstallation          : Option[String],
    commentInstallation                 : Option[String],
    codificationAE                      : Option[String],
    nbShared                            : Option[Int],
    sharedLabel                         : Option[String],
    link_owners                         : Option[Seq[EditionOwner]],
    link_samplingWorks                  : Option[Seq[EditionSamplingWork]],
    link_waterStorages                  : Option[Seq[EditionWaterStorage]],
    link_uses                           : Option[Seq[EditionUse]],
    link_equipments                     : Option[Seq[EditionEquipment]],
    link_countingEquipments             : Option[Seq[EditionCountingEquipment]],
    link_requested_uses                 : Option[Seq[EditionUse]] = None

) {
    /**
     * Builds the record from an exploitation sampling point: idExploitation is wrapped in Some,
     * while idInstallation is taken as the Option the sampling point already holds. Because
     * link_requested_uses is not passed, it keeps its default None. When the sample has no
     * sampleType, both the type label and the type reference come out as None, not as a lookup on
     * a placeholder code.
     */
    def this(
        samplingPoint: ExploitationSamplingPointWithLinks,
        installation: InstallationWithLinks,
        sample: Option[InstallationSample],
        declarationWithLinks: DeclarationWithLinks,
        cadastre: Option[String],
        watershed: Option[String],
        aquifer: Option[String],
        resourceName: Option[String],
        ugInstallation: Option[String],
        sugInstallation: Option[String],
        dbLisa: Option[String],
        dbSandreCodeLisa: Option[String],
        codificationAE: Option[String],
        nbShared: Option[Int],
        sharedLabel: Option[String],
        link_owners: Option[Seq[EditionOwner]],
        link_samplingWorks: Option[Seq[EditionSamplingWork]],
        link_waterStorages: Option[Seq[EditionWaterStorage]],
        link_uses         : Option[Seq[EditionUse]],
        link_equipments: Option[Seq[EditionEquipment]],
        link_countingEquipments: Option[Seq[EditionCountingEquipment]]
    )(implicit sandreCodeDao: SandreCodeDao,
        cityDao: CityDao) = {
        // Arguments go to the primary constructor by position, and many neighbouring fields share
        // the type Option[String], so a swapped or missing argument still compiles and silently
        // shifts every later column. The carthage fields each repeat the BDCARTHAGE lookup, so one
        // carthage code costs three DAO calls. The lisa name and sandre code, by contrast, arrive
        // already resolved as dbLisa and dbSandreCodeLisa.
        this(
            Some(declarationWithLinks.idDeclaration),
            Some(samplingPoint.idExploitation),
            samplingPoint.idInstallation,
            installation.code,
            installation.name,
            installation.link_sampleCharacteristics.map(characteristics =>
                if(characteristics.nonEmpty && characteristics.head.droughtSector.isDefined) {
                    // Only the first sample characteristic is read. The result depends on the
                    // characteristics list: no list at all gives None, an empty list or a head
                    // without a drought sector gives Some(""), and otherwise it gives the
                    // SECTEUR_SECHERESSE label of that sector.
                    getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", characteristics.head.droughtSector.get))
                }
                else ""
            ),
            cityDao.getCityName(installation.townCode),
            installation.townCode,
            cadastre,
            installation.location,
            // coordinates are written with a decimal comma
            installation.x.map(_.toString.replace('.', ',')),
            installation.y.map(_.toString.replace('.', ',')),
            installation.projection,
            watershed,
            aquifer,
            Some("Utilisé"),
            sample.flatMap(_.sampleType).map(
                sampleType => getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", sampleType))
            ),
            sample.flatMap(_.sampleType).flatMap(
                sampleType =>
                    sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", sampleType) match {
                        // This becomes OASISsampleTypeName. A code that is found but has no
                        // reference yields None, not "Inconnu".
                        case Some(code) => code.reference
                        // "Inconnu" is used only when the sample has a type that the
                        // TYPE_PRELEVEMENT list does not contain.
                        case None       => Some("Inconnu")
                    }
            ),
            sample.flatMap(
                s => {
                    // The nature label is looked up in a list chosen by sampleType: 1 selects the
                    // _ESO list, 2 selects the _ESU list, and any other value selects the generic
                    // list. A missing sampleNature is looked up as -1. For example, type 2 with
                    // nature 5 becomes the label of code 5 in NATURE_PRELEVEMENT_ESU.
                    s.sampleType match {
                        case Some(1) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
                        case Some(2) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
                        case Some(_) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
                        // A sample with no type gets no nature label at all, even when
                        // sampleNature is set.
                        case None    => None
                    }
                }
            ),
            resourceName,
            ugInstallation,
            sugInstallation,
            sample.flatMap(sample => sample.carthageDbCode),
            sample.flatMap(sample => sample.carthageDbCode).map(
                code => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.carthageDbCode).flatMap(
                code => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.carthageDbCode).flatMap(
                code => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.lisaDbCode),
            dbLisa,
            dbSandreCodeLisa,
            installation.comments,
            codificationAE,
            nbShared,
            sharedLabel,
            link_owners,
            link_samplingWorks,
            link_waterStorages,
            link_uses,
            link_equipments,
            link_countingEquipments
        )
    }

    /**
     * Builds the record from a declaration installation, whose idExploitation and idInstallation
     * are both wrapped in Some. Unlike the first constructor, it computes the sample type label
     * whenever a sample exists, even one without a type. In that case it looks the type up as -1
     * for the label and as 0 for the reference.
     */
    def this(
        declarationInstallation: DeclarationInstallationWithLinks,
        installation: InstallationWithLinks,
        sample: Option[InstallationSample],
        declarationWithLinks: DeclarationWithLinks,
        cadastre: Option[String],
        watershed: Option[String],
        aquifer: Option[String],
        resourceName: Option[String],
        ugInstallation: Option[String],
        sugInstallation: Option[String],
        dbLisa: Option[String],
        dbSandreCodeLisa: Option[String],
        codificationAE: Option[String],
        nbShared: Option[Int],
        sharedLabel: Option[String],
        link_owners: Option[Seq[EditionOwner]],
        link_samplingWorks: Option[Seq[EditionSamplingWork]],
        link_waterStorages: Option[Seq[EditionWaterStorage]],
        link_uses         : Option[Seq[EditionUse]],
        link_equipments: Option[Seq[EditionEquipment]],
        link_countingEquipments: Option[Seq[EditionCountingEquipment]],
        link_requested_uses: Option[Seq[EditionUse]]
    )(implicit sandreCodeDao: SandreCodeDao,
        cityDao: CityDao) = {
        // Same positional mapping as the first constructor, plus link_requested_uses as the last
        // argument.
        this(
            Some(declarationWithLinks.idDeclaration),
            Some(declarationInstallation.idExploitation),
            Some(declarationInstallation.idInstallation),
            installation.code,
            installation.name,
            installation.link_sampleCharacteristics.map(characteristics =>
                if(characteristics.nonEmpty && characteristics.head.droughtSector.isDefined) {
                    // Same rule as the other constructors: no list gives None, an empty list or no
                    // drought sector gives Some(""), otherwise the label of the first
                    // characteristic's sector.
                    getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", characteristics.head.droughtSector.get))
                }
                else ""
            ),
            cityDao.getCityName(installation.townCode),
            installation.townCode,
            cadastre,
            installation.location,
            installation.x.map(_.toString.replace('.', ',')),
            installation.y.map(_.toString.replace('.', ',')),
            installation.projection,
            watershed,
            aquifer,
            Some("Utilisé"),
            sample.map(
                sample =>
                    getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", sample.sampleType.getOrElse(-1)))
            ),
            sample.flatMap(
                s =>
                    sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(0)) match {
                        // The missing type defaults to 0 here, so a typeless sample shows the
                        // reference of code 0 if the list has one, and otherwise falls to
                        // "Inconnu".
                        case Some(code) => code.reference
                        // For a sample without a type and no code 0 in the list, this yields
                        // "Inconnu", whereas the first constructor would yield None.
                        case None       => Some("Inconnu")
                    }
            ),
            sample.flatMap(
                s => {
                    // Nature list selection matches the first constructor: type 1 uses _ESO, type
                    // 2 uses _ESU, other types use the generic list, and a missing nature is
                    // looked up as -1.
                    s.sampleType match {
                        case Some(1) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
                        case Some(2) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
                        case Some(_) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
                        case None    => None
                    }
                }
            ),
            resourceName,
            ugInstallation,
            sugInstallation,
            sample.flatMap(sample => sample.carthageDbCode),
            sample.flatMap(_.carthageDbCode).map(
                code => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.carthageDbCode).flatMap(
                code => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.carthageDbCode).flatMap(
                code => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(sample => sample.lisaDbCode),
            dbLisa,
            dbSandreCodeLisa,
            installation.comments,
            codificationAE,
            nbShared,
            sharedLabel,
            link_owners,
            link_samplingWorks,
            link_waterStorages,
            link_uses,
            link_equipments,
            link_countingEquipments,
            link_requested_uses
        )
    }

    /**
     * Builds the record from explicit ids, which are stored as given and may be None. Because it
     * marks statusUse as "Non Utilisé", it is the path for an installation that is recorded as not
     * used. Apart from the ids and the status, its lookups match the declaration-installation
     * constructor.
     */
    def this(
        idExploitation: Option[Long],
        idInstallation: Option[Long],
        installation: InstallationWithLinks,
        sample: Option[InstallationSample],
        declarationWithLinks: DeclarationWithLinks,
        cadastre: Option[String],
        watershed: Option[String],
        aquifer: Option[String],
        resourceName: Option[String],
        ugInstallation: Option[String],
        sugInstallation: Option[String],
        dbLisa: Option[String],
        dbSandreCodeLisa: Option[String],
        codificationAE: Option[String],
        nbShared: Option[Int],
        sharedLabel: Option[String],
        link_owners: Option[Seq[EditionOwner]],
        link_samplingWorks: Option[Seq[EditionSamplingWork]],
        link_waterStorages: Option[Seq[EditionWaterStorage]],
        link_uses         : Option[Seq[EditionUse]],
        link_equipments: Option[Seq[EditionEquipment]],
        link_countingEquipments: Option[Seq[EditionCountingEquipment]],
        link_requested_uses: Option[Seq[EditionUse]]
    )(implicit sandreCodeDao: SandreCodeDao,
        cityDao: CityDao) = {
        // Positional mapping identical to the second constructor, including link_requested_uses.
        this(
            Some(declarationWithLinks.idDeclaration),
            idExploitation,
            idInstallation,
            installation.code,
            installation.name,
            installation.link_sampleCharacteristics.map(characteristics =>
                if(characteristics.nonEmpty && characteristics.head.droughtSector.isDefined) {
                    // Drought sector label taken from the first characteristic only, with the same
                    // None versus Some("") cases as above.
                    getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", characteristics.head.droughtSector.get))
                }
                else ""
            ),
            cityDao.getCityName(installation.townCode),
            installation.townCode,
            cadastre,
            installation.location,
            installation.x.map(_.toString.replace('.', ',')),
            installation.y.map(_.toString.replace('.', ',')),
            installation.projection,
            watershed,
            aquifer,
            Some("Non Utilisé"),
            sample.map(
                s => getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(-1)))
            ),
            sample.flatMap(
                s =>
                    sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(0)) match {
                        // A missing sampleType is looked up as 0, so the reference shown for a
                        // typeless sample depends on whether code 0 exists in TYPE_PRELEVEMENT.
                        case Some(code) => code.reference
                        // "Inconnu" covers both an unknown type code and a typeless sample when
                        // code 0 is absent.
                        case None       => Some("Inconnu")
                    }
                ),
            sample.flatMap(
                s => {
                    // Same three-way choice of nature list. A sample whose type is None yields
                    // None here even though its type label above was still looked up as -1.
                    s.sampleType match {
                        case Some(1) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
                        case Some(2) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
                        case Some(_) => Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
                        case None    => None
                    }
                }
            ),
            resourceName,
            ugInstallation,
            sugInstallation,
            sample.flatMap(sample => sample.carthageDbCode),
            sample.flatMap(_.carthageDbCode).map(
                code => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(_.carthageDbCode).flatMap(
                code => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(_.carthageDbCode).flatMap(
                code => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", code))
            ),
            sample.flatMap(_.lisaDbCode),
            dbLisa,
            dbSandreCodeLisa,
            installation.comments,
            codificationAE,
            nbShared,
            sharedLabel,
            link_owners,
            link_samplingWorks,
            link_waterStorages,
            link_uses,
            link_equipments,
            link_countingEquipments,
            link_requested_uses
        )
    }
}

/**
 * The companion object holds only the JSON format, which is found implicitly wherever an
 * EditionSamplingPoint or a sequence of them is serialized.
 */
object EditionSamplingPoint{
    /**
     * Jsonx.formatCaseClass derives both reading and writing for every primary-constructor field,
     * with each field name used as the JSON key. Renaming a field therefore changes the output,
     * and the nested Edition types need formats of their own in implicit scope.
     */
    implicit val format: Format[EditionSamplingPoint] = Jsonx.formatCaseClass[EditionSamplingPoint]
}
