-- Tables and functions that the export service reads and writes, in their plainest form.
-- Loaded by .ci/services; every statement can run again without changing anything.

-- Jobs, their executions and what each execution logs and produces.
create table if not exists jobs (id bigserial primary key, name text, jobtype text);
-- codestatut is null while the execution runs; abort asks a running execution to stop.
create table if not exists jobs_execution (id bigserial primary key, job_id bigint, codestatut int,
  abort boolean default false);
create table if not exists jobs_logs (id bigserial primary key, jobexecution_id bigint, date timestamp, state text,
  value text, code text, filename text);
-- filetype 0: a file processed by the job (skipped when the job runs again); other types: files the job produced.
create table if not exists jobs_files (id bigserial primary key, jobexecution_id bigint, filename text, filepath text,
  filetype int);

-- Exports asked from the user interface; statut 1 waiting, 2 running, 3 done, 4 failed.
create table if not exists export_tmp (id serial primary key, login text, stationtype text, exporttype text, statut int,
  creationdate timestamp default now(), filepath text, jobid bigint, progress double precision, params text,
  calculautojob boolean default false, scheduledonjob bigint);

-- The users' station selections (typ 'qualito' for a quality station) and their zipped exports: statut 1 waiting,
-- 3 done, 4 failed; params {"jobs", "exportsIds", "url"}.
create table if not exists utilisateurs_selection (selectionid bigint primary key, name text);
create table if not exists utilisateurs_selection_station (selectionid bigint, codebss text, typ text);
create table if not exists utilisateurs_selection_export (export_id bigint primary key, selectionid bigint,
  update_login text, statut int, params text, end_date timestamp, filepath text);

-- Referentials: contributors (intervenants), contacts and the contacts linked to exploitations.
create table if not exists intervenants (codeintervenant int primary key, nom text, mnemonique text, siret text,
  codesandre text, typestructure int, rue text, complementadresse text, codepostal text, codecommune text, telephone text,
  telephone2 text, portable text, fax text, email text, representantlegal int,
  commentaire text, departement text);
-- identifiant: the contact's SANDRE code.
create table if not exists contacts (codecontact int primary key, nom text, adresse text, complementadresse text,
  codepostal text, codecommune text, telephone text, telephone2 text, telportable text, fax text, email text,
  identifiant text, civilite int, datenaissance timestamp);
create table if not exists agri_exploitations_intervenants (codeexploitation int, codecontact int, typeintervenant int,
  datedebut timestamp, datefin timestamp);

-- Saved filters of the users: a query whose rows are (code, station id), with its ? parameters in order.
create table if not exists utilisateurs_filtres (module text, code text, requete text, parametres text[],
  primary key (module, code));

-- Hydrometric stations and their measures; typeid 4 is the height, 5 the flow. statut 2 pre-validated, 3 and 4
-- validated; valeurinitiale is the value before correction.
create table if not exists stations_hydro (codestation int primary key, code text, nom text, codecommune text,
  x double precision, y double precision);
create table if not exists hydrometrie_chroniques (codestation int, typeid int, codepoint int, datemesure timestamp,
  valeur double precision, valeurinitiale double precision, statut int, qualification int, pointinitial int);

-- Sampling points (sensors) of a station: typepoint 1 main, 2 secondary; and the time references of its measures
-- (reftemporelle 1 UTC, 3 UTC+2, 4 UTC+1), for one measure type when typeid is set.
create table if not exists stations_points_prelevement (typestation text, codestation int, codepoint int, code text,
  typepoint int, typeid int);
create table if not exists stations_references_temporelles (typestation text, codestation int, datedebut timestamp,
  datefin timestamp, reftemporelle int, typeid int);

-- Hydrometry exports: the stations whose measures changed since their last export (oldest change datemaj), and the
-- history of the files sent.
create table if not exists braralio_journal (codestation int, typeid int, datemaj timestamp);
create table if not exists braralio_historique (numero bigserial primary key, codestation int, code text, typeid int,
  datedebut timestamp, datefin timestamp, dateenvoi timestamp, login text, jobexecutionid bigint, commentaire text,
  nomfichier text);

