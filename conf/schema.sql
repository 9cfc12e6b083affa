-- Tables and functions that the export service reads and writes, in their plainest form.
-- Loaded by .ci/services; every statement can run again without changing anything.

-- Jobs, their executions and what each execution logs and produces.
create table if not exists jobs (id bigserial primary key, name text, jobtype text);
-- codestatut is null while the execution runs; abort asks a running execution to stop.
create table if not exists jobs_execution (id bigserial primary key, job_id bigint, date timestamp default now(),
  codestatut int, abort boolean default false);
create table if not exists jobs_logs (id bigserial primary key, jobexecution_id bigint, date timestamp, state text,
  value text, code text, filename text);
-- filetype 0: a file processed by the job (skipped when the job runs again); other types: files the job produced.
create table if not exists jobs_files (id bigserial primary key, jobexecution_id bigint, filename text, filepath text,
  filetype int);

-- Exports asked from the user interface; statut 1 waiting, 2 running, 3 done, 4 failed.
create table if not exists export_tmp (id serial primary key, login text, stationtype text, exporttype text, statut int,
  creationdate timestamp default now(), filepath text, jobid bigint, progress double precision, params text,
  calculautojob boolean default false, scheduledonjob bigint);

-- Referentials: cities, sandre code lists, parameters, contacts, contributors, management units.
create table if not exists communes (codecommune text primary key, nom text);
create table if not exists codes_sandre (champ text, code int, libelle text, reference text);
create or replace function getsandrelabel(field text, value int) returns text language sql stable as
  $$ select libelle from codes_sandre where champ = field and code = value limit 1 $$;
create table if not exists parametres (module text, identifiant text, valeur text);
create table if not exists contacts (codecontact serial primary key, nom text, civilite int, datenaissance timestamp,
  adresse text, complementadresse text, codepostal text, codecommune text, telephone text, telephone2 text,
  telportable text, fax text, email text);
create table if not exists intervenants (codeintervenant serial primary key, nom text, mnemonique text, siret text,
  codesandre text, typestructure int, representantlegal int, rue text, complementadresse text, codepostal text,
  codecommune text, telephone text, telephone2 text, portable text, fax text, email text, commentaire text,
  departement text);
create table if not exists intervenants_codifications (codeintervenant int, typecodification int, codification text,
  datedebut timestamp, datefin timestamp);
create table if not exists aep_uge (codeuge serial primary key, identifiant text, nom text);
create table if not exists bassins_versants (codebv int primary key, nom text);
create table if not exists aquiferes (codeaquifere int primary key, libelle text);
create table if not exists entites_hydrogeologiques (codeentitehydro int primary key, code_sandre text, nom text);

-- Installations, their geographic links, contributors and (for a wastewater plant) basins.
create table if not exists aep_installations (codeinstallation serial primary key, identifiant text, nom text,
  typeinstallation int, codecommune text, localisation text, x double precision, y double precision, typeprojection int,
  commentaire text, codeuge int, codesousuge int, codeproprietaire int, datefin timestamp);
create table if not exists lien_installations_info_geo (codeinstallation int, parcelle text, section text);
create table if not exists lien_installations_intervenants (codeinstallation int, codeintervenant int, typeintervenant int);
create table if not exists inst_step_bassins (idbassin serial primary key, codeinstallation int, identifiantbassin text,
  nombassin text);

-- Agricultural surveys, declarations, exploitations and their sampling points.
create table if not exists agri_enquetes (id serial primary key, libelle text, annee int, typeenquete int,
  datefin timestamp, codeintervenant int);
create table if not exists agri_enquetes_parametres (idenquete int, identifiant text, valeur text);
create table if not exists agri_exploitations (codeexploitation serial primary key, codification text,
  codegestionnaire int, commentaires text);
create table if not exists agri_exploitations_intervenants (codeexploitation int, codecontact int, typeintervenant int,
  datedebut timestamp, datefin timestamp);
create table if not exists agri_exploitations_points_prelevements (codeexploitation int, codeinstallation int,
  datedebut timestamp, datefin timestamp, codeetat int);
create table if not exists agri_declarations (id serial primary key, enqueteid int, codeexploitation int,
  derniereetape int, commentaires text);
-- codeetat 1: the point is used.
create table if not exists agri_declarations_pt_prel (enqueteid int, codeexploitation int, codeinstallation int,
  codeetat int);
-- typecontact 1: the operator, 2: another contributor (codetemp is the code of a contributor added in the declaration).
create table if not exists agri_declarations_intervenants_maj (enqueteid int, codeintervenant int, codetemp int,
  typecontact int, nom text, rue text, complementadresse text, codepostal text, codecommune text, telephone text,
  telephone2 text, portable text, fax text, email text, siret text, pacage text);
