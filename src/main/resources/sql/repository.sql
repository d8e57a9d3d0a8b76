-- Repository database (MariaDB / MySQL). Load into an empty database:
--   mysql -u root -e 'create database velvelin'; mysql -u root velvelin < repository.sql

-- Configuration ------------------------------------------------------------

create table monitoredservers (
  servername varchar(128) not null primary key,
  dbtype varchar(16) not null,
  connectionstring varchar(1024) null,
  username varchar(128) null,
  password varbinary(512) null,
  drivername varchar(255) null,
  hostname varchar(255) null,
  loggingenabled char(1) not null default '0',
  collectorport int not null default 0,
  sysdba char(1) not null default '0',
  dbport int not null default 80,
  osusername varchar(128) null,
  ospassword varbinary(512) null,
  collectos char(1) null default 'N',
  ostype varchar(16) null,
  oshostname varchar(255) null,
  osport int not null default 22,
  agginterval int not null default 5
);

create table statistic_type (
  id int auto_increment primary key,
  statistic_name varchar(128) not null,
  statistic_type varchar(16) not null,
  dbtype varchar(16) not null,
  collect tinyint not null default 1,
  unique key (dbtype, statistic_name)
);

create table purge_config (
  period varchar(8) not null default 'DAY',
  start time not null default '02:15:00',
  retention int not null default 365,
  purge_sql_boo tinyint not null default 0
);

create table alert_config (
  smtpserver varchar(255) not null default '',
  from_email varchar(255) not null default '',
  smtpport varchar(10) not null default '25',
  smtpusername varchar(255) not null default '',
  smtppassword varchar(255) not null default '',
  smtpsecurity varchar(8) not null default '',
  default_email varchar(1024) not null default '',
  repeat_alert char(1) not null default 'N',
  alert_enabled char(1) not null default 'N'
);

create table snmp_config (
  snmpVersion varchar(4) not null default 'v2',
  snmpTrapOID varchar(255) not null,
  snmpReceiverIPAddress varchar(255) null,
  snmpCommunity varchar(255) null,
  snmpUsername varchar(255) null,
  snmpSenderIPAddress varchar(64) null,
  snmpReceiverPort varchar(6) null default '162',
  snmpTrapEnabled char(1) not null default 'N',
  snmpSecurityLevel varchar(20) null,
  snmpPassword varbinary(512) null,
  privacyProtocolPassword varbinary(512) null,
  authProtocol varchar(8) null,
  privacyProtocol varchar(8) null
);

-- Collected data -----------------------------------------------------------

create table sql_statements (
  id int auto_increment primary key,
  sql_text mediumtext,
  sql_collapsed int null,
  sql_hash varchar(255) null,
  sql_short_desc varchar(120) null,
  sql_id varchar(64) null,
  dbt_hash int null,
  command_type int null,
  key (sql_hash),
  key (sql_id)
);

create table sql_cache (
  host varchar(128) not null,
  ss_id int not null,
  sql_id varchar(64) not null,
  key (host)
);

create table activity (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  sessionid bigint null,
  user varchar(128) null,
  db varchar(128) null,
  client varchar(255) null,
  program varchar(255) null,
  module varchar(128) null,
  sql_id int not null,
  wait_time double null,
  key (host, timeslice),
  key (timeslice),
  key (sql_id)
);

create table sql_wait (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  wait_event varchar(128),
  wait_time double,
  sql_id int,
  file_name varchar(513) null,
  stmt_start int null,
  stmt_end int null,
  key (host, timeslice),
  key (timeslice)
);

create table sql_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  sql_id varchar(255),
  executions bigint null, cpu_time bigint null, elapsed_time bigint null, rows_processed bigint null,
  buffer_gets bigint null, disk_reads bigint null, parse_calls bigint null,
  plan_hash_value bigint null, direct_writes bigint null, serializable_aborts bigint null, fetches bigint null,
  end_of_fetch_count bigint null, loads bigint null, version_count bigint null, invalidations bigint null,
  px_servers_executions bigint null,
  plsql_exec_time bigint null, application_wait_time bigint null, concurrency_wait_time bigint null,
  cluster_wait_time bigint null, user_io_wait_time bigint null, java_exec_time bigint null, sorts bigint null,
  sharable_mem bigint null, typecheck_mem bigint null, io_cell_offload_eligible_bytes bigint null,
  io_interconnect_bytes bigint null, physical_read_requests bigint null, physical_read_bytes bigint null,
  physical_write_requests bigint null, physical_write_bytes bigint null, io_cell_uncompressed_bytes bigint null,
  io_cell_offload_returned_bytes bigint null,
  exact_matching_signature varchar(24) null,
  force_matching_signature varchar(24) null,
  sql_plan_handle varchar(255) null,
  key (host, timeslice),
  key (timeslice)
);

