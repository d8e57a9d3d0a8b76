-- STAND-IN, not Oracle: the Oracle dictionary views the Oracle agent (com.velvelin.oracle) reads, as H2 tables
-- (MODE=Oracle;NON_KEYWORDS=VALUE) with the columns it reads, and the functions it calls as aliases of
-- standin.OracleDialect; also velvelin_groups (PL/SQL object name, hash value of its statements) and v$sql, read by
-- the PL/SQL groups job (com.velvelin.alerts.plsqlGroupTask). Run by standin.StandInDriver on each connection; the
-- tables start empty.
create table if not exists v$session(sid int, username varchar(128), schemaname varchar(128), osuser varchar(128),
  machine varchar(64), program varchar(64), module varchar(64), client_identifier varchar(64), event varchar(64),
  sql_id varchar(13), blocking_session int, p1text varchar(64), p1 bigint, seq# int, state varchar(19),
  status varchar(8), audsid bigint);
create table if not exists v$sesstat(sid int, statistic# int, value bigint);
create table if not exists v$statname(statistic# int, name varchar(64), class int);
create table if not exists v$sysstat(statistic# int, value bigint);
create table if not exists v$parameter(name varchar(80), value varchar(4000));
create table if not exists v$instance(version varchar(17));
create table if not exists v$active_instances(inst_number int, inst_name varchar(60));
create table if not exists dba_data_files(file_id int, file_name varchar(513));
create table if not exists v$datafile(name varchar(513));
create table if not exists v$sqltext(sql_id varchar(13), piece int, sql_text varchar(64), command_type int);
create table if not exists v$sqlstats(sql_id varchar(13), executions bigint, cpu_time bigint, elapsed_time bigint,
  rows_processed bigint, buffer_gets bigint, disk_reads bigint, parse_calls bigint, plan_hash_value bigint,
  direct_writes bigint, serializable_aborts bigint, fetches bigint, end_of_fetch_count bigint, loads bigint,
  version_count bigint, invalidations bigint, px_servers_executions bigint, plsql_exec_time bigint,
  application_wait_time bigint, concurrency_wait_time bigint, cluster_wait_time bigint, user_io_wait_time bigint,
  java_exec_time bigint, sorts bigint, sharable_mem bigint, typecheck_mem bigint,
  io_cell_offload_eligible_bytes bigint, io_interconnect_bytes bigint, physical_read_requests bigint,
  physical_read_bytes bigint, physical_write_requests bigint, physical_write_bytes bigint,
  exact_matching_signature decimal(20), force_matching_signature decimal(20), io_cell_uncompressed_bytes bigint,
  io_cell_offload_returned_bytes bigint, last_active_time timestamp);
create table if not exists velvelin_groups(kglnacnm varchar(1000), kglnadhv bigint);
create table if not exists v$sql(hash_value bigint, sql_id varchar(13));
create alias if not exists sys_context for 'standin.OracleDialect.sysContext';
create schema if not exists dbms_application_info;
create alias if not exists dbms_application_info.set_module for 'standin.OracleDialect.setModule';