-- mode 'd': the contributor is removed from the exploitation; typeintervenant -1: legal representative.
create table if not exists agri_declarations_intervenants_roles_maj (enqueteid int, codeexploitation int,
  codeintervenant int, codetemp boolean default false, mode text, typeintervenant int);
create table if not exists agri_prel (codeinstallation int primary key, typeprelevement int, natureprelevement int,
  codebv int, codenappeaccompagnement int, bdlisa int, bdcarthage int, codesandre text, secteursecheresse int,
  zre boolean, miocene boolean, debitreserve double precision, volumereference double precision,
  volumehebdomadaire double precision, description text);
create table if not exists agri_prel_ouvrages (codeinstallation int, profondeur double precision, perimetre_modernise text,
  prescriptions_particulieres text, datereal timestamp, datedecl timestamp, numrecepisse text, daterecepisse timestamp,
  cimentation boolean, margellebeton boolean, teteprotection boolean, hauteurmargelle double precision);
create table if not exists agri_prel_reservoirs (codeinstallation int, identifiant text, capacite double precision,
  typereservoir int, moderemplissage int, typeremplissage int, perioderemplissage text, pourcentageutilisation double precision,
  debitreprise double precision, debitreserve double precision, partage boolean, commentaire text);
create table if not exists agri_retenues_types (id int primary key, nom text);
-- anneeencours false: a use asked for the year anneedemande; true: a use of the current year.
create table if not exists agri_prel_usages_previ (idusageprevi serial primary key, idexploitation int,
  codeinstallation int, enqueteid int, idusage int, anneedemande int, anneeencours boolean, surface double precision,
  volumedemandeannuel double precision, volumeetiage double precision, modeirrigation int, typeirrigation int,
  idculture int, typesol int, profondeursol double precision, besoinsol double precision, nbrotation int,
  commentaire text);
create table if not exists agri_prel_volumes (idexploitation int, codeinstallation int, anneedemande int,
  debitautorisation double precision, volumeautorise double precision, volumeautorisetiage double precision);
create table if not exists agri_usages (idusage int primary key, description text);
create table if not exists agri_usages_modes_irrigation (id int primary key, nom text);
create table if not exists agri_cultures (id int primary key, nom text);
-- typelien 1: the share of a pump (idelement2) of a point (idelement1) that falls to the exploitation.
create table if not exists agri_repartition_exploitation_materiel (codeexploitation int, typelien int, idelement1 bigint,
  idelement2 bigint, repartition double precision);

-- Equipment: pumps are placed on points (typesite 7), counters on pumps (typesite 8); chronicles hold their
-- readings (typemesure 1: estimated volume, 2: index).
create table if not exists mat_divers (id serial primary key, code text, codegestionnaire int, partage boolean,
  commentaire text, noserie text, type int);
create table if not exists mat_divers_types (id int primary key, nom text);
create table if not exists mat_divers_situations (id int, codesite int, typesite int, datesituation timestamp,
  datefinsituation timestamp, libellesite text);
create table if not exists mat_pompes (id int primary key, debitfonctionnement double precision,
  debitmaxi double precision, typepompe int, categoriepompe int, enlocation boolean);
create table if not exists mat_comptages (codeinstallation int primary key, marque text, informatif boolean,
  coefflecture double precision, typecompteur int, datepose timestamp, daterevision timestamp);
create table if not exists mat_chroniques (idmateriel int, typemesure int, datemesure timestamp, mesure double precision,
  datefin timestamp);
create table if not exists mat_codifications (id int, typesite int, typecodification int, referenceinterne text,
  datedebut timestamp, datefin timestamp);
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

-- Campaigns, the visits of their installations and the forms (CMS surveys) the visits answer.
create table if not exists campagnes (codecampagne serial primary key, nom text, typecampagne int);
create table if not exists campagnes_visites (idvisite serial primary key, codecampagne int, codeinstallation int,
  idenquete int, datevisite timestamp, codeintervenant int, commentaire text);
create table if not exists campagnes_visites_reponses (idvisite int, idquestion int, reponse text);
create table if not exists campagnes_visites_dangers (idvisite int, iddanger int, idquestion int, typedanger int,
  commentaire text);
create table if not exists cms_paragraphes (idenquete int, idparagraphe int, nom text, ordre int);
create table if not exists cms_questions (idenquete int, idparagraphe int, idquestion int, libelle text, ordre int);
