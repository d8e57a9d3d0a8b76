-- STAND-IN, not Sybase: the Sybase ASE and Sybase IQ tables the Sybase agents (com.velvelin.sybase) read, as H2 tables
-- (NON_KEYWORDS=VALUE) with the columns they read, and the functions and procedures they call as aliases of
-- standin.SybaseDialect. ASE's master database is schema dbo. dbo.standin_settings holds the stand-in's own settings:
-- 'version' (the @@version answer; one naming IQ makes the agent an IQ agent), 'roles' (show_role()) and 'sysmon'
-- (the last sp_sysmon option). iqconnection, iqcontext and iqstatus hold the rows of sp_iqconnection(),
-- sp_iqcontext() and sp_iqstatus. Run by standin.StandInDriver on each connection; the other tables start empty.
create schema if not exists dbo;
create table if not exists dbo.standin_settings(name varchar(32) primary key, value varchar(255));
insert into dbo.standin_settings select 'version', 'Adaptive Server Enterprise/16.0 SP04/stand-in'
  from dual where not exists(select 1 from dbo.standin_settings where name = 'version');
insert into dbo.standin_settings select 'roles', 'sa_role sso_role oper_role mon_role'
  from dual where not exists(select 1 from dbo.standin_settings where name = 'roles');
create table if not exists dbo.sysconfigures(name varchar(255), parent int, value int, value2 varchar(255));
create table if not exists dbo.sysmonitors(group_name varchar(25), field_name varchar(79), value int);
create table if not exists dbo.monWaitEventInfo(WaitEventID int, WaitClassID int, Description varchar(50));
create table if not exists dbo.monProcessLookup(SPID int, Login varchar(30), Application varchar(30),
  ClientHost varchar(30));
create table if not exists dbo.monProcess(SPID int, DBID int, WaitEventID int, BlockingSPID int);
create table if not exists dbo.monProcessSQLText(SPID int, LineNumber int, SequenceInLine int, SQLText varchar(255));
create table if not exists dbo.sysdatabases(dbid int, name varchar(30));
create alias if not exists show_role for 'standin.SybaseDialect.showRole';
create alias if not exists db_name for 'standin.SybaseDialect.dbName';
create alias if not exists sp_sysmon for 'standin.SybaseDialect.spSysmon';
create table if not exists server_properties(propnum int, propname varchar(128), value varchar(255));
create table if not exists conn_properties(connhandle int, propname varchar(128), value varchar(255));
create table if not exists iqconnection(ConnHandle int, Name varchar(255), Userid varchar(128), NodeAddr varchar(255),
  IQCmdType varchar(32));
create table if not exists iqcontext(ConnHandle int, Name varchar(255), ConnOrCursor varchar(32),
  CmdLine varchar(4096));
create table if not exists iqstatus(seq int auto_increment, name varchar(64), value varchar(255));
create table if not exists sysoptions(user_name varchar(128), option varchar(128), setting varchar(255));
create alias if not exists property for 'standin.SybaseDialect.property';
create alias if not exists property_name for 'standin.SybaseDialect.propertyName';
create alias if not exists connection_property for 'standin.SybaseDialect.connectionProperty';
create alias if not exists dbo.sa_rowgenerator for 'standin.SybaseDialect.saRowgenerator';
create alias if not exists sp_iqconnection for 'standin.SybaseDialect.spIqconnection';
create alias if not exists sp_iqcontext for 'standin.SybaseDialect.spIqcontext';
create alias if not exists sp_iqstatus for 'standin.SybaseDialect.spIqstatus';
