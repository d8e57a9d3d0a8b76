-- STAND-IN for SQL Server (not Microsoft's): the views the SQL Server agent reads, as tables under the same names, and
-- the functions H2 lacks, as aliases to standin.MssqlDialect. StandInDriver runs this on every connection to
-- jdbc:standin:mssql:jdbc:h2:mem:master;MODE=MSSQLServer;DB_CLOSE_DELAY=-1, so each statement may run again.
-- The tables start empty (but for database master); a run or a test fills them.
SET NON_KEYWORDS VALUE;
CREATE SCHEMA IF NOT EXISTS sys;
CREATE TABLE IF NOT EXISTS sys.databases (database_id INT PRIMARY KEY, name NVARCHAR(128));
MERGE INTO sys.databases KEY (database_id) VALUES (1, 'master');
CREATE TABLE IF NOT EXISTS sys.objects (object_id INT PRIMARY KEY, name NVARCHAR(128), type NCHAR(2));
CREATE TABLE IF NOT EXISTS sys.dm_exec_sessions (session_id SMALLINT PRIMARY KEY, login_name NVARCHAR(128),
  host_name NVARCHAR(128), program_name NVARCHAR(128), status NVARCHAR(30), context_info VARBINARY(128));
CREATE TABLE IF NOT EXISTS sys.dm_exec_requests (session_id SMALLINT, request_id INT DEFAULT 0, status NVARCHAR(30),
  command NVARCHAR(32), sql_handle VARBINARY(64), statement_start_offset INT, statement_end_offset INT,
  plan_handle VARBINARY(64), database_id SMALLINT, blocking_session_id SMALLINT DEFAULT 0, wait_type NVARCHAR(60),
  wait_time INT DEFAULT 0, last_wait_type NVARCHAR(60));
-- the batch texts behind sys.dm_exec_sql_text(sql_handle)
CREATE TABLE IF NOT EXISTS sys.standin_sql_text (sql_handle VARBINARY(64) PRIMARY KEY, dbid SMALLINT, objectid INT,
  text NVARCHAR);
CREATE TABLE IF NOT EXISTS sys.dm_exec_query_stats (sql_handle VARBINARY(64), statement_start_offset INT,
  statement_end_offset INT, plan_handle VARBINARY(64), creation_time DATETIME, last_execution_time DATETIME,
  execution_count BIGINT, total_worker_time BIGINT, total_physical_reads BIGINT, total_logical_writes BIGINT,
  total_logical_reads BIGINT, total_clr_time BIGINT, total_elapsed_time BIGINT, query_hash BINARY(8));
-- instance_name is NVARCHAR: H2 finds no NCHAR '' in instance_name = '_Total' or instance_name = ''
CREATE TABLE IF NOT EXISTS sys.dm_os_performance_counters (object_name NCHAR(128), counter_name NCHAR(128),
  instance_name NVARCHAR(128), cntr_value BIGINT, cntr_type INT);
CREATE TABLE IF NOT EXISTS sys.configurations (configuration_id INT PRIMARY KEY, name NVARCHAR(35), value INT,
  value_in_use INT, description NVARCHAR(255));
-- master..sysaltfiles, and the per-file counters behind ::fn_virtualfilestats(db, file)
CREATE TABLE IF NOT EXISTS sysaltfiles (fileid SMALLINT, groupid SMALLINT, dbid SMALLINT, name NCHAR(128),
  filename NCHAR(260));
CREATE TABLE IF NOT EXISTS sys.standin_virtual_file_stats (DbId SMALLINT, FileId SMALLINT, NumberReads BIGINT,
  BytesRead BIGINT, NumberWrites BIGINT, BytesWritten BIGINT, IoStallMS BIGINT);
CREATE ALIAS IF NOT EXISTS SERVERPROPERTY FOR 'standin.MssqlDialect.serverProperty';
CREATE ALIAS IF NOT EXISTS DB_NAME FOR 'standin.MssqlDialect.dbName';
CREATE ALIAS IF NOT EXISTS OBJECT_NAME FOR 'standin.MssqlDialect.objectName';
CREATE ALIAS IF NOT EXISTS PATINDEX FOR 'standin.MssqlDialect.patindex';
CREATE ALIAS IF NOT EXISTS CAST_FLOAT FOR 'standin.MssqlDialect.castFloat';
CREATE ALIAS IF NOT EXISTS XP_MSVER FOR 'standin.MssqlDialect.xpMsver';
CREATE ALIAS IF NOT EXISTS FN_VIRTUALFILESTATS FOR 'standin.MssqlDialect.fnVirtualFileStats';
CREATE ALIAS IF NOT EXISTS sys.dm_exec_sql_text FOR 'standin.MssqlDialect.dmExecSqlText';
