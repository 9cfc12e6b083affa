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