-- Referentials: cities, Sandre codes (champ: the field they code), analysis parameters and parameter selections,
-- networks, taxa.
create table if not exists communes (codecommune text primary key, nom text);
create table if not exists codes_sandre (champ text, code int, libelle text, reference text);
create table if not exists analyses_parametres (code text primary key, nom text, libellelong text, libellecourt text);
create table if not exists selections_parametres (codeselection text, codeparametre text);
create table if not exists reseaux (codereseau int primary key, mnemonique text, nom text, codesandre text);
create table if not exists taxons (code text primary key, nomlatin text, nom text);

-- Installations; a STEP (wastewater treatment plant) collects the establishments of its basins.
create table if not exists aep_installations (codeinstallation int primary key, nom text, identifiant text,
  codecommune text, x double precision, y double precision, typeinstallation int, datefin timestamp, localisation text,
  typeprojection int, commentaire text, codeuge bigint, codesousuge bigint, codeproprietaire int);
create table if not exists inst_activites (codeactivite text primary key, libelle text, categorieactivite int);
create table if not exists inst_sites_indus (codeinstallation int primary key, codeactivite text, categorieactivite int,
  trancheeffectif int, siret text, conventiondeversement boolean, icpe boolean, statutactivite int);
create table if not exists inst_step_bassins (idbassin int primary key, codeinstallation int, identifiantbassin int,
  nombassin text);
create table if not exists inst_step_bassins_etablissements (idbassin int, codeinstallation int, codestep int);
-- sourcedonnees 0: RSDE, other: BDREP.
create table if not exists inst_activites_emissions (codeactivite text, codeparametre text, sourcedonnees int,
  fluxkgjourentreprise double precision, fluxkgjouremploye double precision);
create table if not exists inst_activites_declarations (codeinstallation int, anneedeclaration int, polluant text,
  quantite double precision, unite text);
create table if not exists inst_analyses (codeinstallation int, codeparametre text, resultat double precision,
  commentaireanalyse text);

-- Quality stations, their networks, sampling points and operations; campaign sites (typestation 3: quality).
create table if not exists qualitometres (codequalitometre int primary key, codebss text, nom text, codecommune text,
  coursdeau text, x double precision, y double precision, altitude double precision, typefr int, typeprojection int,
  designation text, localisation text, prof_debut double precision, prof_fin double precision, codeetat int,
  typepointeau text, codecontact int, codebv bigint, nature int, datecreation timestamp, datefermeture timestamp,
  commentaire text, finalite text);
create table if not exists lien_qualito_reseaux (codequalitometre int, codereseau int);
create table if not exists qualitometres_points (codequalitometre int, codepoint int, identifiant text, nom text,
  codesupport text, x double precision, y double precision, xaval double precision, yaval double precision,
  largeur double precision, profdebut double precision, proffin double precision);
create table if not exists qualitometres_points_operations (codequalitometre int, codeoperation int, codepoint int,
  codeproducteur int, codedeterminateur int, supportbiologique int, datedebut timestamp, longueur double precision,
  largeurmoyenne double precision, commentaire text, commentaireresultat text, codepreleveur int, qualification int,
  statut int, codecampagne int, protocolebiologique text);
create table if not exists campagnes_sites (codecampagne int, codesite int, typestation int);

-- Hydrobiology of an operation: taxa counts, substrate covers, micro-samplings.
create table if not exists hydrobio_listes (codequalitometre int, codeoperation int, codetaxon text, denombrementa int,
  denombrementb int, denombrementc int, denombrementc2 int, denombrementp1 int, denombrementp2 int, denombrementp3 int,
  denombrementp4 int, denombrementp5 int, denombrementp6 int, denombrementp7 int, denombrementp8 int,
  denombrementp9 int, denombrementp10 int, denombrementp11 int, denombrementp12 int);
create table if not exists hydrobio_recouvrements (codequalitometre int, codeoperation int, codesubstrat text,
  recouvrementberge double precision, recouvrementchenal double precision, recouvrement double precision,
  recouvrementintermediaire double precision);
create table if not exists hydrobio_prelevements (codequalitometre int, codeoperation int, codeprelevement text,
  codesubstrat text, classevitesse double precision, materiel text, phase double precision, hauteureau double precision,
  colmatage double precision, stabilite int, vegetation text);

-- Samples of the quality operations and their analyses; the networks (dispositifs) of an operation; the parameters
-- of a campaign.
create table if not exists qualitometres_points_operations_dispositifs (codequalitometre int, codeoperation int,
  codedispositif text);
