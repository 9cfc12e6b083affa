/*
 * Reads agricultural water-withdrawal data through Anorm SQL interpolation on the injected Play
 * Database and turns it into export tables, each a Seq of rows where a row is a Seq[ExportedData].
 * Most methods open a connection, run one large query whose columns feed a domain parser, and map
 * each parsed row with toExportData. Values written with $ become bound JDBC parameters, while #$
 * splices raw text into the SQL, such as the pourcent constant, a survey year or a year bound.
 * getExportVolumesHisto merges a volumes query with one consumption query per year in memory,
 * keyed by exploitation and installation. getExportPARFull loads a PAR through parDao, runs its
 * active scenarios through the rule DAOs and overlays attributed volumes and rule labels on each
 * point row.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.AgriDao
import domain.agence.ExportAgencySurvey
import domain.agri._
import domain.edition.agri.declaration.EditionEmptyVolume
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db._
import domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.agri_mobile.par.domain.scenario._
import fr.aquasys.daeau.agri_mobile.par.domain.PARWithLinks
import fr.aquasys.daeau.agri_mobile.par.itf.{LinkScenarioRulesDao, PARDao, RulesScenariosDao}
import fr.aquasys.daeau.agri_mobile.survey.itf.SurveyDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.aquasys.utils.MathUtil

/**
 * All constructor parameters are implicit, so the Database and the DAOs are also in implicit scope
 * in every method.
 */
