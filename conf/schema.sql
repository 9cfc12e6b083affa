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

-- Quality: stations, operations, samples and their analyses.
create table if not exists communes (codecommune text primary key, nom text);
create table if not exists qualitometres (codequalitometre int primary key, codebss text, nom text, codecommune text,
  x double precision, y double precision, altitude double precision, typeprojection int, prof_debut double precision,
  prof_fin double precision);
create table if not exists qualitometres_points (codequalitometre int, codepoint int, identifiant text, nom text,
  profdebut double precision, proffin double precision, primary key (codequalitometre, codepoint));
create table if not exists qualitometres_points_operations (codequalitometre int, codeoperation int, codepoint int,
  datedebut timestamp, codeproducteur int, codepreleveur int, supportbiologique int, qualification int, statut int,
  codecampagne int, protocolebiologique text, primary key (codequalitometre, codeoperation));
create table if not exists qualitometres_points_operations_dispositifs (codequalitometre int, codeoperation int,
  codedispositif text);
create table if not exists prelevements (numprelevement int, codequalitometre int, codeoperation int, numoperation int,
  datedebut timestamp, heuredebut timestamp, referenceproducteurprincipal text, codesupportprincipal text,
  codefractionprincipal text, codemethodefractionprincipal text, codeproducteurprincipal int, codelaboprincipal int,
  codelieuprincipal text, primary key (codequalitometre, numprelevement));
create table if not exists chroniques_analyses (numanalyse int, numprelevement int, codequalitometre int,
  codeoperation int, dateanalyse timestamp, codelabo int, codeproducteur int, accreditation text,
  resultat double precision, codeparametre text, codeunite text, coderemarque text, codelieu text, codedifficulte text,
  codequalification text, statutmesure text, codemethode text, codefraction text, commentaireanalyse text,
  commentaireresultat text, numechantillon text, incertitudeanalytique double precision, codesolvant text,
  resultatref double precision, limitequantification double precision, limitedetection double precision,
  seuilsaturation double precision, volumefiltre double precision, primary key (codequalitometre, numprelevement, numanalyse));
create table if not exists lien_qualito_reseaux (codequalitometre int, codereseau text);
create table if not exists campagnes_sites (codecampagne int, codesite int, typestation int);
create table if not exists campagnes_parametres (codecampagne int, codeparametre text);
create table if not exists intervenants (codeintervenant int primary key, nom text, mnemonique text, siret text,
  codesandre text);
-- Referentials of the analyses; codes_sandre holds the labels of the Sandre code lists (champ: the list).
create table if not exists analyses_parametres (code text primary key, nom text, libellelong text);
create table if not exists analyses_parametres_groupes (codeparamete text, codeusagegroupe int, codeusagegroupe2 int,
  codeusagegroupe3 int, codeusagegroupe4 int, codeusagegroupe5 int);
create table if not exists analyses_unites (code text primary key, nom text, symbole text);
create table if not exists analyses_supports (code text primary key, nom text);
create table if not exists analyses_fractions (code text primary key, nom text);
create table if not exists methodes (code text primary key, nom text);
create table if not exists codes_sandre (champ text, code int, libelle text, primary key (champ, code));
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