create table if not exists prelevements (numprelevement int, codequalitometre int, codeoperation int, numoperation int,
  datedebut timestamp, heuredebut timestamp, referenceproducteurprincipal text, codesupportprincipal text,
  codefractionprincipal text, codemethodefractionprincipal text, codeproducteurprincipal int, codelaboprincipal int,
  codelieuprincipal text, commentaire text, niveaupiezo double precision, representativite int, profdebut double precision,
  proffin double precision, zoneverticale int, accreditation text, primary key (codequalitometre, numprelevement));
-- Measures of the environment taken during an operation.
create table if not exists qualitometres_points_operations_env (codequalitometre int, codeoperation int,
  codeparametre text, datemesure timestamp, valeur double precision, coderemarque text);
create table if not exists chroniques_analyses (numanalyse int, numprelevement int, codequalitometre int,
  codeoperation int, dateanalyse timestamp, codelabo int, codeproducteur int, accreditation text,
  resultat double precision, codeparametre text, codeunite text, coderemarque text, codelieu text, codedifficulte text,
  codequalification text, statutmesure text, codemethode text, codefraction text, commentaireanalyse text,
  commentaireresultat text, numechantillon text, incertitudeanalytique double precision, codesolvant text,
  resultatref double precision, limitequantification double precision, limitedetection double precision,
  seuilsaturation double precision, volumefiltre double precision, datemaj timestamp,
  primary key (codequalitometre, numprelevement, numanalyse));
create table if not exists campagnes_parametres (codecampagne int, codeparametre text);
-- Campaigns: typedemande is the request type of their ALNEBEX files, codelisteparametres a parameter list
-- (selections_parametres) asked besides campagnes_parametres; their supports and their plannings.
create table if not exists campagnes (codecampagne int primary key, nom text, typecampagne int, datedebut timestamp,
  datefin timestamp, typedemande text, codelisteparametres text);
create table if not exists campagnes_supports (codecampagne int, codesupport text);
create table if not exists campagnes_planifications (id serial primary key, codecampagne int, datedebut timestamp,
  datefin timestamp, commentaire text);
-- Referentials of the analyses.
create table if not exists analyses_parametres_groupes (codeparamete text, codeusagegroupe int, codeusagegroupe2 int,
  codeusagegroupe3 int, codeusagegroupe4 int, codeusagegroupe5 int);
create table if not exists analyses_unites (code text primary key, nom text, symbole text);
create table if not exists analyses_supports (code text primary key, nom text);
create table if not exists analyses_fractions (code text primary key, nom text);
create table if not exists methodes (code text primary key, nom text);
create or replace function gettownname(text) returns text as
  'select nom from communes where codecommune = $1' language sql stable;
create or replace function getsandrelabel(text, int) returns text as
  'select libelle from codes_sandre where champ = $1 and code = $2' language sql stable;
-- Thresholds: the lists (codeseuil) of per-parameter limits; unit, fraction and station narrow a limit when set.
create table if not exists seuils_parametres (codeseuil int, codeparametre text, codeunite text, codefraction text,
  codequalitometre int, seuil1 double precision, seuil2 double precision, seuil3 double precision,
  seuil4 double precision);
-- Saved quality researches: filtre is the JSON of the research's QualityFilter.
create table if not exists qualite_recherches (id bigint primary key, nom text, filtre text);
-- Agricultural surveys (agri_*), sampling points and equipment (aep_installations, mat_*), contributors and referentials,
-- as the agricultural exports read them.
create table if not exists parametres (module text, identifiant text, valeur text);
create table if not exists intervenants_codifications (codeintervenant bigint, typecodification int, codification text, datedebut timestamp, datefin timestamp);
create table if not exists bassins_versants (codebv bigint primary key, nom text);
create table if not exists aquiferes (codeaquifere bigint primary key, libelle text);
-- Management units (UG) and sub-units.
create table if not exists aep_uge (codeuge bigint primary key, identifiant text, nom text);
create table if not exists lien_installations_info_geo (codeinstallation bigint, parcelle text, section text);
-- A sampling point: typeprelevement 1 groundwater, 2 surface water.
create table if not exists agri_prel (codeinstallation bigint primary key, typeprelevement int, natureprelevement int,
  codebv bigint, codenappeaccompagnement bigint, codesandre text, description text, debitreserve double precision, bdlisa int, bdcarthage int,
  secteursecheresse int, zre boolean, miocene boolean, volumereference double precision,
  volumehebdomadaire double precision);