class AnormAgriDao @Inject()(implicit database: Database, culturesVentilationDao: CulturesVentilationDao, surveyDao: SurveyDao,
                             linkScenarioRulesDao: LinkScenarioRulesDao, parDao: PARDao,
                             rulesScenariosDao: RulesScenariosDao) extends AgriDao {
  /**
    * Get EditionEmptyVolume depending on params
    * @param idExploitation id of the exploitation
    * @param yearReal year of the data
    * @return a list of EditionEmptyVolume
    */
  override def getRealVolumesData(idExploitation: Long, yearReal: Int): Seq[EditionEmptyVolume] = database.withConnection {
    // The connection is held only while .as(parser.*) reads every row; the result is fully in
    // memory when it closes.
    implicit c =>
      // Each derived table is grouped by installation, so sfc and vol add at most one row per
      // point, and distinct folds identical rows coming from the other joins. Surfaces come from
      // requests of yearReal that are not current-year rows. A point with neither an authorized
      // volume nor an authorized low-water volume is dropped. concat skips nulls, so a point with
      // no agri_prel row shows ' / ' and one with only debitreserve 5 shows ' / 5'.
      SQL"""SELECT distinct inst.codeinstallation,
                        vol.debitautorisation,
                        sfc.surface,
                        vol.volumeautorise,
                        vol.volumeautorisetiage,
                        concat(prel.description, ' / ', prel.debitreserve)
                    FROM agri_exploitations_points_prelevements pt
                             inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                             left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                             left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                             left join (
                        select codeinstallation, sum(surface) surface from agri_prel_usages_previ apup
                        where anneedemande = $yearReal and anneeencours is false and idexploitation = $idExploitation group by codeinstallation
                    ) sfc on (sfc.codeinstallation = pt.codeinstallation)
                             left join (
                        select codeinstallation, max(debitautorisation) debitautorisation, sum(volumeautorise) volumeautorise,
                               sum(volumeautorisetiage) volumeautorisetiage from agri_prel_volumes
                        where idexploitation = $idExploitation and anneedemande = $yearReal group by codeinstallation
                    ) vol on (vol.codeinstallation  = pt.codeinstallation)
                    where pt.codeexploitation = $idExploitation and (vol.volumeautorise is not null or vol.volumeautorisetiage is not null);
            """.as(EditionEmptyVolume.parser.*)
  }

  /**
   * Both ids are bound as JDBC parameters, so no value can change the SQL text. Rows are parsed
   * with InstallationUsageProvisional.parser from select *, so every column that parser reads must
   * exist in agri_prel_usages_previ; a renamed column there fails when the rows are parsed, not at
   * compile time. Unlike getRealVolumesData, which filters on a request year and non-current rows,
   * this filter keys on the survey id and current-year rows.
   */
  override def getRealVolumesAntifreeze(idExploitation: Long, idSurvey: Long): Seq[InstallationUsageProvisional] = database.withConnection {
    // The implicit connection is the one .as uses, and every row is read into memory before
    // withConnection closes it.
    implicit c =>
      // Reads this survey's current-year rows with idusage 3 for one exploitation; no match gives
      // an empty Seq.
      SQL"""select * from agri_prel_usages_previ where idusage = 3 and anneeencours is true and enqueteid = $idSurvey and idexploitation = $idExploitation"""
        .as(usage.InstallationUsageProvisional.parser.*)
  }

  /**
   * This value is spliced into the SQL with #$ inside quoted literals, so '#$pourcent' becomes '
   * %' and a progress of 75 renders '75 %'. A $ bound parameter inside the quotes would not be
   * substituted. For the same reason the value must never contain a single quote, which would end
   * the SQL literal.
   */
  val pourcent = " %"

  /**
    * Get ExportServiceData depending on params
    * @param params Parameters for filter
    * @return a list of list of ExportedData
    */
  override def getExploitationsServices(params: ServicesParameter): Seq[Seq[ExportedData]] = database.withConnection {implicit c =>
    // concat in PostgreSQL treats null as empty, so a missing numeroCommande parameter still
    // yields a value such as '_123_EX9'; with all three parts set, 'CMD', '123' and 'EX9' give
    // 'CMD_123_EX9'. titrecommande is orderTitle, a space and the year of quoteDate. Each
    // parametres join must match at most one row, and ic at most one codification of its type,
    // otherwise every exploitation line repeats. dateCalcul must equal calculationDate exactly,
    // and params.ids expands into one bound placeholder per id.
    val data = SQL"""SELECT
                    concat(param3.valeur, '_', ic.codification, '_', ae.codification) AS numerocommande,
                    ic.codification,
                    concat(${params.orderTitle}, ' ',  ${params.quoteDate.getYear}) titrecommande,
                    acs.datedebut,
                    acs.codeproduit,
                    aecv.quantite,
                    param.valeur login,
                    param2.valeur chambreAgri,
                    i.siret,
                    ic1.codification,
                    ic2.codification,
                    ic3.codification,
                    ic4.codification,
                    ic5.codification,
                    ic6.codification
                    from agri_exploitations ae
                        inner join intervenants i on (ae.codegestionnaire = i.codeintervenant)
                        inner join agri_exploitations_compta aec on (ae.codeexploitation = aec.codeexploitation)
                        inner join agri_exploitations_compta_variables aecv on (ae.codeexploitation = aecv.codeexploitation and aec.idService = aecv.idService)
                        inner join agri_compta_services acs on (aec.idservice = acs.idservice)
                        left join intervenants_codifications ic on (ic.typecodification = ${params.codification} and ae.codegestionnaire = ic.codeintervenant)
                        left join intervenants_codifications ic1 on (ic1.typecodification = -1 and ic1.codeintervenant = ae.codegestionnaire)
                        left join intervenants_codifications ic2 on (ic2.typecodification = -2 and ic2.codeintervenant = ae.codegestionnaire)
                        left join intervenants_codifications ic3 on (ic3.typecodification = -3 and ic3.codeintervenant = ae.codegestionnaire)
                        left join intervenants_codifications ic4 on (ic4.typecodification = -4 and ic4.codeintervenant = ae.codegestionnaire)
                        left join intervenants_codifications ic5 on (ic5.typecodification = -5 and ic5.codeintervenant = ae.codegestionnaire)
                        left join intervenants_codifications ic6 on (ic6.typecodification = -6 and ic6.codeintervenant = ae.codegestionnaire)
                        left join parametres param on (param.module = 'SIEAU' and param.identifiant = 'loginOCTAGRI')
                        left join parametres param2 on (param2.module = 'SIEAU' and param2.identifiant = 'chambreAgri')
                        left join parametres param3 on (param3.module = 'SIEAU' and param3.identifiant = 'numeroCommande')
                    where aecv.dateCalcul = ${params.calculationDate.toDate} and ae.codeExploitation in (${params.ids})
                """
      .as(ExportServiceData.parser.*)
    // Each SQL row becomes one inner Seq of cells, built with quoteDate as well.
    data.map(_.toExportData(params.quoteDate))
  }

  /**
    * Get ExportContactsSurveyData depending on params
    * @param idSurvey id of the survey
    * @param idsExploitations ides of the exploitations
    * @return a list of list of ExportedData
    */
  override def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login: String): Seq[Seq[ExportedData]] = database.withConnection { implicit c =>
    // Both .get calls throw when the survey is missing or has no year; the year is spliced into
    // the query below.
    val survey = surveyDao.getSurvey(idSurvey, login).get
    // Five sources are merged by UNION, which drops identical rows. (1) The updated holder contact
    // (typecontact 1) recorded for this survey. (2) The exploitation's base intervenant, kept only
    // when its code is not among this survey's updated holders. (3) and (4) Updated role contacts
    // with typeintervenant 2 that are not marked 'd': the first joins on codeintervenant when
    // codetemp is not true, the second on codetemp when it is. (5) The exploitation's own contacts
    // active in the survey window and not deleted ('d') in this survey. avancement is
    // (coalesce(derniereetape, 0) * 100) / 4 with the spliced ' %' appended as text, so step 3
    // renders '75 %' and a missing declaration renders '0 %'. The year bounds in source 5 are
    // spliced raw with #$: datedebut up to the last second of survey year Y, datefin from January
    // 1 of Y - 1. Rows are sorted by exploitation codification, then contact code.
    val data = SQL"""select enquete.libelle enquete,
                               enquete.annee,
                               *
                    from (select ae.codeexploitation as codeexploitation,
                                 ae.codification,
                                 adim.codeintervenant,
                                 'Préleveur' as typeContact,
                                 adim.nom,
                                 adim.codecommune,
                                 adim.codepostal,
                                 city.nom as commune,
                                 adim.rue,
                                 adim.complementadresse,
                                 adim.email,
                                 adim.telephone,
                                 adim.telephone2,
                                 adim.portable,
                                 adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_maj adim
                                   left join agri_exploitations ae on (adim.codeintervenant = ae.codegestionnaire)
                                   left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                   left join communes city on (adim.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and adim.codeintervenant is not null
                            and adim.typecontact = 1
                            and adim.enqueteid = $idSurvey
                          union
                          select ae.codeexploitation as codeexploitation,
                              ae.codification,
                              i.codeintervenant,
                              'Préleveur' as typeContact,
                              i.nom,
                              i.codecommune,
                              i.codepostal,
                              city.nom as commune,
                              i.rue,
                              i.complementadresse,
                              i.email,
                              i.telephone,
                              i.telephone2,
                              i.portable,
                              i.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations ae
                              left join intervenants i on (i.codeintervenant = ae.codegestionnaire)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (i.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and i.codeintervenant not in (select adim.codeintervenant
                              from agri_declarations_intervenants_maj adim
                              where adim.enqueteid = $idSurvey and adim.typecontact=1)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codeintervenant and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is not true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codetemp and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select aei.codeexploitation as codeexploitation,
                              ae.codification,
                              aei.codecontact,
                              case when aei.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              c.nom,
                              c.codecommune,
                              c.codepostal,
                              city.nom as commune,
                              c.adresse,
                              c.complementadresse,
                              c.email,
                              c.telephone,
                              c.telephone2,
                              c.telportable,
                              c.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations_intervenants aei
                              left join agri_exploitations ae on (aei.codeexploitation = ae.codeexploitation)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join contacts c
                              on (aei.codecontact = c.codecontact)
                              left join communes city on (city.codecommune = c.codecommune)
                              left join codes_sandre LEX_type
                              on (aei.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where (aei.datedebut is null or aei.datedebut <= '31/12/#${survey.year.get} 23:59:59')
                            and (aei.datefin is null or aei.datefin >= '01/01/#${survey.year.get - 1}')
                            and aei.codecontact not in (select adirm.codeintervenant
                              from agri_declarations_intervenants_roles_maj adirm
                              where adirm.enqueteid = $idSurvey
                            and adirm.mode = 'd')
                            and aei.codeexploitation in ($idsExploitations)) allDatas
                        left join agri_enquetes enquete on (enquete.id = $idSurvey)
                    order by allDatas.codification, allDatas.codeintervenant;""".as(ExportContactsSurveyData.parser.*)
    // Each SQL row becomes one inner Seq of export cells.
    data.map(_.toExportData)
  }

  /**
    * Get ExportSurveyConsoData depending on params
    * @param idSurvey id of the survey
    * @return a list of list of ExportedData
    */
  override def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]] = database.withConnection {implicit c =>

    // .single throws unless exactly one survey row has this id.
    val survey = SQL"""select * from agri_enquetes where id = $idSurvey""".as(Survey.parser.single)
    // A survey of type 1, or with no type, reports the year before its own, so year Y gives Y - 1;
    // any other type keeps Y. survey.year.get throws when the survey has no year.
    val yearReal = if (survey.surveyType.getOrElse(1) == 1) survey.year.get-1 else  survey.year.get
    // For reference year Y (yearReal), builds a union of counted and estimated volumes per
    // exploitation and equipment. Both branches keep only exploitations with a declaration for
    // this survey whose (coalesce(derniereetape, 0) * 100) / 4 exceeds 40, so step 2 gives 50 and
    // passes while step 1 gives 25 and is dropped. occurencePoint counts the distinct
    // exploitations sharing a point label among those above 50, so only steps 3 and 4 count there,
    // and it falls back to 1. The final order by positions 2, 3, 5, 7 sorts by codExploitation,
    // point, pompe, then pump repartition.
    val request =
      // The first branch reports counters, labelled 'Compté'. Its inner select has no reading
      // column, so distinct folds rows that differ only by reading, and the reading dates only
      // decide whether a counter appears: a null date, or one between July 1 of Y - 1 and March 31
      // of Y + 1. mesure is f_calc_volume_reel over the counter with its coefflecture from January
      // 1 to December 31 of Y, with arguments 6 and 4, cast to real. The repartition joins also
      // match on the exploitation, so each share belongs to that exploitation's own pump or
      // counter link.
      SQL"""select * from ((select nomEnquete,
                                  codExploitation,
                                  point,
                                  countPoint                            occurencePoint,
                                  pompe,
                                  count(*) over (partition by pompe)    occurencePompe,
                                  repartitionPompe::text || '#$pourcent',
                                  compteur,
                                  count(*) over (partition by compteur) occurenceCompteur,
                                  repartitionCompteur::text || '#$pourcent',
                                  estimateOrCount,
                                  annee,
                                  coefflecture,
                                  nomInt,
                                  siretInt,
                                  typeInt,
                                  insee,
                                  commune,
                                  x,
                                  y,
                                  typeprojection,
                                  parcelle_Cadastre,
                                  parcelle,
                                  section,
                                  bv,
                                  idUGE,
                                  nomUGE,
                                  idSUGE,
                                  nomSUGE,
                                  typePrelevement,
                                  naturePrelevement,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0 then 'OUI'
                                      else 'NON' end                    present,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0
                                          then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                from agri_declarations
                                                where codeexploitation = idexploitation
                                                  and enqueteid = $idSurvey)
                                      else null end                     avancement,
                                  profondeur,
                                  perimetre_modernise,
                                  prescriptions_particulieres,
                                  f_calc_volume_reel(
                                          mat_id,
                                          coefflecture,
                                          to_date(concat(annee, '-01-01 00:00:00'),
                                                  'YYYY-MM-DD HH24:mi:ss'),
                                          6,
                                          to_date(concat(annee, '-12-31 23:59:59'),
                                                  'YYYY-MM-DD HH24:mi:ss'),
                                          4
                                  ) :: real                                                                 mesure
                           from (select distinct agri_enquetes.libelle                                                     nomEnquete,
                                                 ae.codification                                                           codExploitation,
                                                 situ_pompes.libellesite                                                   point,
                                                 situ_compteurs.libellesite                                                pompe,
                                                 aremPompe.repartition                                                     repartitionPompe,
                                                 md.code                                                           compteur,
                                                 aremCompteur.repartition                                                  repartitionCompteur,
                                                 'Compté'                                                                  estimateOrCount,
                                                 $yearReal                                                                 annee,
                                                 coefflecture :: real                                                      coefflecture,
                                                 intervenants.nom                                                          nomInt,
                                                 intervenants.siret                                                        siretInt,
                                                 getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', intervenants.typeStructure::int) typeInt,
                                                 ai.codecommune                                                            insee,
                                                 communes.nom                                                              commune,
                                                 ai.x,
                                                 ai.y,
                                                 getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int)      typeprojection,
                                                 parcelle || ' ' || section as                                             parcelle_Cadastre,
                                                 parcelle,
                                                 section,
                                                 bv.nom                                                                    bv,
                                                 uge1.identifiant                                                          idUGE,
                                                 uge1.nom                                                                  nomUGE,
                                                 uge2.identifiant                                                          idSUGE,
                                                 uge2.nom                                                                  nomSUGE,
                                                 getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', agri_prel.typeprelevement)   typePrelevement,
                                                 case
                                                     when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                             'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                             agri_prel.natureprelevement)
                                                     when agri_prel.typeprelevement = 2 then getsandrelabel(
                                                             'PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                             agri_prel.natureprelevement)
                                                     else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT',
                                                                         agri_prel.natureprelevement) end                  naturePrelevement,
                                                 coalesce(occurencepoint.countPoint, 1)                                    countPoint,
                                                 ae.codeexploitation                                                       idexploitation,
                                                 apo.profondeur,
                                                 apo.perimetre_modernise,
                                                 apo.prescriptions_particulieres,
                                                 md.id mat_id
                                 from mat_chroniques mc
                                          inner join mat_divers md on (mc.idmateriel = md.id)
                                          left join mat_divers_situations as situ_compteurs
                                                    on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                          left join mat_divers_situations as situ_pompes
                                                    on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                          inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                          inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                          inner join mat_comptages on (md.id = mat_comptages.codeinstallation)
                                          inner join agri_exploitations ae
                                                     on (adpp.codeexploitation = ae.codeexploitation)
                                          left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                          left join agri_declarations_mat_maj admm
                                                    on (adpp.codeinstallation = admm.codeinstallationrattachement)
                                          left join agri_repartition_exploitation_materiel aremPompe
                                                    on (aremPompe.codeexploitation = ae.codeexploitation and aremPompe.typelien = 1 and
                                                        aremPompe.idelement1 = situ_pompes.codesite and
                                                        aremPompe.idelement2 = situ_pompes.id)
                                          left join agri_repartition_exploitation_materiel aremCompteur
                                                    on (aremCompteur.codeexploitation = ae.codeexploitation and
                                                        aremCompteur.typelien = 2 and aremCompteur.idelement1 = situ_compteurs.codesite and
                                                        aremCompteur.idelement2 = situ_compteurs.id)
                                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                          left join communes on (ai.codeCommune = communes.codecommune)
                                          left join lien_installations_info_geo
                                                    on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                          left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                          left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                          left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                          left join (select situ_pompes.libellesite             point,
                                                            count(distinct ae.codeexploitation) countPoint
                                                     from mat_chroniques mc
                                                              inner join mat_divers md2 on (mc.idmateriel = md2.id)
                                                              left join mat_divers_situations as situ_compteurs
                                                                        on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                                              left join mat_divers_situations as situ_pompes
                                                                        on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                                              inner join agri_declarations_pt_prel adpp
                                                                         on (situ_pompes.codesite = adpp.codeinstallation)
                                                              inner join agri_exploitations ae
                                                                         on (adpp.codeexploitation = ae.codeexploitation)
                                                              inner join agri_enquetes
                                                                         on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                              inner join agri_declarations ad
                                                                         on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                                     where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                                     group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                                 where agri_enquetes.id = $idSurvey
                                   and (select count(*)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 0
                                   and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 40
                                   and (mc.datemesure is null OR
                                        (mc.datemesure >=
                                         to_date(concat(${yearReal - 1}, '-07-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                                            AND mc.datemesure <= to_date(concat(${yearReal + 1}, '-03-31 23:59:59'),
                                                                         'YYYY-MM-DD HH24:mi:ss')))) as allDatas
                                order by 3)
                          union
                          (select distinct agri_enquetes.libelle                                                     nomEnquete,
                                           ae.codification                                                           codExploitation,
                                           situ_pompes.libellesite                                                   point,
                                           coalesce(occurencepoint.countPoint, 1)                                    occurencePoint,
                                           mat_divers.code                                                           pompe,
                                           count(*) over (partition by mat_divers.code)                              occurencePompe,
                                           arem.repartition || '#$pourcent'                                          repartitionPompe,
                                           null :: text                                                              compteur,
                                           null :: bigint                                                            occurenceCompteur,
                                           null :: text                                                              repartitionCompteur,
                                           'Estimé'                                                                  estimateOrCount,
                                           $yearReal                                                                 annee,
                                           null :: real                                                              coefflecture,
                                           intervenants.nom                                                          nomInt,
                                           intervenants.siret                                                        siretInt,
                                           getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', intervenants.typeStructure::int) typeInt,
                                           ai.codecommune                                                            insee,
                                           communes.nom                                                              commune,
                                           ai.x,
                                           ai.y,
                                           getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int)      typeprojection,
                                           parcelle || ' ' || section as                                             parcelle_Cadastre,
                                           parcelle,
                                           section,
                                           bv.nom                                                                    bv,
                                           uge1.identifiant                                                          idUGE,
                                           uge1.nom                                                                  nomUGE,
                                           uge2.identifiant                                                          idSUGE,
                                           uge2.nom                                                                  nomSUGE,
                                           getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', agri_prel.typeprelevement)   typePrelevement,
                                           case
                                               when agri_prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                                                      agri_prel.natureprelevement)
                                               when agri_prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                                                      agri_prel.natureprelevement)
                                               else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT',
                                                                   agri_prel.natureprelevement) end                  naturePrelevement,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0 then 'OUI'
                                               else 'NON' end                                                        present,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0
                                                   then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                         from agri_declarations
                                                         where codeexploitation = ae.codeexploitation
                                                           and enqueteid = $idSurvey)
                                               else null end                                                         avancement,
                                           apo.profondeur,
                                           apo.perimetre_modernise,
                                           apo.prescriptions_particulieres,
                                           sum(round(mesure)) :: real                                                mesure
                           from mat_chroniques mc
                                    inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                    left join mat_divers_situations as situ_pompes
                                              on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                    inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                    inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                    inner join agri_exploitations ae
                                               on (adpp.codeexploitation = ae.codeexploitation)
                                    left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                    left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                    left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                    left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                    left join agri_repartition_exploitation_materiel arem
                                              on (arem.codeexploitation = ae.codeexploitation and arem.typelien = 1 and
                                                  arem.idelement1 = situ_pompes.codesite and arem.idelement2 = situ_pompes.id)
                                    left join communes on (ai.codeCommune = communes.codecommune)
                                    left join lien_installations_info_geo
                                              on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                    left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                    left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                    left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                    left join (select situ_pompes.libellesite             point,
                                                      count(distinct ae.codeexploitation) countPoint
                                               from mat_chroniques mc
                                                        inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                                        left join mat_divers_situations as situ_pompes
                                                                  on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                                        inner join agri_declarations_pt_prel adpp
                                                                   on (situ_pompes.codesite = adpp.codeinstallation)
                                                        inner join agri_exploitations ae
                                                                   on (adpp.codeexploitation = ae.codeexploitation)
                                                        inner join agri_enquetes
                                                                   on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                        inner join agri_declarations ad
                                                                   on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                               where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                               group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                           where agri_enquetes.id = $idSurvey
                             and (select count(*)
                                  from agri_declarations
                                  where codeexploitation = ae.codeexploitation
                                    and enqueteid = $idSurvey) > 0
                             and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                  from agri_declarations
                                  where codeexploitation = ae.codeexploitation
                                    and enqueteid = $idSurvey) > 40
                             and (mc.datemesure is null OR
                                  (mc.datemesure >= coalesce(f_calc_date_premiere_estim(mc.idmateriel,
                                                                                        to_date(concat($yearReal, '-01-01'), 'YYYY-MM-DD'),
                                                                                        5),
                                                             to_date(concat($yearReal, '-01-01'), 'YYYY-MM-DD'))
                                      AND mc.datemesure <= coalesce(f_calc_date_premiere_estim(mc.idmateriel,
                                                                                               to_date(concat($yearReal, '-12-31'), 'YYYY-MM-DD'),
                                                                                               3),
                                                                    to_date(concat($yearReal, '-12-31'), 'YYYY-MM-DD'))))
                           group by 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                                    31, 32, 33, apo.profondeur, apo.perimetre_modernise, apo.prescriptions_particulieres
                           order by 3)) as datas
                    order by 2, 3, 5, 7;"""
    // The statement runs here. In the 'Estimé' branch, readings are taken on the pump itself and
    // mesure is sum(round(mesure)) over them. That branch's group by leaves out position 6 because
    // occurencePompe is a window count evaluated after grouping, so it counts grouped rows with
    // the same pump code. Typed nulls such as null::text and null::bigint fill its counter columns
    // so both branches line up under UNION.
    val data = request
      .as(ExportSurveyConsoData.parser.*)
    // Each SQL row becomes one inner Seq of export cells.
    data.map(_.toExportData)
  }

  /**
    * Get ExportAgencySurvey depending on params
    * @param idSurvey id of the survey
    * @return a list of list of ExportedData
    */
  override def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]] = {

    // SQL"..." only builds the statement; it runs on the connection opened below.
    val request =
      // For survey year Y, lists each counter under a pump of each point of each exploitation that
      // declared in this survey, ordered by code_OUGC. With null counting as open, points must
      // start by January 1 of Y and not end before January 1 of Y - 1, and pump and counter
      // situations must start by January 1 of Y and not end before July 1 of Y - 2. The inner join
      // on mat_comptages drops rows without a counting record. numeroCompteur restarts at 1 for
      // each siret, in matId order. volume is round((lastIndex - firstIndex) * coefflecture), so
      // indexes 1000 and 1450 with coefflecture 10 give 4500.
      SQL"""select etablissement_destinataire,
                       etablissement_concerne,
                       row_number() over (partition by siret_etablissement order by matId) as numeroCompteur,
                       raison_sociale,
                       siret_etablissement,
                       point_prelevement_principal,
                       ref_compteur,
                       ref_compteur_remplace,
                       designation_ouvrage,
                       commune,
                       nature_Ressource,
                       usage,
                       index_debut,
                       index_fin,
                       volume,
                       incident,
                       date_arret,
                       index_arret,
                       date_reprise,
                       index_reprise,
                       vol_estime,
                       passage_0,
                       numero_constructeur,
                       marque,
                       typeDispositif,
                       date_validation_agence,
                       date_derniere_verification,
                       type_verification,
                       date_prochaine_verification,
                       coefficient,
                       debit_installation,
                       Caracteristique_compteur_10,
                       Caracteristique_compteur_11,
                       Debit_efficace,
                       Caracteristique_compteur_13,
                       Irrigation_aspersion,
                       Irrigation_autre_procede,
                       Irrigation_gravitaire,
                       Caracteristique_activite_4,
                       Volume_estime,
                       Volume_antigel,
                       Caracteristique_activite_7,
                       Caracteristique_activite_8,
                       Caracteristique_activite_9,
                       Volume_autorise,
                       SAU,
                       renseignement_complementaire_3,
                       renseignement_pompe,
                       renseignement_point,
                       renseignement_dossier,
                       code_OUGC,
                       description_incident,
                       avancement,
                       compteur_informatif,
                       x,
                       y,
                       typeprojection
                from (select distinct valeur                                                 as etablissement_destinataire,
                                      intervenants_codifications.codification                         as etablissement_concerne,
                                      compteurs.id as matId,
                                      (COALESCE(intervenants_codifications.codification, '') || ' - ' ||
                                       upper(COALESCE(intervenants.nom, '')))                         as raison_sociale,
                                      siret                                                           as siret_etablissement,
                                      case
                                          when agri_prel.codeSandre IS NULL
                                              THEN (situ_pompes.libellesite || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          ELSE (agri_prel.codeSandre || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          END                                                         as point_prelevement_principal,
                                      mat_codifications.referenceInterne                              as ref_compteur,                -- G
                                      null                                                            as ref_compteur_remplace,
                                      localisation                                                    as designation_ouvrage,
                                      communes.nom                                                    as commune,
                                      case
                                          when agri_prel.typeprelevement = 1 then 'Eau souterraine'
                                          else 'Eau superficielle continentale'
                                          end                                                         as nature_Ressource,
                                      case
                                          when mat_pompes.typePompe in (0, 3) then 'Irrigation gravitaire'
                                          else 'Irrigation (sauf gravitaire)'
                                          end                                                         as usage,
                                      round(indexAnnee.firstIndex)                                    as index_debut,
                                      round(indexAnnee.lastIndex)                                     as index_fin,
                                      round((indexAnnee.lastIndex - indexAnnee.firstIndex) * coefflecture) as volume,
                                      CASE WHEN evenements.idType in ('2', '4') THEN 'o' ELSE 'n' END as incident,
                                      situ_compteurs.dateFinSituation                                 as date_arret,
                                      null                                                            as index_arret,
                                      null                                                            as date_reprise,
                                      null                                                            as index_reprise,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE usage_estime.volEstime
                                          END                                                         as vol_estime,
                                      null                                                            as passage_0,
                                      compteurs.noserie                                              as numero_constructeur,
                                      mat_comptages.marque                                            as marque,
                                      LEX_TYPEDISPO_AGENCE.libelle                                    as typeDispositif,
                                      null                                                            as date_validation_agence,
                                      case
                                          when daterevision is null then case
                                                                             when datepose is null then '01/01/1900'
                                                                             else to_char(datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end
                                          else to_char(daterevision AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end                          as date_derniere_verification,  -- cf description année pose -> Pose initiale ou remise à neuf
                                      CASE
                                          WHEN daterevision is not null THEN 'Diagnostic'
                                          WHEN datepose is not null THEN 'Pose initiale'
                                          END                                                         as type_verification,
                                      null                                                            as date_prochaine_verification, -- diagnostic + 7 ans, remise à neuf ou installation + 9 ans
                                      CASE
                                          WHEN coefflecture = 1 THEN 1
                                          WHEN coefflecture = 10 THEN 10
                                          ELSE null::numeric
                                          END                                                         as coefficient,
                                      round(mat_pompes.debitmaxi::numeric, 1)                         as debit_installation,
                                      aep_installations.identifiant                                   as Caracteristique_compteur_10,
                                      pompes.code                                            as Caracteristique_compteur_11,
                                      CASE
                                          WHEN coefflecture NOT IN (1, 10) THEN ROUND(coeffLecture::numeric, 1)
                                          ELSE null::numeric
                                          END                                                         as Debit_efficace,
                                      compteurs.code                                                 as Caracteristique_compteur_13,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_aspersion.surface::numeric, 1)
                                          END                                                         as Irrigation_aspersion,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_autre.surface::numeric, 1)
                                          END                                                         as Irrigation_autre_procede,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_gravitaire.surface::numeric, 1)
                                          END                                                         as Irrigation_gravitaire,
                                      null                                                            as Caracteristique_activite_4,
                                      null                                                            as Volume_estime,
                                      CASE
                                          WHEN nbCompteurs IS NULL THEN usage_antigel.volume
                                          WHEN nbCompteurs = 0 THEN usage_antigel.volume
                                          ELSE ROUND((usage_antigel.volume / nbcompteurs)::numeric, 0)
                                          END                                                         as Volume_antigel,
                                      null                                                            as Caracteristique_activite_7,
                                      null                                                            as Caracteristique_activite_8,
                                      null                                                            as Caracteristique_activite_9,
                                      null                                                            as Volume_autorise,
                                      null                                                            as SAU,
                                      compteurs.commentaire                                          as renseignement_complementaire_3,
                                      pompes.commentaire                                     as renseignement_pompe,
                                      aep_installations.commentaire                                   as renseignement_point,
                                      ae.commentaires                                 as renseignement_dossier,
                                      ae.codification                                 as code_OUGC,
                                      CASE
                                          WHEN evenements.libelle IS NOT NULL
                                              THEN evenements.libelle || ' - ' || COALESCE(evenements.commentaire, '')
                                          ELSE evenements.commentaire
                                          END                                                         as description_incident,
                                      (((agri_declarations.derniereetape * 100) / 4) || '#$pourcent')              as avancement,
                                      case WHEN mat_comptages.informatif is true
                                               THEN 'Oui'
                                           ELSE 'Non'
                                          END compteur_informatif,
                                      aep_installations.x,
                                      aep_installations.y,
                                      getsandrelabel('PIEZOMETRES.TYPEPROJECTION', aep_installations.typeprojection::int) typeprojection
                      from agri_enquetes
                               inner join agri_declarations on (agri_declarations.enqueteid = agri_enquetes.id and agri_declarations.enqueteid = $idSurvey)
                               inner join agri_exploitations ae
                                          on (agri_declarations.codeexploitation = ae.codeexploitation)
                               inner join agri_exploitations_points_prelevements
                                          on (agri_exploitations_points_prelevements.codeexploitation = ae.codeexploitation
                                              and
                                              (agri_exploitations_points_prelevements.dateDebut <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               agri_exploitations_points_prelevements.dateDebut is null)
                                              and (agri_exploitations_points_prelevements.dateFin >=
                                                   to_timestamp('01/01/' || (agri_enquetes.annee - 1), 'DD/MM/YYYY') or
                                                   agri_exploitations_points_prelevements.dateFin is null)
                                              )
                               left join intervenants on (ae.codeGestionnaire = intervenants.codeintervenant)
                               left join intervenants_codifications
                                         on (intervenants_codifications.codeIntervenant = intervenants.codeintervenant and
                                             typeCodification = 5)
                               left join agri_prel on (agri_exploitations_points_prelevements.codeInstallation = agri_prel.codeInstallation)
                               left join aep_installations on (agri_prel.codeinstallation = aep_installations.codeinstallation)
                               left join communes on (aep_installations.codecommune = communes.codeCommune)
                               left join codes_sandre as LEX_TYPEPREL on (agri_prel.typeprelevement = LEX_TYPEPREL.code and
                                                                          (LEX_TYPEPREL.champ = 'PREL_AGRI.TYPE_PRELEVEMENT' or
                                                                           LEX_TYPEPREL.champ is null))
                               inner join mat_divers_situations as situ_pompes
                                          on (situ_pompes.codesite = agri_exploitations_points_prelevements.codeinstallation and
                                              situ_pompes.typesite = 7
                                              and
                                              (situ_pompes.dateSituation <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               situ_pompes.dateSituation is null)
                                              and (situ_pompes.dateFinSituation >=
                                                   to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                   situ_pompes.dateFinSituation is null)
                                              )
                               left join mat_divers_situations as situ_compteurs
                                         on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                             and
                                             (situ_compteurs.dateSituation <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              situ_compteurs.dateSituation is null)
                                             and (situ_compteurs.dateFinSituation >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  situ_compteurs.dateFinSituation is null)
                                             )
                               left join mat_divers compteurs on (situ_compteurs.id = compteurs.id and (compteurs.codegestionnaire is null or compteurs.codegestionnaire = ae.codegestionnaire))
                               left join codes_sandre as LEX_TYPEDISPO_AGENCE on (compteurs.type = LEX_TYPEDISPO_AGENCE.code and
                                                                                  LEX_TYPEDISPO_AGENCE.champ = 'COMPTEURS.TYPE_AGENCE')
                               left join mat_divers pompes on (pompes.id = situ_pompes.id and (pompes.codegestionnaire is null or pompes.codegestionnaire = ae.codegestionnaire))
                               left join mat_pompes on (pompes.id = mat_pompes.id)
                               inner join mat_comptages on (compteurs.id = mat_comptages.codeinstallation)
                               left join (select idmateriel,
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('01/01/' || (agri_enquetes.annee-1), 'DD/MM/YYYY'), 6) firstIndex, -- remonter 6 mois avant max
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('31/03/' || (agri_enquetes.annee), 'DD/MM/YYYY'), 15)  lastIndex -- remonter 3 mois après max
                                          from agri_enquetes,
                                               (select distinct idmateriel
                                                from mat_chroniques,
                                                     agri_enquetes
                                                where agri_enquetes.id = $idSurvey
                                                  and datemesure >= to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY')
                                                  and datemesure <=
                                                    to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY')) capteurAnnee
                                                   inner join mat_comptages
                                                              on (capteurAnnee.idMateriel = mat_comptages.codeinstallation)
                                          where agri_enquetes.id = $idSurvey) indexAnnee
                                         on (mat_comptages.codeinstallation = indexAnnee.idMateriel)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 2
                                          group by codeinstallation, idexploitation) usage_aspersion
                                         on (usage_aspersion.codeinstallation = agri_prel.codeinstallation and usage_aspersion.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 1
                                          group by codeinstallation, idexploitation) usage_gravitaire
                                         on (usage_gravitaire.codeinstallation = agri_prel.codeinstallation and usage_gravitaire.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation not in (1, 2)
                                          group by codeinstallation, idexploitation) usage_autre
                                         on (usage_autre.codeinstallation = agri_prel.codeinstallation and usage_autre.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(volumedemandeannuel) volume, count(situ_compteurs.*) nbCompteurs
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join mat_divers_situations as situ_pompes
                                                              on (situ_pompes.codesite = agri_prel_usages_previ.codeinstallation and
                                                                  situ_pompes.typesite = 7
                                                                  and (situ_pompes.dateSituation <=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateSituation is null)
                                                                  and (situ_pompes.dateFinSituation >=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateFinSituation is null)
                                                                  )
                                                   left join mat_divers_situations as situ_compteurs
                                                             on (situ_compteurs.codeSite = situ_pompes.id and
                                                                 situ_compteurs.typesite = 8
                                                                 and (situ_compteurs.dateSituation <=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateSituation is null)
                                                                 and (situ_compteurs.dateFinSituation >=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateFinSituation is null)
                                                                 )
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and idusage = 3
                                          group by codeinstallation) usage_antigel
                                         on (usage_antigel.codeinstallation = agri_prel.codeinstallation)
                               left join (select codeinstallation, sum(volumeDemandeAnnuel) volEstime, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and agri_prel_usages_previ.idUsage = 7
                                          group by codeinstallation, idexploitation) usage_estime
                                         on (usage_estime.codeinstallation = agri_prel.codeinstallation and usage_estime.idexploitation = agri_declarations.codeexploitation)
                               left join (select idMateriel, mat_evenements.idType, mat_evenements_type.libelle, commentaire
                                          from mat_evenements,
                                               agri_enquetes,
                                               mat_evenements_type
                                          where id = $idSurvey
                                            and typemateriel = 'divers'
                                            and mat_evenements.idType = mat_evenements_type.idType
                                            and mat_evenements.dateevenement >=
                                              to_timestamp('01/01/' || (agri_enquetes.annee - 1), 'DD/MM/YYYY')
                                            and mat_evenements.dateevenement <
                                              to_timestamp('01/01/' || agri_enquetes.annee, 'DD/MM/YYYY')) evenements
                                         on (evenements.idMateriel = compteurs.id)
                               left join mat_codifications
                                         on (compteurs.id = mat_codifications.id and mat_codifications.typecodification = 1 and
                                             mat_codifications.typesite = 5
                                             and
                                             (mat_codifications.dateDebut <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              mat_codifications.dateDebut is null)
                                             and (mat_codifications.datefin >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  mat_codifications.datefin is null))
                               left join parametres on (parametres.identifiant = 'AGENCE' and module = 'AGRI')
                      where agri_enquetes.id = $idSurvey) as datas order by code_OUGC;"""
    // The connection is held only for the query, and rows are turned into export cells after it is
    // released.
    val data = database.withConnection(implicit c => request.as(ExportAgencySurvey.parser.*))

    // Each parsed row becomes one inner Seq of cells, still in code_OUGC order. Unlike the other
    // exports, avancement here skips coalesce, so a declaration with no derniereetape yields a
    // null cell instead of '0 %', since || with null gives null. Volume_antigel splits an
    // installation's antifreeze volume evenly over its counters active on April 1 of Y, so 900
    // over 3 counters gives 300, and a count of 0 or null keeps the whole volume.
    data.map(_.toExportData)
  }

  /**
    * Get ExportConsumptionSurvey depending on params
    * @param idSurvey id of the survey
    * @return a list of list of ExportedData
    */
  override def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // The first branch's inner joins on aep_installations, mat_divers and mat_comptages drop
    // points without an installation row and counters without a counting record, while the second
    // branch uses left joins there. UNION also removes identical rows inside each branch, such as
    // rows repeated by the mc join in the second one. The final order is survey label, siret and
    // codification, then positions 19 to 23: UGE id and name, sub-UGE id and name, then pompe.
    val request =
      // Two branches sit under UNION with the same column count and order, and nulls fill the
      // slots a branch lacks. The first reads counters under pump situations. The second reads
      // readings taken on pumps directly, leaving compteur, coefflecture and repCounter null.
      // annee is the survey year Y minus 1 for typeenquete 1, else Y. The first branch keeps only
      // counters with at least one reading from January 1 of Y - 1 to January 1 of Y. It shows
      // their readings from December 31 of Y - 2 to December 31 of Y. Its situations must start
      // before January 1 of Y and not end before January 1 of Y - 1. typemesure 1 reads
      // 'Estimation' and any other value 'Index'. The final order by is positional over the first
      // branch's columns, so it must be renumbered when columns move.
      SQL"""select enq.libelle,
                       case when enq.typeenquete = 1 then enq.annee - 1
                           else enq.annee end,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       codification,
                       situ_pompes.libellesite                 point,
                       LEX_TypePrelevement.libelle             typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end     naturePrelevement,
                       ai.codecommune,
                       communes.nom,
                       ai.x,
                       ai.y,
                       getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                       parcelle || ' ' || section as           parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                                  bv,
                       uge1.identifiant                        ugeID,
                       uge1.nom                                ugeNom,
                       uge2.identifiant                        sugeID,
                       uge2.nom                                sugeNom,
                       situ_compteurs.libellesite              pompe,
                       mat_divers.code                         compteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Estimation'
                           else 'Index' end                    typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture,
                       aremPump.repartition || '#$pourcent'    repPump,
                       aremCounter.repartition || '#$pourcent' repCounter,
                       apo.profondeur,
                       apo.perimetre_modernise,
                       apo.prescriptions_particulieres
                from agri_enquetes enq
                         inner join agri_declarations_pt_prel on (enq.id = agri_declarations_pt_prel.enqueteid)
                         inner join agri_exploitations
                                    on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                         inner join mat_divers_situations as situ_pompes
                                    on (agri_declarations_pt_prel.codeinstallation = situ_pompes.codesite and
                                        situ_pompes.typesite = 7 and (situ_pompes.datesituation <
                                                                      to_date(concat(enq.annee, '-01-01 00:00:00'),
                                                                              'YYYY-MM-DD HH24:mi:ss') or
                                                                      situ_pompes.datesituation is null) and
                                        (situ_pompes.datefinsituation >=
                                         to_date(concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                         situ_pompes.datefinsituation is null))
                         inner join mat_divers_situations as situ_compteurs
                                    on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                        (situ_compteurs.datesituation <
                                         to_date(concat(enq.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                         situ_compteurs.datesituation is null) and (situ_compteurs.datefinsituation >= to_date(
                                                concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                                                                    situ_compteurs.datefinsituation is null))
                         inner join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                         left join agri_repartition_exploitation_materiel aremPump
                                   on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                       aremPump.typelien = 1)
                         left join agri_repartition_exploitation_materiel aremCounter
                                   on (situ_compteurs.codesite = aremCounter.idelement1 and
                                       situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                         inner join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                         left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                    to_timestamp('31/12/' || (enq.annee - 2), 'DD/MM/YYYY') and
                                                      mat_chroniques.datemesure <=
                                                      to_timestamp('31/12/' || (enq.annee), 'DD/MM/YYYY'))
                         left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                         left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                          LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                         left join communes on (ai.codeCommune = communes.codecommune)
                         left join lien_installations_info_geo
                                   on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                         left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                         left join bassins_versants bv on (bv.codebv = instbv.codebv)
                         left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                         left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                         left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                         left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                   agri_prel.typeprelevement = 1)
                         left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                   agri_prel.typeprelevement = 2)
                where enq.id = $idSurvey
                  and exists(select idmateriel
                             from mat_chroniques
                             where idmateriel = mat_divers.id
                               and dateMesure >= to_date(concat((enq.annee - 1), '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                               and datemesure <= to_date(concat(enq.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                             limit 1)
                union
                (select enq.libelle,
                        case when enq.typeenquete = 1 then enq.annee - 1
                             else enq.annee end,
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        codification,
                        situ_pompes.libellesite              point,
                        LEX_TypePrelevement.libelle          typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end  naturePrelevement,
                        ai.codecommune,
                        communes.nom,
                        ai.x,
                        ai.y,
                        getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                        parcelle || ' ' || section as        parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                               bv,
                        uge1.identifiant                     ugeID,
                        uge1.nom                             ugeNom,
                        uge2.identifiant                     sugeID,
                        uge2.nom                             sugeNom,
                        mat_divers.code                      pompe,
                        null,
                        case
                            when mat_chroniques.typemesure = 1 then 'Estimation'
                            else 'Index' end                 typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null                                 coefflecture,
                        aremPump.repartition || '#$pourcent' repPump,
                        null                                 repCounter,
                        apo.profondeur,
                        apo.perimetre_modernise,
						apo.prescriptions_particulieres
                 from mat_chroniques mc
                          inner join mat_divers on (mc.idmateriel = mat_divers.id)
                          left join mat_divers_situations as situ_pompes
                                    on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                          inner join agri_declarations_pt_prel on (situ_pompes.codesite = agri_declarations_pt_prel.codeinstallation)
                          inner join agri_enquetes enq on (agri_declarations_pt_prel.enqueteid = enq.id)
                          inner join agri_exploitations
                                     on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                          left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                     to_timestamp('31/12/' || (enq.annee - 2), 'DD/MM/YYYY') and
                                                       mat_chroniques.datemesure <=
                                                       to_timestamp('31/12/' || (enq.annee), 'DD/MM/YYYY'))
                          left join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                          left join agri_repartition_exploitation_materiel aremPump
                                    on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                        aremPump.typelien = 1)
                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                          left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                           LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                          left join communes on (ai.codeCommune = communes.codecommune)
                          left join lien_installations_info_geo
                                    on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                          left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                          left join bassins_versants bv on (bv.codebv = instbv.codebv)
                          left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                          left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                          left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                         LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                    agri_prel.typeprelevement = 1)
                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                    agri_prel.typeprelevement = 2)
                 where enq.id = $idSurvey
                   and (mc.datemesure is null OR
                        (mc.datemesure >= to_date(concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                            AND mc.datemesure <= to_date(concat(enq.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))))
                order by 1, 5, 6, 19, 20, 21, 22, 23;"""
    // All rows are read before the connection closes.
    val data = database.withConnection(implicit c =>
      request
        .as(ExportConsumptionSurvey.parser.*)
    )
    // ExportConsumptionSurvey.toExportData builds each row's cells, and rows keep the order set by
    // the query's final order by.
    data.map(_.toExportData)
  }

  /**
    * Get ExportConsumptionExploitation depending on params
    * @param idsExploitations ids of the exploitations
    * @param startDate start date
    * @param endDate end date
    * @return a list of list of ExportedData
    */
  override def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate: Option[DateTime]): Seq[Seq[ExportedData]] = {
    // With no start date, the lower bound is January 1 of year 1 at the current time of day, which
    // leaves the range open below.
    val defaultStartDate = startDate.getOrElse(new DateTime().withDate(1, 1, 1)).toDate
    // With no end date, the upper bound is January 1 of 9999 at the current time of day; readings
    // after that instant are excluded by BETWEEN.
    val defaultEndDate = endDate.getOrElse(new DateTime().withDate(9999, 1, 1)).toDate

    // An empty id list returns Nil without touching the database, so the query never runs with an
    // empty id list.
    val data = idsExploitations.isEmpty match {
      // idsExploitations expands to one bound placeholder per id, and both dates are bound as
      // java.util.Date values, so none of them is spliced into the text. The joins to points,
      // situations, installations, equipment and readings are inner, so an exploitation shows only
      // when some counter under a pump has a reading in range, or, in the second branch, some pump
      // does. The order by positions name codification, point, sugeID, debutpompe, pompe,
      // fincompteur, typemesure and datemesure.
      case false =>
        // A period overlaps the requested range when it starts before defaultEndDate and ends on
        // or after defaultStartDate, with null meaning open. Readings use BETWEEN, which is
        // inclusive at both ends. The first branch reads counters placed under pumps; the second
        // reads pumps directly and leaves the counter columns null. typemesure 1 shows as 'Volume'
        // and anything else as 'Index'. distinct * drops rows repeated by the joins, and the order
        // by refers to columns by position, so it must be renumbered when the select list changes.
        database.withConnection(implicit c =>
          SQL"""select distinct * from (select codification,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       situ_pompes.libellesite             point,
                       aepp.datedebut                      debutpoint,
                       aepp.datefin                        finpoint,
                       LEX_TypePrelevement.libelle         typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end naturePrelevement,
                       aep_installations.codecommune,
                       communes.nom,
                       parcelle || ' ' || section as       parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                              bv,
                       uge1.identifiant                    ugeID,
                       uge1.nom                            ugeNom,
                       uge2.identifiant                    sugeID,
                       uge2.nom                            sugeNom,
                       situ_compteurs.libellesite          pompe,
                       situ_pompes.datesituation           debutpompe,
                       situ_pompes.datefinsituation        finpompe,
                       mat_divers.code                     compteur,
                       situ_compteurs.datesituation        debutcompteur,
                       situ_compteurs.datefinsituation     fincompteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Volume'
                           else 'Index' end                typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture
                from agri_exploitations ae
                         inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                        and (aepp.datedebut is null or aepp.datedebut < $defaultEndDate)
                                        and (aepp.datefin is null or aepp.datefin >= $defaultStartDate)
                                    )
                         inner join mat_divers_situations as situ_pompes
                                    on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                        (situ_pompes.datesituation is null or situ_pompes.datesituation < $defaultEndDate) and
                                        (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation >= $defaultStartDate))
                         inner join mat_divers_situations as situ_compteurs
                                    on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                        (situ_compteurs.datesituation is null or situ_compteurs.datesituation < $defaultEndDate) and
                                        (situ_compteurs.datefinsituation is null or situ_compteurs.datefinsituation >= $defaultStartDate))
                         inner join aep_installations on (aep_installations.codeInstallation = aepp.codeInstallation)
                         left join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         left join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                               (mat_chroniques.datemesure BETWEEN $defaultStartDate AND $defaultEndDate
                                                   and mat_chroniques.datemesure BETWEEN $defaultStartDate AND $defaultEndDate
                                                   and mat_chroniques.datemesure BETWEEN $defaultStartDate AND $defaultEndDate))
                         left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                         left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                          LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                         left join communes on (aep_installations.codeCommune = communes.codecommune)
                         left join lien_installations_info_geo
                                   on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                         left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                         left join bassins_versants bv on (bv.codebv = instbv.codebv)
                         left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                         left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                         left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                         left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                   agri_prel.typeprelevement = 1)
                         left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                   agri_prel.typeprelevement = 2)
                where ae.codeexploitation in ($idsExploitations)
                union
                (select codification,
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        situ_pompes.libellesite             point,
                        aepp.datedebut                      debutpoint,
                        aepp.datefin                        finpoint,
                        LEX_TypePrelevement.libelle         typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end naturePrelevement,
                        aep_installations.codecommune,
                        communes.nom,
                        parcelle || ' ' || section as       parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                              bv,
                        uge1.identifiant                    ugeID,
                        uge1.nom                            ugeNom,
                        uge2.identifiant                    sugeID,
                        uge2.nom                            sugeNom,
                        mat_divers.code                     pompe,
                        situ_pompes.datesituation           debutpompe,
                        situ_pompes.datefinsituation        finpompe,
                        null                                compteur,
                        null                                debutcompteur,
                        null                                fincompteur,
                        case
                            when mat_chroniques.typemesure = 1 then 'Volume'
                            else 'Index' end                typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null
                 from agri_exploitations ae
                          inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                                                           and (aepp.datedebut is null or aepp.datedebut < $defaultEndDate)
                                                                           and (aepp.datefin is null or aepp.datefin >= $defaultStartDate)
                                                                           )
                          inner join mat_divers_situations as situ_pompes
                                     on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                         (situ_pompes.datesituation is null or situ_pompes.datesituation < $defaultEndDate) and
                                         (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation >= $defaultStartDate))
                          inner join aep_installations on (aep_installations.codeInstallation = aepp.codeInstallation)
                          left join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                          inner join mat_divers on (situ_pompes.id = mat_divers.id)
                          inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                                        (mat_chroniques.datemesure BETWEEN $defaultStartDate AND $defaultEndDate
                                                          and mat_chroniques.datemesure BETWEEN $defaultStartDate AND $defaultEndDate))
                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                           LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                          left join communes on (aep_installations.codeCommune = communes.codecommune)
                          left join lien_installations_info_geo
                                    on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                          left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                          left join bassins_versants bv on (bv.codebv = instbv.codebv)
                          left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                          left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                          left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                         LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                    agri_prel.typeprelevement = 1)
                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                    agri_prel.typeprelevement = 2)
                where ae.codeexploitation in ($idsExploitations))
                order by 1, 5, 18, 21, 20, 25, 26, 27) as data;"""
            .as(ExportConsumptionExploitation.parser.*)
        )
      // An empty id list yields no rows.
      case _ => Nil
    }

    // Each SQL row becomes one inner Seq of export cells.
    data.map(_.toExportData)
  }

  /**
    * Get ExportSurveyUsagesReal depending on params
    * @param idSurvey id of the survey
    * @return a list of list of ExportedData
    */
  override def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // Spliced raw with #$ into a LIKE pattern rather than bound, so it must stay a constant
    // without single quotes.
    val pourcentLike = "%, %"
    // Works on survey year Y and labels rows with annee Y - 1. The innermost query takes each
    // point of each exploitation that has a declaration for this survey, and reads the counters at
    // pump situations that start by January 1 of Y and do not end before July 1 of Y - 2. Readings
    // become 'code : value' strings. premierIndex is the highest reading in Y - 2, indexJuin the
    // lowest in June of Y - 1, July to October the highest of each month, and dernierIndex the
    // highest of Y - 1. Counter C1 read at 1520 in July gives 'C1 : 1520', and a null reading
    // makes the whole string null.
    val request =
      // The level above the innermost query groups each point and joins its counters' distinct
      // strings with ', '. The next level strips the code when only one counter shows. With p the
      // position of ' : ', right(s, -p - 2) drops the 'code : ' prefix, so 'C1 : 1520' (p is 3)
      // gives '1520', while 'C1 : 1520, C2 : 800' matches pourcentLike and stays whole. That level
      // also adds reservoir ids, types and summed capacity. This outer level joins
      // agri_prel_volumes by exploitation, installation and request year annee, and sums the
      // attributed and authorized volumes.
      SQL"""select enquete,
                   annee,
                   codification,
                   nomIntervenant,
                   siretIntervenant,
                   typeStructure,
                   datasBis.identifiant,
                   codeCommune,
                   nomCommune,
                   localisation,
                   parcelle_Cadastre,
                   parcelle,
                   section,
                   bv,
                   idUGE,
                   nomUGE,
                   idSousUGE,
                   nomSousUGE,
                   aquifere,
                   x,
                   y,
                   typeprojection,
                   typePrelevement,
                   naturePrelevement,
                   statutActuel,
                   statutEnquete,
                   volumedemandeannuel,
                   sum(apv.volumeattribue)       as volumeattribue,
                   sum(apv.volumeattribueetiage) as volumeattribueetiage,
                   sum(apv.volumeautorise)       as volumeautorise,
                   sum(apv.volumeautorisetiage)  as volumeautorisetiage,
                   volantigel,
                   volirrigannuel,
                   volirrigetiage,
                   volautre,
                   autresusages,
                   pompes,
                   repPumps,
                   materielsPremier,
                   repCounters,
                   premierIndex,
                   materielsJuin,
                   indexJuin,
                   materielsJuil,
                   indexJuil,
                   materielsAout,
                   indexAout,
                   materielsSept,
                   indexSept,
                   materielsOct,
                   indexOct,
                   materielsDernier,
                   dernierIndex,
                   retenuesID,
                   retenuesTypes,
                   retenue,
                   commentairesDecla,
                   profondeur,
                   perimetre_modernise,
                   prescriptions_particulieres
            from (select enquete,
                         annee,
                         codeexploitation,
                         codification,
                         nomIntervenant,
                         siretIntervenant,
                         typeStructure,
                         datasSummed.codeinstallation as codeinstallation,
                         datasSummed.identifiant,
                         codeCommune,
                         nomCommune,
                         localisation,
                         parcelle_Cadastre,
                         parcelle,
                         section,
                         bv,
                         idUGE,
                         nomUGE,
                         idSousUGE,
                         nomSousUGE,
                         aquifere,
                         x,
                         y,
                         typeprojection,
                         typePrelevement,
                         naturePrelevement,
                         statutActuel,
                         statutEnquete,
                         volumedemandeannuel,
                         volantigel,
                         volirrigannuel,
                         volirrigetiage,
                         volautre,
                         autresusages,
                         pompes,
                         repPumps,
                         case
                             when premierIndex is null then null
                             else materielsPremier
                             END                         materielsPremier,
                         repCounters,
                         case
                             when premierIndex like '#$pourcentLike' then premierIndex
                             else right(premierIndex, position(' : ' in premierIndex) * -1 - 2)
                             END                         premierIndex,
                         case
                             when indexJuin is null then null
                             else materielsJuin
                             END                         materielsJuin,
                         case
                             when indexJuin like '#$pourcentLike' then indexJuin
                             else right(indexJuin, position(' : ' in indexJuin) * -1 - 2)
                             END                         indexJuin,
                         case
                             when indexJuil is null then null
                             else materielsJuil
                             END                         materielsJuil,
                         case
                             when indexJuil like '#$pourcentLike' then indexJuil
                             else right(indexJuil, position(' : ' in indexJuil) * -1 - 2)
                             END                         indexJuil,
                         case
                             when indexAout is null then null
                             else materielsAout
                             END                         materielsAout,
                         case
                             when indexAout like '#$pourcentLike' then indexAout
                             else right(indexAout, position(' : ' in indexAout) * -1 - 2)
                             END                         indexAout,
                         case
                             when indexSept is null then null
                             else materielsSept
                             END                         materielsSept,
                         case
                             when indexSept like '#$pourcentLike' then indexSept
                             else right(indexSept, position(' : ' in indexSept) * -1 - 2)
                             END                         indexSept,
                         case
                             when indexOct is null then null
                             else materielsOct
                             END                         materielsOct,
                         case
                             when indexOct like '#$pourcentLike' then indexOct
                             else right(indexOct, position(' : ' in indexOct) * -1 - 2)
                             END                         indexOct,
                         case
                             when dernierIndex is null then null
                             else materielsDernier
                             END                         materielsDernier,
                         case
                             when dernierIndex like '#$pourcentLike' then dernierIndex
                             else right(dernierIndex, position(' : ' in dernierIndex) * -1 - 2)
                             END                         dernierIndex,
                         apr.ids                        retenuesID,
                         apr.typesRetenues              retenuesTypes,
                         apr.sum                        retenue,
                         commentairesDecla,
                         profondeur,
                         perimetre_modernise,
                         prescriptions_particulieres
                  from (select enquete,
                               annee,
                               codification,
                               nomIntervenant,
                               siretIntervenant,
                               typeStructure,
                               identifiant,
                               codeCommune,
                               nomCommune,
                               localisation,
                               parcelle_Cadastre,
                               parcelle,
                               section,
                               bv,
                               idUGE,
                               nomUGE,
                               idSousUGE,
                               nomSousUGE,
                               aquifere,
                               x,
                               y,
                               typeprojection,
                               typePrelevement,
                               naturePrelevement,
                               statutActuel,
                               statutEnquete,
                               volumedemandeannuel,
                               volirrigannuel,
                               volirrigetiage,
                               volantigel,
                               volautre,
                               autresusages,
                               string_agg(distinct pompe, ', ')                                               pompes,
                               string_agg(distinct repPump, ', ')                                             repPumps,
                               string_agg(distinct left(premierIndex, position(' : ' in premierIndex)), ', ') materielsPremier,
                               string_agg(distinct repCounter, ', ')                                          repCounters,
                               string_agg(distinct premierIndex, ', ')                                        premierIndex,
                               string_agg(distinct left(indexJuin, position(' : ' in indexJuin)), ', ')       materielsJuin,
                               string_agg(distinct indexJuin, ', ')                                           indexJuin,
                               string_agg(distinct left(materiel, position(' : ' in indexJuil)), ', ')        materielsJuil,
                               string_agg(distinct indexJuil, ', ')                                           indexJuil,
                               string_agg(distinct left(materiel, position(' : ' in indexAout)), ', ')        materielsAout,
                               string_agg(distinct indexAout, ', ')                                           indexAout,
                               string_agg(distinct left(materiel, position(' : ' in indexSept)), ', ')        materielsSept,
                               string_agg(distinct indexSept, ', ')                                           indexSept,
                               string_agg(distinct left(materiel, position(' : ' in indexOct)), ', ')         materielsOct,
                               string_agg(distinct indexOct, ', ')                                            indexOct,
                               string_agg(distinct left(materiel, position(' : ' in dernierIndex)), ', ')     materielsDernier,
                               string_agg(distinct dernierIndex, ', ')                                        dernierIndex,
                               commentairesDecla,
                               datas.codeexploitation,
                               datas.codeinstallation,
                               datas.profondeur,
                               datas.perimetre_modernise,
                               datas.prescriptions_particulieres
                        from (select distinct agri_enquetes.libelle                                    enquete,
                                              agri_enquetes.annee - 1                                  annee,
                                              ae.codeexploitation,
                                              ae.codification,
                                              intervenants.nom                                         nomIntervenant,
                                              intervenants.siret                                       siretIntervenant,
                                              getsandrelabel('INTERVENANTS.TYPE_STRUCTURE',
                                                             cast(intervenants.typestructure as int))  typeStructure,
                                              ai.codeinstallation,
                                              ai.identifiant,
                                              ai.codecommune                                           codeCommune,
                                              communes.nom                                             nomCommune,
                                              ai.localisation,
                                              parcelle || ' ' || section as                            parcelle_Cadastre,
                                              parcelle,
                                              section,
                                              bv.nom                                                   bv,
                                              uge1.identifiant                                         idUGE,
                                              uge1.nom                                                 nomUGE,
                                              uge2.identifiant                                         idSousUGE,
                                              uge2.nom                                                 nomSousUGE,
                                              aquiferes.libelle                                        aquifere,
                                              ai.x,
                                              ai.y,
                                              getsandrelabel('PIEZOMETRES.TYPEPROJECTION',
                                                             cast(ai.typeprojection as int))           typeprojection,
                                              getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT',
                                                             agri_prel.typeprelevement)                typePrelevement,
                                              case
                                                  when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                          'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                          cast(agri_prel.natureprelevement as int))
                                                  else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                      agri_prel.natureprelevement) end naturePrelevement,
                                              case
                                                  when aepp.codeetat = 1 then 'Utilisé'
                                                  when aepp.codeetat = 2 then 'Non utilisé'
                                                  when aepp.codeetat = 3 then 'Cloturé'
                                                  else 'Statut inconnu' end                            statutActuel,
                                              case
                                                  when adpp.codeetat = 1 then 'Utilisé'
                                                  when adpp.codeetat = 2 then 'A clôturer'
                                                  when adpp.codeetat = 3 then 'Ajourné'
                                                  else 'Statut inconnu' end                            statutEnquete,
                                              demande.volumedemandeannuel                              volumedemandeannuel,
                                              usage_irrigation.volannuel                               volirrigannuel,
                                              usage_irrigation.voletiage                               volirrigetiage,
                                              usage_antigel.volantigel,
                                              usage_autre.volautre,
                                              usage_autre.labels                                       autresusages,
                                              situ_compteurs.libellesite                               pompe,
                                              aremPump.repartition || '#$pourcent'                             repPump,
                                              aremCounter.repartition || '#$pourcent'                          repCounter,
                                              mat_divers.code                                          materiel,
                                              mat_divers.code || ' : ' || max(premierIndex.mesure)     premierIndex,
                                              mat_divers.code || ' : ' || min(indexJuin.mesure)        indexJuin,
                                              mat_divers.code || ' : ' || max(indexJuil.mesure)        indexJuil,
                                              mat_divers.code || ' : ' || max(indexAout.mesure)        indexAout,
                                              mat_divers.code || ' : ' || max(indexSept.mesure)        indexSept,
                                              mat_divers.code || ' : ' || max(indexOct.mesure)         indexOct,
                                              mat_divers.code || ' : ' || max(dernierIndex.mesure)     dernierIndex,
                                              ad.commentaires                                          commentairesDecla,
                                              apup.idusageprevi                                        idusageprevi,
                                              apo.profondeur,
                                              apo.perimetre_modernise,
                                              apo.prescriptions_particulieres
                              from agri_exploitations_points_prelevements aepp
                                       left join agri_declarations_pt_prel adpp
                                                 on (adpp.codeexploitation = aepp.codeexploitation and
                                                     aepp.codeinstallation = adpp.codeinstallation and
                                                     adpp.enqueteid = $idSurvey)
                                       left join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                       inner join agri_declarations ad
                                                  on (aepp.codeexploitation = ad.codeexploitation and ad.enqueteid = $idSurvey)
                                       left join agri_prel_usages_previ apup
                                                 on (apup.codeinstallation = adpp.codeinstallation and
                                                     apup.anneeencours is not true and
                                                     apup.anneedemande = agri_enquetes.annee - 1)
                                       inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation)
                                       left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                       left join agri_usages on (apup.idusage = agri_usages.idusage)
                                       left join agri_exploitations ae on (aepp.codeexploitation = ae.codeexploitation)
                                       left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                       left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                       left join communes on (ai.codeCommune = communes.codecommune)
                                       left join lien_installations_info_geo
                                                 on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                       left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                       left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                       left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                       left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volumedemandeannuel
                                                  from agri_prel_usages_previ
                                                           inner join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                                  where anneedemande = agri_enquetes.annee - 1
                                                    and anneeencours is not true
                                                  group by codeinstallation, idexploitation) demande
                                                 on (demande.codeinstallation = agri_prel.codeinstallation and
                                                     demande.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volannuel,
                                                         sum(volumeetiage)        voletiage
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 7
                                                  group by codeinstallation, idexploitation) usage_irrigation
                                                 on (usage_irrigation.codeinstallation = agri_prel.codeinstallation and
                                                     usage_irrigation.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation, idexploitation, sum(volumedemandeannuel) volantigel
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 3
                                                  group by codeinstallation, idexploitation) usage_antigel
                                                 on (usage_antigel.codeinstallation = agri_prel.codeinstallation and
                                                     usage_antigel.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel)                  volautre,
                                                         string_agg(agri_usages.description, ', ') labels
                                                  from agri_prel_usages_previ apup2
                                                           inner join agri_usages on (apup2.idusage = agri_usages.idusage)
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and apup2.idusage not in (3, 7)
                                                  group by codeinstallation, idexploitation) usage_autre
                                                 on (usage_autre.codeinstallation = agri_prel.codeinstallation and
                                                     usage_autre.idexploitation = ae.codeexploitation)
                                       left join mat_divers_situations as situ_pompes
                                                 on (situ_pompes.codesite = adpp.codeinstallation and
                                                     situ_pompes.typesite = 7
                                                     and
                                                     (situ_pompes.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_pompes.dateSituation is null)
                                                     and (situ_pompes.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_pompes.dateFinSituation is null)
                                                     )
                                       left join mat_divers_situations as situ_compteurs
                                                 on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                                     and
                                                     (situ_compteurs.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_compteurs.dateSituation is null)
                                                     and (situ_compteurs.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_compteurs.dateFinSituation is null)
                                                     )
                                       left join mat_divers on (situ_compteurs.id = mat_divers.id)
                                       left join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                                       left join agri_repartition_exploitation_materiel aremPump
                                                 on (situ_pompes.codesite = aremPump.idelement1 and
                                                     situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1)
                                       left join agri_repartition_exploitation_materiel aremCounter
                                                 on (situ_compteurs.codesite = aremCounter.idelement1 and
                                                     situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                                       left join mat_chroniques premierIndex on (
                                      premierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from premierIndex.datemesure) = agri_enquetes.annee - 2
                                  )
                                       left join mat_chroniques indexJuin on (
                                      indexJuin.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuin.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuin.datemesure) = 6
                                  )
                                       left join mat_chroniques indexJuil on (
                                      indexJuil.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuil.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuil.datemesure) = 7
                                  )
                                       left join mat_chroniques indexAout on (
                                      indexAout.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexAout.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexAout.datemesure) = 8
                                  )
                                       left join mat_chroniques indexSept on (
                                      indexSept.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexSept.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexSept.datemesure) = 9
                                  )
                                       left join mat_chroniques indexOct on (
                                      indexOct.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexOct.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexOct.datemesure) = 10
                                  )
                                       left join mat_chroniques dernierIndex on (
                                      dernierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from dernierIndex.datemesure) = agri_enquetes.annee - 1
                                  )
                              group by 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                                       26, 27,
                                       28, 29, 30, 31, 32, 33, 34, 35, 36, 37, autresusages, pompe, repPump, repCounter,
                                       mat_divers.code, commentairesDecla, apup.idusageprevi, apo.profondeur,
                                       apo.perimetre_modernise, apo.prescriptions_particulieres
                              order by 4, 9)
                                 as datas
                                 left join agri_prel_volumes apv
                                           on (apv.codeinstallation = datas.codeinstallation and
                                               apv.idexploitation = datas.codeexploitation and
                                               apv.idusageprevi = datas.idusageprevi and
                                               apv.anneedemande = datas.annee)
                        group by enquete, annee, codeexploitation, codification, nomIntervenant, siretIntervenant, typeStructure,
                                 datas.codeinstallation, identifiant, codeCommune,
                                 nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE,
                                 nomSousUGE, aquifere, x, y, typeprojection, typePrelevement, naturePrelevement,
                                 volumedemandeannuel, statutActuel,
                                 statutEnquete, volirrigannuel, datas.idusageprevi, volirrigetiage, volantigel, volautre,
                                 autresusages, commentairesDecla, profondeur, perimetre_modernise, prescriptions_particulieres
                        order by 3, 7) as datasSummed
                           left join (select r.codeinstallation,
                                             string_agg(distinct r.identifiant, ', ') ids,
                                             string_agg(distinct art.nom, ', ')       typesRetenues,
                                             sum(r.capacite)                          sum
                                      from agri_prel_reservoirs r
                                               left join agri_retenues_types art on (art.id = r.typereservoir)
                                      group by r.codeinstallation) apr on (datasSummed.codeinstallation = apr.codeinstallation)
                  group by enquete, annee, codification, codeexploitation, nomIntervenant, siretIntervenant, typeStructure,
                           datasSummed.codeinstallation, datasSummed.identifiant, codeCommune,
                           nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE,
                           aquifere,
                           x, y, typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                           statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                           autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                           materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                           commentairesDecla, apr.ids, apr.typesRetenues, apr.sum,
                           pompes, repPumps, repCounters, profondeur, perimetre_modernise, prescriptions_particulieres
                  order by 4, 7) datasBis
                     left join agri_prel_volumes apv
                               on (apv.idexploitation = datasBis.codeexploitation and
                                   apv.codeinstallation = datasBis.codeinstallation and
                                   apv.anneedemande = datasBis.annee)
            group by enquete, annee, codification, nomIntervenant, siretIntervenant, typeStructure, datasBis.identifiant,
                     codeCommune,
                     nomCommune,
                     localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE, aquifere, x, y,
                     typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                     statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                     autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                     materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                     commentairesDecla,
                     pompes, repPumps, repCounters, retenuesID, retenuesTypes, retenue, apv.anneedemande, profondeur,
                     perimetre_modernise, prescriptions_particulieres;"""
    // Usage volumes come from this survey's current-year rows. idusage 7 fills volirrigannuel and
    // volirrigetiage, idusage 3 fills volantigel, and every other usage fills volautre, with its
    // descriptions in autresusages. volumedemandeannuel sums the non-current requests of year Y -
    // 1. The query runs here and is read in full before the connection closes.
    val data = database.withConnection(implicit c => request.as(ExportSurveyUsagesReal.parser.*))
    // Each parsed row becomes one inner Seq of export cells, in the order the rows come back.
    data.map(_.toExportData)
  }


  /**
    * Get ExportSurveyNoUses depending on params
    * @param idSurvey id of the survey
    * @return a list of list of ExportedData
    */
  override def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // The commune columns come from the holder, because c joins on the intervenant's codecommune
    // and not on the point. apup only joins rows of the same exploitation and installation as a
    // used point, so nbPointsAvecUsages never exceeds nbPointsUtilisés and the difference is never
    // negative. Grouping by positions 1 to 7 includes avancement, which holds one value per
    // exploitation when it has at most one declaration for the survey. Step 2 renders '50 %'.
    val request =
      // For each exploitation, nbPointsUtilisés counts the distinct declared points with codeetat
      // 1. nbPointsAvecUsages counts those points that have a non-current-year request for this
      // survey. Only exploitations where some used point lacks a request are kept: 5 used points
      // with 3 covered gives nbPointsSansUsages 2. The outer filter also requires a declaration
      // for this survey. avancement is (coalesce(derniereetape, 0) * 100) / 4, turned into text
      // with the spliced ' %' only in the outer select. The single survey id fills each 'in (...)'
      // as one bound value.
      SQL"""select ID_Usager_OUGC_84,
                        Nom_Usager_OUGC_84,
                        Code_INSEE_Commune,
                        Nom_Commune,
                        annee_enquete,
                        avancement || '#$pourcent' as avancement,
                        nbPointsUtilisés,
                        nbPointsUtilisés - nbPointsAvecUsages as nbPointsSansUsages
                 from (select aeq.annee as annee_enquete,
                              ae.codeexploitation,
                              ae.codification as ID_Usager_OUGC_84,
                              i.nom as Nom_Usager_OUGC_84,
                              c.codecommune as Code_INSEE_Commune,
                              c.nom as Nom_Commune,
                              (coalesce(ad.derniereetape, 0) * 100) / 4 as avancement,
                              count(distinct adpp.codeinstallation) nbPointsUtilisés,
                              count(distinct apup.codeinstallation) nbPointsAvecUsages
                       from agri_declarations_pt_prel adpp
                                left join agri_exploitations ae on (adpp.codeexploitation = ae.codeexploitation)
                                left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid in ($idSurvey))
                                left join intervenants i on (ae.codegestionnaire = i.codeintervenant)
                                left join communes c on (c.codecommune = i.codecommune)
                                left join agri_prel_usages_previ apup on (apup.codeinstallation = adpp.codeinstallation and
                                                                          apup.idexploitation = adpp.codeexploitation and
                                                                          apup.anneeencours is not true and
                                                                          apup.enqueteid in ($idSurvey))
                                left join agri_enquetes aeq on (aeq.id = adpp.enqueteid)
                       where adpp.codeetat = 1
                         and adpp.enqueteid in ($idSurvey)
                       group by 1, 2, 3, 4, 5, 6, 7
                       order by 2) as datas
                 where nbPointsUtilisés - nbPointsAvecUsages > 0
                   and datas.codeexploitation in (select ad.codeexploitation from agri_declarations ad where ad.enqueteid in ($idSurvey));"""
    // Runs the query on a new connection and parses every row with ExportSurveyNoUses.parser
    // before the connection is released; the mapping below needs no connection.
    val data = database.withConnection(implicit c => request.as(ExportSurveyNoUses.parser.*))
    data.map(_.toExportData)
  }

  /**
   * Builds one export row per exploitation and installation: descriptive columns, then five cells
   * for each year from startYear to endYear.
   */
  override def getExportVolumesHisto(startYear: Int, endYear: Int): Seq[Seq[ExportedData]] = {
    // This connection is released before the transaction below opens another. Nothing later
    // depends on it staying open, since .as reads every row first.
    val dataVolumesHisto = database.withConnection {
      // The implicit connection is the one .as uses. endYear and startYear are spliced with #$
      // into the date literals that filter the points, and bound with $ in the volumes join.
      implicit c =>
        // Lists each point of each exploitation whose period overlaps startYear to endYear,
        // with a null bound counting as open. It then sums agri_prel_volumes per exploitation,
        // installation and request year in that range. A point with no volume in range still
        // yields one row whose annee is null. Group by 1-25 covers the 24 datas columns plus
        // annee, so a new datas column means extending it.
        SQL"""select datas.*,
                       apv.anneedemande              annee,
                       sum(apv.volumeattribue)       volumeattribue,
                       sum(apv.volumeattribueetiage) volumeattribueetiage,
                       sum(apv.volumeautorise)       volumeautorise,
                       sum(apv.volumeautorisetiage)  volumeautorisetiage
                from (select ae.codeexploitation,
                             codification,
                             getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', intervenants.typeStructure::int)    typestructure,
                             intervenants.nom,
                             intervenants.siret,
                             aepp.codeinstallation,
                             ai.identifiant                                                                    point,
                             aepp.datedebut                                                                    debutpoint,
                             aepp.datefin                                                                      finpoint,
                             getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', ap.typeprelevement)                  typePrelevement,
                             case
                                 when ap.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                                 ap.natureprelevement)
                                 when ap.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                                 ap.natureprelevement)
                                 else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', ap.natureprelevement) end naturePrelevement,
                             ai.codecommune,
                             communes.nom                                                                      commune,
                             ai.x,
                             ai.y,
                             getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int)              typeprojection,
                             parcelle || ' ' || section as                                                     parcelle_Cadastre,
                             parcelle,
                             section,
                             bv.nom                                                                            bv,
                             uge1.identifiant                                                                  ugeID,
                             uge1.nom                                                                          ugeNom,
                             uge2.identifiant                                                                  sugeID,
                             uge2.nom                                                                          sugeNom
                      from agri_exploitations_points_prelevements aepp
                               inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation)
                               inner join aep_installations ai on (ai.codeInstallation = aepp.codeinstallation)
                               left join agri_prel ap on (ap.codeInstallation = aepp.codeInstallation)
                               inner join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                               left join communes on (ai.codeCommune = communes.codecommune)
                               left join lien_installations_info_geo
                                         on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                               left join bassins_versants bv on (bv.codebv = ap.codebv)
                               left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                               left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                      where (aepp.datedebut is null or aepp.datedebut <= to_date('31/12/#$endYear', 'DD/MM/YYYY'))
                        and (aepp.datefin is null or aepp.datefin >= to_date('01/01/#$startYear', 'DD/MM/YYYY'))
                      order by ae.codification, point) datas
                         left join agri_prel_volumes apv on (apv.idexploitation = datas.codeexploitation and
                                                             datas.codeinstallation = apv.codeinstallation and apv.anneedemande >= $startYear and apv.anneedemande <= $endYear)
                group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25 order by 2,7;""".as(ExportVolumesHisto.parser.*)
    }

    // The key joins both ids with '/', so exploitation 1 with installation 23 ('1/23') stays
    // distinct from 12 with 3 ('12/3'). The consumption rows below are grouped with the same key
    // shape.
    val groupedVolumesByExploitAndInst = dataVolumesHisto.groupBy(d => d.idExploitation + "/" + d.idInstallation)
    // Only pairs returned by the volumes query get an export row; consumption for any other pair
    // is dropped. Output follows this key set's order, not the SQL order by.
    val keys = groupedVolumesByExploitAndInst.keySet.toSeq

    // Collects the consumption rows of every year before they are matched to volumes.
    var datasConsosHisto = scala.collection.mutable.ListBuffer[ExportConsosHisto]()
    // withTransaction gives every loop iteration the same connection and commits when the block
    // ends. An exception in any year's query rolls back and leaves the method, so no partial
    // export is built. The queries only read, so the commit changes no data.
    database.withTransaction {
      // The implicit c is picked up by every SQL .as call in the loop.
      implicit c =>
        // Runs one consumption query per year, inclusive of both bounds, all in one transaction;
        // startYear above endYear runs none.
        for (year <- startYear to endYear) {
          // For year Y, sums f_calc_volume_reel over each point's counter with its coefflecture,
          // plus the same call over its pump with coefficient 1, between 31/01/Y and 01/12/Y. A
          // null from either call makes that term null, and sum then skips it. The inner joins on
          // mdp and mdc keep only situations whose equipment has no codegestionnaire or the
          // exploitation's own. The year is bound with $ in the select list and spliced with #$
          // into the date literals.
          val consos = SQL"""select $year               annee,
                           aepp.codeexploitation,
                           aepp.codeinstallation,
                           sum(f_calc_volume_reel(
                                       situ_compteurs.id,
                                       coefflecture,
                                       to_date('31/01/#$year', 'DD/MM/YYYY'),
                                       6,
                                       to_date('01/12/#$year', 'DD/MM/YYYY'),
                                       4
                               ) + f_calc_volume_reel(
                                       situ_pompes.id,
                                       1,
                                       to_date('31/01/#$year', 'DD/MM/YYYY'),
                                       6,
                                       to_date('01/12/#$year', 'DD/MM/YYYY'),
                                       4
                                   )) :: real conso
                    from agri_exploitations_points_prelevements aepp
                             inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation)
                             left join mat_divers_situations as situ_pompes
                                       on (aepp.codeinstallation = situ_pompes.codesite and
                                           situ_pompes.typesite = 7 and
                                           (situ_pompes.datesituation < to_date('31/12/#$year', 'DD/MM/YYYY') OR
                                            situ_pompes.datesituation is null) and
                                           (situ_pompes.datefinsituation >= to_date('01/01/#$year', 'DD/MM/YYYY') OR
                                            situ_pompes.datefinsituation is null))
                             left join mat_divers_situations as situ_compteurs
                                       on (situ_pompes.id = situ_compteurs.codesite and
                                           situ_compteurs.typesite = 8 and
                                           (situ_compteurs.datesituation <= to_date('31/12/#$year', 'DD/MM/YYYY') OR
                                            situ_compteurs.datesituation is null) and
                                           (situ_compteurs.datefinsituation >= to_date('01/01/#$year', 'DD/MM/YYYY') OR
                                            situ_compteurs.datefinsituation is null))
                             inner join mat_divers mdp on (situ_pompes.id = mdp.id and (mdp.codegestionnaire is null or mdp.codegestionnaire = ae.codegestionnaire))
                             inner join mat_divers mdc on (situ_compteurs.id = mdc.id and (mdc.codegestionnaire is null or mdc.codegestionnaire = ae.codegestionnaire))
                             left join mat_comptages on (situ_compteurs.id = mat_comptages.codeinstallation)
                    where (aepp.datedebut is null or aepp.datedebut <= to_date('31/12/#$year', 'DD/MM/YYYY'))
                      and (aepp.datefin is null or aepp.datefin >= to_date('01/01/#$year', 'DD/MM/YYYY'))
                    group by annee, aepp.codeexploitation, aepp.codeinstallation
                    order by annee, codeexploitation, codeinstallation;""".as(ExportConsosHisto.parser.*)
          // ++ builds a new buffer each year, and the var keeps the latest one.
          datasConsosHisto = datasConsosHisto ++ consos
        }
    }

    // Uses the same key shape as the volumes, so both maps line up pair by pair.
    val groupedConsosByExploitAndInst = datasConsosHisto.groupBy(d => d.idExploitation + "/" + d.idInstallation)

    // Builds one export row per key from the grouped volumes and consumptions: the fixed
    // descriptive fields, then five cells per year from startYear to endYear, so every row has the
    // same width whatever data exists. When startYear is after endYear the range is empty, and
    // rows carry only the descriptive fields.
    keys.map { key =>
      // Direct lookup is safe here because every key comes from this same map.
      val dVolumes = groupedVolumesByExploitAndInst(key)
      // A pair with no consumption rows gets an empty list, so its consumption cells stay blank.
      val dConsos = groupedConsosByExploitAndInst.getOrElse(key, scala.collection.mutable.ListBuffer[ExportConsosHisto]()).toSeq
      // Holds the yearly cells of this pair, in year order.
      val datasHisto = scala.collection.mutable.ListBuffer[ExportedData]()
      // Each year adds five cells in a fixed order: consumption, volumeAttributed,
      // volumeAttributedLowWater, volumeAuthorized, volumeAuthorizedLowWater. A range of 3 years
      // thus adds 15 cells after the fixed columns, the same count on every row.
      for (year <- startYear to endYear) {
        // The row left by a point with no volume in range has no year, and -1 never equals a real
        // year, so all its volume cells stay blank.
        val dVolumesYear = dVolumes.find(d => d.year.getOrElse(-1) == year)
        // Each yearly query returns annee equal to its year and groups by exploitation and
        // installation, so a key holds at most one consumption row per year, and find returns it
        // or None.
        val dConsosYear = dConsos.find(d => d.year == year)

        // A year with no data gives Some(""), a blank cell that keeps the following cells in
        // place; a year found without a value gives None. The pattern "#,##0" marks a number with
        // thousands grouping and no decimals.
        datasHisto += ExportedData(
          if (dConsosYear.isEmpty) Some("")
          else dConsosYear.get.consos.map(_.toString),
          Some("#,##0"),
          Some("number")
        )

        // The volumes query groups by request year, so dVolumesYear holds that year's summed
        // volumeattribue. A sum over nothing but nulls reads as None, which gives a cell with no
        // value rather than a blank.
        datasHisto += ExportedData(
          if (dVolumesYear.isEmpty) Some("")
          else dVolumesYear.get.volumeAttributed.map(_.toString),
          Some("#,##0"),
          Some("number")
        )

        // Attributed low-water volume, the summed volumeattribueetiage of that year, under the
        // same blank-or-None rule as the cell above.
        datasHisto += ExportedData(
          if (dVolumesYear.isEmpty) Some("")
          else dVolumesYear.get.volumeAttributedLowWater.map(_.toString),
          Some("#,##0"),
          Some("number")
        )

        // Authorized volume for the year, from the summed volumeautorise.
        datasHisto += ExportedData(
          if (dVolumesYear.isEmpty) Some("")
          else dVolumesYear.get.volumeAuthorized.map(_.toString),
          Some("#,##0"),
          Some("number")
        )

        // Authorized low-water volume closes each year's group of five. A new yearly column placed
        // after it would widen every row by one cell per year.
        datasHisto += ExportedData(
          if (dVolumesYear.isEmpty) Some("")
          else dVolumesYear.get.volumeAuthorizedLowWater.map(_.toString),
          Some("#,##0"),
          Some("number")
        )
      }

      // dVolumes can't be empty because its key came from grouping it, so head always succeeds.
      // The 24 descriptive fields are read from the first volumes row of the pair.
      val init = dVolumes.head

      // Places the 24 descriptive fields first, followed by the yearly cells.
      ExportVolumesHistoFormatted(
        init.idExploitation,
        init.codification,
        init.structureType,
        init.name,
        init.siret,
        init.idInstallation,
        init.point,
        init.pointStartDate,
        init.pointEndDate,
        init.sampleType,
        init.sampleNature,
        init.municipalityCode,
        init.municipalityName,
        init.x,
        init.y,
        init.projectionType,
        init.cadastralParcel,
        init.parcel,
        init.section,
        init.watershed,
        init.idUge,
        init.nameUge,
        init.idUnderUge,
        init.nameUnderUge,
        datasHisto.toSeq
      ).toExportData
    }
  }

  /**
   * Builds the full PAR export. It takes the point rows of the surveys linked to PAR idPAR and
   * completes each with attributed volumes and rule labels from the PAR's scenarios with status 1.
   * Surveys and scenarios come from the PARWithLinks returned by parDao.getPAR, and rows keep the
   * query's order by codification.
   */
  override def getExportPARFull(idPAR: Long): Seq[Seq[ExportedData]] = {
    // .get throws when no PAR has this id.
    val par: PARWithLinks = parDao.getPAR(idPAR).get
    // These are the surveys linked to the PAR; no links give an empty list.
    val idsSurvey = par.linkSurveys.getOrElse(Seq()).map(s => s.idSurvey)
    // The whole export, scenario computations included, runs inside this one transaction block.
    val datasFormatted = database.withTransaction {
      // c is implicit for the SQL below, and the DAO calls in this block run while this
      // transaction is open.
      implicit c =>
        // Runs three nested levels. The innermost takes each point declared with codeetat 1 or 3
        // in a linked survey and sums its non-current-year requests from the linked surveys:
        // surface, annual volume and low-water volume, with the distinct usage descriptions. The
        // middle level adds the distinct codes and flows of pumps, and the codes of counters,
        // whose situations start before January 1 of the survey year and do not end before January
        // 1 of the year before. The outer level adds reservoir capacities, ids and types. The
        // group by lists stop at 25, 29 and 33, the count of non-aggregated columns at each level.
        val datas = SQL"""select datasMats.*,
                           string_agg(apr.capacite::text, ', ')       retenues,
                           string_agg(distinct apr.identifiant, ', ') retenuesID,
                           string_agg(distinct art.nom, ', ')         retenuesTypes,
						   null,
						   null,
						   null,
               null,
               null
                    from (
                             select datas.*,
                                    string_agg(distinct mat_pumps.code, ', ')                           codesUP,
                                    string_agg(distinct cast(pompes.debitfonctionnement as text), ', ') debitsfonctionnement,
                                    string_agg(distinct cast(pompes.debitmaxi as text), ', ')           debitsmaxi,
                                    string_agg(distinct mat_counters.code, ', ')                           codesDC
                             from (select distinct par.nom                                                                      par,
                                                   agri_enquetes.libelle                                                        enquete,
                                                   agri_enquetes.annee                                                          anneeenquete,
                                                   preleveur.nom                                                                nomIntervenant,
                                                   codification,
                                                   getsandrelabel('INTERVENANTS.TYPE_STRUCTURE',
                                                                  cast(preleveur.typestructure as int))                         typeStructure,
                                                   preleveur.siret                                                              siretIntervenant,
                                                   ai.identifiant,
                                                   ai.localisation,
                                                   ai.codecommune                                                               codeCommune,
                                                   communes.nom                                                                 nomCommune,
                                                   parcelle || ' ' || section as                                                parcelle_Cadastre,
                                                   ai.x,
                                                   ai.y,
                                                   getsandrelabel('PIEZOMETRES.TYPEPROJECTION', cast(ai.typeprojection as int)) projection,
                                                   bv.nom                                                                       bv,
                                                   uge1.identifiant                                                             idUGE,
                                                   uge1.nom                                                                     nomUGE,
                                                   uge2.identifiant                                                             idSousUGE,
                                                   uge2.nom                                                                     nomSousUGE,
                                                   aquiferes.libelle                                                            aquifere,
                                                   getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT',
                                                                  agri_prel.typeprelevement)                                    typePrelevement,
                                                   case
                                                       when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                               'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                               cast(agri_prel.natureprelevement as int))
                                                       else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                           agri_prel.natureprelevement) end                     naturePrelevement,
                                                   ae.codeexploitation,
                                                   ai.codeinstallation,
                                                   sum(apup.surface)                                                            surface,
                                                   sum(apup.volumedemandeannuel)                                                volumedemandeannuel,

                                                   sum(apup.volumeetiage)                                                       volumedemandeetiage,
                                                   string_agg(distinct usage.description, ', ')                                 usages
                                   from agri_declarations_pt_prel adpp
                                            left join agri_prel_usages_previ apup
                                                      on (apup.codeinstallation = adpp.codeinstallation and
                                                          adpp.codeexploitation = apup.idexploitation and
                                                          apup.anneeencours is not true and apup.enqueteid in ($idsSurvey))
                                            left join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                            inner join agri_pars par on (par.id = $idPAR)
                                            inner join aep_installations ai on (adpp.codeinstallation = ai.codeinstallation)
                                            left join agri_exploitations ae on (adpp.codeexploitation = ae.codeexploitation)
                                            left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                            left join agri_usages usage on (apup.idusage = usage.idusage)
                                            left join intervenants preleveur
                                                      on (ae.codegestionnaire = preleveur.codeintervenant)
                                            left join communes on (ai.codeCommune = communes.codecommune)
                                            left join lien_installations_info_geo
                                                      on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                            left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                            left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                            left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                            left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                            left join agri_usages_modes_irrigation LEX_ModesIrrigation
                                                      on (apup.modeirrigation = LEX_ModesIrrigation.id)
                                   where adpp.enqueteid in ($idsSurvey)
                                     and adpp.codeetat in (1, 3)
                                   group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25
                                   order by 4
                                  ) datas
                                      left join mat_divers_situations mds_pumps
                                                on (datas.codeinstallation = mds_pumps.codesite and mds_pumps.typesite = 7 and
                                                    (mds_pumps.datesituation < to_date(concat(datas.anneeenquete, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_pumps.datesituation is null) and
                                                    (mds_pumps.datefinsituation >= to_date(concat(datas.anneeenquete - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_pumps.datefinsituation is null))
                                      left join mat_divers mat_pumps on (mat_pumps.id = mds_pumps.id)
                                      left join mat_pompes pompes on (pompes.id = mat_pumps.id)
                                      left join mat_divers_situations mds_counters
                                                on (mat_pumps.id = mds_counters.codesite and mds_counters.typesite = 8 and
                                                    (mds_counters.datesituation < to_date(concat(datas.anneeenquete, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_counters.datesituation is null) and
                                                    (mds_counters.datefinsituation >= to_date(concat(datas.anneeenquete - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_counters.datefinsituation is null))
                                      left join mat_divers mat_counters on (mat_counters.id = mds_counters.id)
                             group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29
                             order by 5) datasMats
                             left join agri_prel_reservoirs apr on (datasMats.codeinstallation = apr.codeinstallation)
                             left join agri_retenues_types art on (art.id = apr.typereservoir)
                    group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33
                    order by 5;""".as(ExportPARFullData.parser.*)

        // Rules are loaded once and then split by type for every scenario.
        val rulesScenarios: Seq[RuleScenarios] = rulesScenariosDao.getAllWC
        // Crop ventilations are loaded once and passed to every scenario computation below.
        val culturesVentilations = culturesVentilationDao.getAllWC
        // ruleType is compared exactly with 'ecremage' and 'arbitrage'; rules of any other type
        // appear in neither label column.
        val rulesSkimming = rulesScenarios.filter(r => r.ruleType == "ecremage")
        // Rules whose ruleType is 'arbitrage' go here, and this list also supplies the arbitration
        // labels later.
        val rulesArbitration = rulesScenarios.filter(r => r.ruleType == "arbitrage")
        // Only scenarios whose statusCode is 1 are computed; a missing status counts as 0 and is
        // skipped. Each scenario yields its rule data and diff data tagged with its id, plus its
        // rule links.
        val allDatasScenario = par.linkScenarios.getOrElse(Seq()).filter(sc => sc.statusCode.getOrElse(0) == 1).map{sc =>
          // Fetches this scenario's rule links, one DAO call per computed scenario. The same links
          // go back in the tuple for the label lookup.
          val linkRulesScenario = linkScenarioRulesDao.getLinkScenarioRulesWC(sc.id)
          // The returned tuple's first element holds per-point rule data and its second the diffs.
          // Both rule lists, the PAR and the ventilations are passed in Some.
          val datasScenario = parDao.getDatasScenario(sc.id, sc.idPAR, sc.managementCode, linkRulesScenario,
            Some(rulesSkimming), Some(rulesArbitration), Some(par), Some(culturesVentilations))
          // Tags each rule row and diff row with its scenario id, so rows from different scenarios
          // stay apart once flattened.
          val scenarioRuleData = datasScenario._1.map(s => new ScenarioRuleDataWithID(sc.id, s))
          // Diff rows carry the rule id, point ids and exempt flag that the label matching below
          // reads.
          val scenarioDiffData = datasScenario._2.map(s => new ScenarioDiffDataWithID(sc.id, s))
          (scenarioRuleData, scenarioDiffData, linkRulesScenario)
        }

        // Flattens the results of all computed scenarios; a point can collect rows from several of
        // them.
        val scenarioRuleDatas = allDatasScenario.flatMap(d => d._1)
        // Holds the diff rows from all computed scenarios, before the exempt filter.
        val scenarioDiffDatas = allDatasScenario.flatMap(d => d._2)
        // Keeps only the diff rows whose exempt flag is false.
        val nonExemptDiffDatas = scenarioDiffDatas.filter(s => ! s.exempt)
        // Holds the rule links of all computed scenarios. A rule linked to two scenarios appears
        // twice, which the contains checks below tolerate.
        val linkRuleScenarios = allDatasScenario.flatMap(d => d._3)

        // Completes each point row from the query, so the output has exactly one row per query
        // row, in the same order.
        datas.map{d =>
          // Scenario rows must match on both exploitation and installation.
          val rulesFiltered = scenarioRuleDatas.filter(s => s.idExploitation == d.idExploitation && s.idInstallation == d.idInstallation)

          // A point that no computed scenario touches keeps its requested volumes as attributed. A
          // request of 10000 annual with 3000 in low water gives 7000 outside low water, a missing
          // volume counts as 0 in that subtraction, and both label columns read 'Aucune'.
          if(rulesFiltered.isEmpty) {
            // Only the five attributed and label fields change, and every other column comes from
            // the query unchanged.
            d.copy(attributedTotal = d.volumedemandeannuel, attributedLowWater = d.volumedemandeetiage,
              attributedNotLowWater = Some(d.volumedemandeannuel.getOrElse(0d) - d.volumedemandeetiage.getOrElse(0d)),
              linkRulesSkimingLabels = Some("Aucune"), linkRulesArbitrationLabels = Some("Aucune"))
          } else {
            // Across all matching scenario rows, a negative impacted volume adds 0 and the others
            // pass through MathUtil.roundAt(0, ...) before summing, so a row at -50 never lowers
            // the total. The low-water and non-low-water sums below follow the same rule on their
            // own fields.
            val attributedTotal = rulesFiltered.map(s => if(s.volumeImpacted.getOrElse(0d) < 0) 0
              else MathUtil.roundAt(0, s.volumeImpacted.getOrElse(0d))).sum
            // Reads volumeImpactedLowWater from the same scenario rows, so a point touched by two
            // scenarios adds both scenarios' rows.
            val attributedLowWater = rulesFiltered.map(s => if(s.volumeImpactedLowWater.getOrElse(0d) < 0) 0
            else MathUtil.roundAt(0, s.volumeImpactedLowWater.getOrElse(0d))).sum
            // Summed from its own field rather than taken as total minus low water as in the
            // branch above, so the three sums need not add up.
            val attributedNotLowWater = rulesFiltered.map(s => if(s.volumeImpactedNotlowWater.getOrElse(0d) < 0) 0
            else MathUtil.roundAt(0, s.volumeImpactedNotlowWater.getOrElse(0d))).sum

            // Holds the scenario ids of the matching rows, repeated once per row, because contains
            // below only needs membership.
            val idScenarios = rulesFiltered.map(s => s.idScenario)
            // Collects the rule ids of active links belonging to the scenarios that touched this
            // point. A link with no scenario id never matches, and a link with no active flag
            // counts as inactive.
            val filteredLinkRuleScenarios = linkRuleScenarios.filter(r =>
              idScenarios.contains(r.idScenario.getOrElse(None)) && r.active.getOrElse(false)
            ).flatMap(r => r.idRule)

            // Keeps the rule ids that produced a non-exempt diff on this same exploitation and
            // installation, restricted to the active links above.
            val diffIdRulesFiltered = nonExemptDiffDatas.filter(s =>
              s.idExploitation == d.idExploitation && s.idInstallation == d.idInstallation && filteredLinkRuleScenarios.contains(s.idRule)).map(_.idRule)

            // Collects the labels of those rules by type, joined with ', '. When none match the
            // result is an empty string, which becomes 'Aucune' below.
            val linkRulesSkimingLabels = rulesSkimming.filter(r => diffIdRulesFiltered.contains(r.id)).map(_.label).mkString(", ")
            // Each rule label appears at most once, in the order of rulesScenarios, however many
            // diffs named that rule.
            val linkRulesArbitrationLabels = rulesArbitration.filter(r => diffIdRulesFiltered.contains(r.id)).map(_.label).mkString(", ")
            // The three sums are wrapped in Some here, so a point whose scenario rows are all
            // negative shows 0 rather than an empty cell.
            d.copy(attributedTotal = Some(attributedTotal), attributedLowWater = Some(attributedLowWater),
              attributedNotLowWater = Some(attributedNotLowWater),
              linkRulesSkimingLabels = if (linkRulesSkimingLabels.isEmpty) Some("Aucune") else Some(linkRulesSkimingLabels),
              linkRulesArbitrationLabels = if (linkRulesArbitrationLabels.isEmpty) Some("Aucune") else Some(linkRulesArbitrationLabels))
          }
        }
    }

    // Each completed row becomes one inner Seq of export cells.
    datasFormatted.map(_.toExportData)
  }
}