create table session_wait (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  sessionid int,
  blocking_sessionid int,
  sql_hash varchar(255) null,
  blocking_sql_hash varchar(255) null,
  wait_time double,
  key (host, timeslice),
  key (timeslice)
);

create table statistics (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  statistic_id int not null,
  statistic_value double,
  key (host, statistic_id, timeslice),
  key (timeslice)
);

create table dbproperties (
  hostname varchar(128) not null,
  name varchar(255) not null,
  value text null,
  type varchar(16) null,
  key (hostname, name)
);

create table variablechanges (
  host varchar(128) not null,
  timeslice datetime not null,
  variable_name varchar(255),
  newvalue text,
  oldvalue text,
  key (host, timeslice)
);

create table os_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  user_cpu double, system_cpu double, io_wait double, idle_cpu double,
  key (host, timeslice),
  key (timeslice)
);

create table server_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  stat_name varchar(128),
  stat_value double,
  key (host, timeslice),
  key (timeslice)
);

create table fileio_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  filename varchar(260),
  filetype int,
  io_wait double, f_reads double, f_writes double, kbs_read double, kbs_write double,
  key (host, timeslice),
  key (timeslice)
);

-- Storage ------------------------------------------------------------------

create table storage_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  volume varchar(255) not null,
  parent_aggr varchar(255) null,
  vserver varchar(255) null,
  files_used int null,
  size_used bigint null,
  percent_used int null,
  avg_latency double null, total_ops double null, read_data double null, write_data double null,
  nfs_read_data double null, nfs_read_latency double null, nfs_write_data double null, nfs_write_latency double null,
  cifs_read_data double null, cifs_read_latency double null, cifs_write_data double null, cifs_write_latency double null,
  fcp_read_data double null, fcp_read_latency double null, fcp_write_data double null, fcp_write_latency double null,
  iscsi_read_data double null, iscsi_read_latency double null, iscsi_write_data double null, iscsi_write_latency double null,
  nfs_read_ops double null, nfs_write_ops double null, cifs_read_ops double null, cifs_write_ops double null,
  fcp_read_ops double null, fcp_write_ops double null, iscsi_read_ops double null, iscsi_write_ops double null,
  key (host, timeslice),
  key (timeslice)
);

create table system_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  node varchar(255),
  cpu double null, sys_write_latency double null, sys_read_latency double null, nfs_ops double null,
  cifs_ops double null, fcp_ops double null, iscsi_ops double null, disk_data_read double null,
  disk_data_written double null, net_data_recv double null, net_data_sent double null, read_ops double null,
  write_ops double null, cp double null,
  key (timeslice),
  key (host, timeslice)
);

create table interface_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  interface varchar(128),
  node_name varchar(128) null,
  role varchar(128) null,
  recv_packets bigint, recv_errors bigint, send_packets bigint, send_errors bigint, collisions bigint,
  recv_mcasts bigint, send_mcasts bigint, recv_drop_packets bigint,
  recv_data double, send_data double,
  key (host, timeslice),
  key (timeslice)
);

create table aggr_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  aggr varchar(255),
  total_transfers bigint, user_reads bigint, user_writes bigint, cp_reads bigint,
  free_space bigint null,
  avail_space_mb double null, used_space_mb double null, total_space_mb double null, disk_busy double null,
  key (host, timeslice),
  key (timeslice)
);

create table vfiler_stats (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  vfiler varchar(128),
  vfiler_cpu_busy double,
  vfiler_net_data_recv bigint, vfiler_net_data_sent bigint, vfiler_read_ops bigint, vfiler_write_ops bigint,
  vfiler_misc_ops bigint, vfiler_read_bytes bigint, vfiler_write_bytes bigint,
  key (host, timeslice),
  key (timeslice)
);

create table snapmirror (
  host varchar(128) not null,
  mirror_timestamp datetime,
  source_location varchar(255),
  destination_location varchar(255),
  last_transfer_from varchar(255),
  base_snapshot varchar(255),
  last_transfer_size bigint,
  last_transfer_duration bigint,
  last_transfer_type varchar(64),
  check_unique int not null,
  key (check_unique)
);

-- Alerts and housekeeping --------------------------------------------------