create table if not exists agri_prel_ouvrages (codeinstallation bigint primary key, profondeur double precision,
  perimetre_modernise boolean, prescriptions_particulieres boolean, datereal timestamp, datedecl timestamp,
  numrecepisse text, daterecepisse timestamp, cimentation boolean, margellebeton boolean, teteprotection boolean,
  hauteurmargelle double precision);
create table if not exists agri_retenues_types (id bigint primary key, nom text);
create table if not exists agri_prel_reservoirs (codeinstallation bigint, identifiant text, capacite double precision,
  typereservoir bigint, moderemplissage int, typeremplissage int,
  perioderemplissage text, pourcentageutilisation double precision, debitreprise double precision,
  debitreserve double precision, partage boolean, commentaire text);
create table if not exists agri_enquetes (id bigint primary key, libelle text, annee int, typeenquete int, datefin timestamp, codeintervenant int);
create table if not exists agri_exploitations (codeexploitation bigint primary key, codification text,
  codegestionnaire bigint, commentaires text);
create table if not exists agri_exploitations_points_prelevements (codeexploitation bigint, codeinstallation bigint,
  datedebut timestamp, datefin timestamp, codeetat int);
-- derniereetape: the last of the 4 steps of the declaration done.
create table if not exists agri_declarations (id bigserial primary key, enqueteid bigint, codeexploitation bigint,
  derniereetape int, commentaires text);
-- codeetat 1: the point is used in the declaration.
create table if not exists agri_declarations_pt_prel (enqueteid bigint, codeexploitation bigint, codeinstallation bigint,
  codeetat int);
create table if not exists agri_declarations_mat_maj (codeinstallationrattachement bigint);
-- Contacts updated during a survey; codetemp holds the temporary code of a contact created during the survey.
create table if not exists agri_declarations_intervenants_maj (enqueteid bigint, codeintervenant bigint, codetemp bigint,
  typecontact int, nom text, rue text, complementadresse text, codepostal text, codecommune text, telephone text,
  telephone2 text, portable text, fax text, email text, siret text, pacage text);
create table if not exists agri_declarations_intervenants_roles_maj (enqueteid bigint, codeexploitation bigint,
  codeintervenant bigint, codetemp boolean, mode text, typeintervenant int);
create table if not exists agri_usages (idusage bigint primary key, description text, elligibilite boolean,
  typeirrigation int);
create table if not exists agri_usages_modes_irrigation (id bigint primary key, nom text);
-- The uses requested on a point; anneeencours marks the uses of the current year.
create table if not exists agri_prel_usages_previ (idusageprevi bigserial primary key, idexploitation bigint,
  codeinstallation bigint, enqueteid bigint, idusage bigint, anneedemande int, anneeencours boolean,
  surface double precision, volumedemandeannuel double precision, volumeetiage double precision, modeirrigation bigint,
  idculture int, typesol int, profondeursol double precision, besoinsol double precision, nbrotation int,
  commentaire text);
create table if not exists agri_prel_volumes (idexploitation bigint, codeinstallation bigint, idusageprevi bigint,
  anneedemande int, debitautorisation double precision, volumeattribue double precision,
  volumeattribueetiage double precision, volumeautorise double precision, volumeautorisetiage double precision);
-- Services invoiced to the exploitations.
create table if not exists agri_compta_services (idservice bigint primary key, datedebut timestamp, codeproduit text);
create table if not exists agri_exploitations_compta (codeexploitation bigint, idservice bigint);
create table if not exists agri_exploitations_compta_variables (codeexploitation bigint, idservice bigint,
  datecalcul timestamp, quantite double precision);
-- Equipment: mat_divers_situations places a pump (typesite 7) on a point and a counter (typesite 8) on a pump.
create table if not exists mat_divers (id bigint primary key, code text, codegestionnaire bigint, commentaire text,
  noserie text, type int, partage boolean);
create table if not exists mat_divers_situations (id bigint, codesite bigint, typesite int, datesituation timestamp,
  datefinsituation timestamp, libellesite text);
create table if not exists mat_pompes (id bigint primary key, typepompe int, debitmaxi double precision,
  debitfonctionnement double precision, categoriepompe int, enlocation boolean);
create table if not exists mat_comptages (codeinstallation bigint primary key, marque text, informatif boolean,
  coefflecture double precision, datepose timestamptz, daterevision timestamptz, typecompteur int);
create table if not exists mat_codifications (id bigint, typesite int, typecodification int, referenceinterne text,
  datedebut timestamp, datefin timestamp);
-- Readings of a pump or a counter: typemesure 1 a volume, otherwise an index.
create table if not exists mat_chroniques (idmateriel bigint, typemesure int, datemesure timestamp, datefin timestamp,
  mesure double precision);
create table if not exists mat_evenements_type (idtype int primary key, libelle text);
create table if not exists mat_evenements (idmateriel bigint, typemateriel text, idtype int, dateevenement timestamp,
  commentaire text);
-- How an equipment (idelement2) on a point or a pump (idelement1) is shared among exploitations, in %.
create table if not exists agri_repartition_exploitation_materiel (codeexploitation bigint, typelien int,
  idelement1 bigint, idelement2 bigint, repartition double precision);
-- PARs, their surveys and scenarios; a scenario applies rules (typeregle 'ecremage' or 'arbitrage') and each rule takes
-- volumes from the requested uses (agri_scenarios_ecarts).
create table if not exists agri_pars (id bigint primary key, nom text);
create table if not exists agri_pars_enquetes (idpar bigint, idenquete bigint);
create table if not exists agri_pars_scenarios (id bigint primary key, idpar bigint, codegestion bigint, codestatut int);
create table if not exists agri_regles (id bigint primary key, typeregle text, libelle text);
create table if not exists agri_scenarios_regles (idscenario bigint, idregle bigint, actif boolean);
create table if not exists agri_scenarios_ecarts (idscenario bigint, idexploitation bigint, codeinstallation bigint,
  idusageprevi bigint, idregle bigint, exempte boolean, volumeecart double precision,
  volumeecartetiage double precision, volumeecarthorsetiage double precision);
create table if not exists agri_cultures_ventilations (idculture bigint, mois int, pourcentage double precision);

-- The last index read on an equipment at the date or in the months before it.
create or replace function f_calc_premier_index(equipment bigint, day timestamptz, months int) returns double precision
  language sql stable as
  $$ select mesure from mat_chroniques where idmateriel = equipment and coalesce(typemesure, 0) <> 1
     and datemesure <= day and datemesure >= day - make_interval(months => months) order by datemesure desc limit 1 $$;
-- The date of the first volume (estimate) read on an equipment from the date to the months after it.
create or replace function f_calc_date_premiere_estim(equipment bigint, day timestamptz, months int) returns timestamp
  language sql stable as
  $$ select min(datemesure) from mat_chroniques where idmateriel = equipment and typemesure = 1
     and datemesure >= day and datemesure <= day + make_interval(months => months) $$;
-- The volume taken through an equipment between two dates: the volumes read in the period plus the difference between
-- the last and the first index read from the months before the start to the months after the end, times the
-- reading coefficient; null when nothing was read.
create or replace function f_calc_volume_reel(equipment bigint, coefficient double precision, startdate timestamptz,
  monthsbefore int, enddate timestamptz, monthsafter int) returns double precision language sql stable as
  $$ with idx as (select datemesure, mesure from mat_chroniques where idmateriel = equipment
                    and coalesce(typemesure, 0) <> 1 and datemesure >= startdate - make_interval(months => monthsbefore)
                    and datemesure <= enddate + make_interval(months => monthsafter)),
          vol as (select sum(mesure) s, count(*) n from mat_chroniques where idmateriel = equipment and typemesure = 1
                    and datemesure >= startdate and datemesure <= enddate)
     select case when (select count(*) from idx) = 0 and vol.n = 0 then null
       else coalesce(((select mesure from idx order by datemesure desc limit 1)
         - (select mesure from idx order by datemesure limit 1)) * coalesce(coefficient, 1), 0) + coalesce(vol.s, 0) end
     from vol $$;