create table alert_definitions (
  id int auto_increment primary key,
  hostname varchar(128) not null,
  name varchar(255) null,
  description text null,
  alertType varchar(32) not null,
  cron int not null default 5,
  threshold double not null default 0,
  email varchar(1024) null default 'default',
  custom_email text null default (''),
  param1 varchar(255) not null default '',
  param2 varchar(255) not null default '',
  param3 varchar(255) not null default '',
  param4 varchar(255) not null default '',
  param5 varchar(255) not null default '',
  param6 varchar(32) null default null,
  param7 text null,
  param10 text null,
  key (alertType)
);

create table alert_history (
  id bigint auto_increment primary key,
  rundate datetime not null,
  alert_id int not null,
  status int not null default 0,
  return_value double null,
  return_details mediumtext not null,
  actioned tinyint not null default 0,
  prev_status int not null default 0,
  snmpTrapActioned varchar(32) not null default 'NOT_SENT',
  key (alert_id, rundate),
  key (rundate)
);

create table activity_baseline (
  timeslice datetime not null,
  host varchar(128) not null,
  keep tinyint not null default 0,
  wait_time double null,
  executions double null,
  cpu double null,
  key (host, timeslice),
  key (timeslice)
);

create table purge_history (
  timeslice datetime not null,
  table_name varchar(64) not null,
  rows_deleted int not null,
  key (timeslice)
);

create table sql_group_desc (
  id int auto_increment primary key,
  name varchar(255),
  description varchar(1024),
  parent_id int not null default 0,
  key (name, parent_id)
);

create table sql_groups (
  sql_id varchar(64),
  category varchar(512),
  group_name varchar(255),
  key (group_name)
);

-- Statistics each agent collects (CUM: counter, the delta per interval is stored; ABS: gauge) --------

insert into statistic_type (statistic_name, statistic_type, dbtype) values
  ('Questions', 'CUM', 'MYSQL'),
  ('Com_select', 'CUM', 'MYSQL'),
  ('Com_insert', 'CUM', 'MYSQL'),
  ('Com_update', 'CUM', 'MYSQL'),
  ('Com_delete', 'CUM', 'MYSQL'),
  ('Bytes_received', 'CUM', 'MYSQL'),
  ('Bytes_sent', 'CUM', 'MYSQL'),
  ('Threads_connected', 'ABS', 'MYSQL'),
  ('Execute', 'CUM', 'POSTGRES'),
  ('execute count', 'CUM', 'ORACLE'),
  ('user commits', 'CUM', 'ORACLE'),
  ('session logical reads', 'CUM', 'ORACLE'),
  ('physical reads', 'CUM', 'ORACLE'),
  ('redo size', 'CUM', 'ORACLE'),
  ('logons current', 'ABS', 'ORACLE'),
  ('Batch Requests/sec', 'CUM', 'MSSQL'),
  ('Transactions/sec', 'CUM', 'MSSQL'),
  ('SQL Compilations/sec', 'CUM', 'MSSQL'),
  ('Page life expectancy', 'ABS', 'MSSQL'),
  ('User Connections', 'ABS', 'MSSQL'),
  ('COMMIT_SQL_STMTS', 'CUM', 'DB2'),
  ('DYNAMIC_SQL_STMTS', 'CUM', 'DB2'),
  ('STATIC_SQL_STMTS', 'CUM', 'DB2'),
  ('ROWS_READ', 'CUM', 'DB2'),
  ('LOCK_WAITS', 'CUM', 'DB2'),
  ('DEADLOCKS', 'CUM', 'DB2'),
  ('APPLS_CUR_CONS', 'ABS', 'DB2'),
  ('xacts', 'CUM', 'SYBASE'),
  ('RequestsReceived', 'CUM', 'SYBASEIQ'),
  ('BytesReceived', 'CUM', 'SYBASEIQ'),
  ('ProcessCPU', 'CUM', 'SYBASEIQ'),
  ('ActiveVersionsCount', 'ABS', 'SYBASEIQ'),
  ('OtherVersionsCount', 'ABS', 'SYBASEIQ'),
  ('TempBufferUsedCount', 'ABS', 'SYBASEIQ'),
  ('TempBufferLockedCount', 'ABS', 'SYBASEIQ'),
  ('TempBufferCapacityCount', 'ABS', 'SYBASEIQ'),
  ('TempBufferCapacityMB', 'ABS', 'SYBASEIQ'),
  ('OtherVersionsMB', 'ABS', 'SYBASEIQ'),
  ('ActiveVersionsCreateMB', 'ABS', 'SYBASEIQ'),
  ('ActiveVersionsDeleteMB', 'ABS', 'SYBASEIQ');