-- Editions: referentials, installation links, survey parameters, declaration points, cultures, equipment types.
create table if not exists entites_hydrogeologiques (codeentitehydro int primary key, code_sandre text, nom text);
create table if not exists lien_installations_intervenants (codeinstallation int, codeintervenant int, typeintervenant int);
-- The default Jasper models of a survey's editions (identifiant defaultModelDeclaration, defaultModelSynthese,
-- defaultModelNotification).
create table if not exists agri_enquetes_parametres (idenquete int, identifiant text, valeur text);
create table if not exists agri_cultures (id int primary key, nom text);
create table if not exists mat_divers_types (id int primary key, nom text);
-- The real volume of an equipment between two dates: the last index minus the first one, times the reading
-- coefficient (1 when none), plus the estimated volumes; 0 without readings.
create or replace function f_calc_volume_reel(idmat int, coeff double precision, startdate timestamp, enddate timestamp)
  returns double precision language sql stable as $$
  select coalesce((select (max(mesure) filter (where last) - max(mesure) filter (where first)) * coalesce(coeff, 1)
                     from (select mesure, row_number() over (order by datemesure) = 1 first,
                                  row_number() over (order by datemesure desc) = 1 last
                             from mat_chroniques where idmateriel = idmat and typemesure = 2
                              and datemesure between startdate and enddate) indexes), 0)
       + coalesce((select sum(mesure) from mat_chroniques where idmateriel = idmat and typemesure = 1
                     and datemesure between startdate and enddate), 0) $$;

-- Catchment folders (perimeters and parcels).
create table if not exists aep_captages_dossiers (iddossier serial primary key, nomcaptage text, libellecommune text);
create table if not exists aep_captages_dossiers_perimetres (iddossier int, idperimetre int, nomperimetre text,
  typeperimetre int);
create table if not exists aep_captages_dossiers_parcelles (iddossier int, idperimetre int, codecommune text,
  section text, parcelle text, subdivision text, adresse text, surface double precision, classeterre text, idgroupe int);
create table if not exists aep_captages_dossiers_proprio_group (idgroupe int, codecommune text, comptecommunal text);

-- The visits of the installations of a campaign and the forms (CMS surveys) the visits answer.
create table if not exists campagnes_visites (idvisite serial primary key, codecampagne int, codeinstallation int,
  idenquete int, datevisite timestamp, codeintervenant int, commentaire text);
create table if not exists campagnes_visites_reponses (idvisite int, idquestion int, reponse text);
create table if not exists campagnes_visites_dangers (idvisite int, iddanger int, idquestion int, typedanger int,
  commentaire text);
create table if not exists cms_paragraphes (idenquete int, idparagraphe int, nom text, ordre int);
create table if not exists cms_questions (idenquete int, idparagraphe int, idquestion int, libelle text, ordre int);

-- Piezometers (codebss: their BSS code; codecontact their contact, codebv their watershed, codeaquifere their aquifer;
-- Sandre codes of their point type, state, projection, field mode, nature) and
-- pluviometers, the piezometers' networks, events (exportbanque '1': sent to the national bank) and measure methods;
-- their measures by data type (typeid; -1 for a piezometer: its NGF level). statut: 1 raw, 2 and 3 checked,
-- 4 interpreted; qualification: 0 undefinable, 1 correct, 2 wrong, 3 uncertain, 4 not qualified; pointinitial 1 starts
-- a series; datemaj: the last update.
create table if not exists piezometres (codepiezometre int primary key, nom text, codebss text, designation text,
  typepointeau text, codeetat int, altitude double precision, x double precision, y double precision, typeprojection int,
  modegisement int, nature int, adresse text, codecommune text, commentaire text, datemaj timestamp,
  codecontact int, codebv bigint, codeaquifere bigint);
create table if not exists pluviometres (codepluviometre int primary key, nom text, code text, codecommune text,
  x double precision, y double precision);
create table if not exists lien_piezo_reseaux (codepiezometre int, codereseau int, datedebut timestamp, datefin timestamp);
create table if not exists piezometres_evenements (codepiezometre int, date timestamp, datedebut timestamp,
  commentaire text, exportbanque text);
create table if not exists piezometres_modes_mesure (codepiezometre int, datedebut timestamp, datefin timestamp,
  methode double precision, periodicite int, commentaire text, precisionmesure double precision,
  periodiciteacquisition text);
create table if not exists chroniques_brutes (codepiezometre int, typeid int, datemesure timestamp,
  mesure double precision, statut int, qualification int, pointinitial int, modeobtention int, nature int,
  validateur int, datemaj timestamp);
create table if not exists pluviometrie_chroniques (codepluviometre int, typeid int, datemesure timestamp,
  valeur double precision, statut int, qualification int, pointinitial int);
-- Data types of a station type (suivichronique: its chronicle is followed) and their decimals per project.
create table if not exists types_donnees (typestation text, id int, suivichronique boolean);
create table if not exists parametrage_data (id int, projet text, nombresdecimales int);
-- Landmarks of a station (hauteur above the ground) and the altimetric systems (NGF altitude of the ground) they
-- refer to by nature and start date; how its measures make a day (mode: 6 average, 8 lowest, else highest), its
-- functions and water uses over time.
create table if not exists stations_reperes (typestation text, codestation int, datedebut timestamp,
  hauteur double precision, naturesystalti int, datesystalti timestamp, datefin timestamp, commentaire text);
create table if not exists stations_systemes_altimetriques (typestation text, codestation int, nature int,
  datedebut timestamp, altitude double precision, datefin timestamp, systemealtimetrique int, modeobtention int,
  commentaire text);
create table if not exists stations_modes_depouillement (typestation text, codestation int, datedebut timestamp,
  datefin timestamp, mode text, commentaire text);
create table if not exists stations_fonctions (typestation text, codestation int, codefonction int, datedebut timestamp,
  datefin timestamp);
create table if not exists stations_usages (typestation text, codestation int, codeusage int, datedebut timestamp,
  datefin timestamp);
-- ZENNERA exports: per station (codebss upper-case) and kind (qualite), its oldest change not sent (datemaj), the
-- oldest change of the file sent (datemajenvoyee) and its acknowledgment (acquittement 1 positive, 2 negative); the
-- history of the files sent (numero: the file number) or failed.
create table if not exists ades_journalisation (id serial primary key, codebss text, qualite boolean, datemaj timestamp,
  datemajenvoyee timestamp, dateenvoi timestamp, numero int, acquittement int, dateacquittement timestamp, login text,
  commentaire text, jobexecutionid bigint);
create table if not exists ades_historique (id bigserial primary key, numero int, codebss text, qualite boolean,
  datedebut timestamp, datefin timestamp, dateenvoi timestamp, dateevenement timestamp, acquittement int,
  dateacquittement timestamp, login text, commentaire text, jobexecutionid bigint);

-- Model file exports (bookmarks). Links of the stations (typestation piezometry or quality): their contributors
-- (typeintervenant: 1 owner, 2 operator, 3 manager, 4 project owner; numerocontrat: the operator's contract),
-- water masses, and the stations linked to the station of a BSS code.
create table if not exists stations_intervenants (typestation text, codestation int, codeintervenant int,
  typeintervenant int, datedebut timestamp, datefin timestamp, numerocontrat text);
create table if not exists masses_eau (code text primary key, libelle text, codeeu text);
create table if not exists stations_masses_eau (typestation text, codestation int, codemasseeau text);
create table if not exists stations_liees (codebss text, typestationliee text, codestationliee int);
-- Piezometers: maps and parcel, lithology layers (lithologies: their names), chart options (the statistics period
-- of a data type). The methode and periodicite of a measurement mode are Sandre codes PIEZOMETRES.METHODE and
-- PIEZOMETRES.PERIODICITE.
create table if not exists piezometres_infos_geo (codepiezometre int primary key, carteign text, cartegeologique text,
  parcelle text, section text);
create table if not exists lithologies (code double precision primary key, nom text);
create table if not exists piezometres_lithologie (codepiezometre int, codelithologie double precision, ordre double precision);
create table if not exists piezometres_options_graphiques (codepiezometre int, typedonnee text,
  datedebutcalculstats timestamp, datefincalculstats timestamp);
-- Qualitometers: hydrological entities (rivers; pk the kilometre point), states (valeur: Sandre ETATS.VALEURS),
-- indices.
create table if not exists entites_hydrologiques (code text primary key, nom text);
create table if not exists lien_qualito_entites_hydrologiques (codequalitometre int, codeentite text, pk double precision);
create table if not exists qualite_etats (codeetat int primary key, nom text);
create table if not exists qualitometres_etats (codequalitometre int, codeetat int, datedebut timestamp,
  valeur double precision, commentaire text);
create table if not exists qualitometres_indices (codequalitometre int, datedebut timestamp, codeparametre text,
  resultat double precision, statut text, qualification text);
-- Drinking water (AEP): the qualitometers of the production units (aep_unites, as are the distribution units),
-- sectors and installations.
create table if not exists aep_unites (code bigint primary key, identifiant text, nom text);
create table if not exists aep_secteurs (code int primary key, nom text);
create table if not exists aep_qualitometres (codequalitometre int, codeproduction bigint, codesecteur int,
  codeinstallation int, codedistribution bigint);
