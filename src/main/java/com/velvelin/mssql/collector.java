/*
 * Samples a SQL Server instance's active requests from its own thread on a fixed sleep cycle, and
 * at each aggregation interval rolls the samples up into shared Global maps. run connects, detects
 * the server version or SQL Azure, and prepares statements for that version. Every pass records
 * sessions, statement text, wait-state counts and blocking pairs; the first pass also seeds
 * baseline snapshots of counters, configuration, file I/O and query stats. At each interval
 * boundary it turns cumulative counters into deltas against those baselines, rescales the sleep so
 * an interval holds about one sample per second, and calls Global.theArchiver. Baselines must
 * exist before the first rollup, because the deltas read the previous values.
 */
package com.velvelin.mssql;

import com.velvelin.utils.JDBCHandler;
import com.velvelin.utils.Utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs as a thread, and the whole sampling loop lives in run; all results go to static Global
 * collections instead of being returned.
 */
class collector extends Thread
{
	/**
	 * Opened in run and shared by every prepared statement below; the error handler checks
	 * isClosed on it to decide whether to retry.
	 */
	private Connection connection;
	
	private String driverName;
	private String url;
	private String username;
	private String password;
	/**
	 * Held as a double so that repeated proportional rescaling keeps fractional milliseconds; it
	 * is cast to int only when sleeping.
	 */
	private double numMillisecondsToSleep;
	/**
	 * Aggregation interval in minutes; it is multiplied by 60 for the per-interval sample target
	 * and used directly as the minutes window of pstmt_SQLStats.
	 */
	private int aggInterval;
	private String servername;
	/**
	 * True until the first aggregation boundary has passed; it gates the one-time baseline
	 * snapshot and stops the first, partial interval from rescaling the sleep.
	 */
	private boolean justStarted;
	/**
	 * Set once the baseline snapshot has run, so the snapshot block executes only on the first
	 * pass of the loop.
	 */
	private boolean cachedStats;
	/**
	 * Result of the SQL text lookup, reassigned for each uncached handle and closed after each one
	 * is read.
	 */
	ResultSet rsSQL = null;
	Statement stmtSQL = null;

	/**
	 * Stays 2005 unless the productversion string starts with 8, 9, 10 or 11; for example, a
	 * version starting with 13 leaves it at 2005.
	 */
	private int version = 2005; 
	/**
	 * Set for 2005 builds whose third version part is below 3000; like version 2000, these builds
	 * switch database before a text lookup.
	 */
	private boolean rtm2005 = false; 
	/**
	 * Lets the baseline file-stats error print only once; later failures are silent.
	 */
	private boolean showIOError = true;
	/**
	 * Set only when the fallback Edition query contains "SQL Azure"; it selects the Azure
	 * statement set.
	 */
	private boolean isSqlAzure = false;

	/**
	 * Lists active, non-idle requests other than this connection's own, with wait state, SQL
	 * handle, statement offsets and blocker.
	 */
	private PreparedStatement pstmt_mon;
	private PreparedStatement pstmt_stats;
	/**
	 * Groups query stats by sql_handle, plan_handle and creation time for executions within the
	 * last ? minutes.
	 */
	private PreparedStatement pstmt_SQLStats;
	private PreparedStatement pstmt_fileStats;
	/**
	 * Returns name/value configuration pairs; they are compared between intervals to detect
	 * changed settings.
	 */
	private PreparedStatement pstmt_variables;
	private PreparedStatement pstmt_config;
	/**
	 * Takes an SQL handle as its only parameter and returns statement text and object name.
	 */
	private PreparedStatement pstmt_sqlLookup;
  
	/**
	 * Stores the connection settings only; nothing connects until the thread runs.
	 * Global.aggIntervalSecs is shared by every collector and later divides file I/O deltas, e.g.
	 * 5 minutes gives 300 seconds.
	 */
	public collector(String drvrName, String u, String un, String pw, double nmts, int i_aggInterval, String sn)
	{
		connection = null;
		
		driverName = drvrName;
		url = u;
		username = un;
		password = pw;
		numMillisecondsToSleep = nmts;
		aggInterval = i_aggInterval;
    Global.aggIntervalSecs = aggInterval * 60;
		servername = sn;
	}
		
	/**
	 * Connects, prepares statements, then loops forever: it samples, sleeps, and rolls up whenever
	 * an interval boundary is reached. It leaves only through an exception, and the finally block
	 * then ends the process.
	 */
	public void run()
	{
		try
		{
			justStarted = true;
			cachedStats = false;
			Properties props = new Properties();
			props.setProperty("user", username);
			props.setProperty("password", password);
			// The connection comes from JDBCHandler with user and password in a Properties object;
			// a failure here jumps to the outer catch.
			connection = JDBCHandler.getMssqlConnection(url, props, Global.lic, Global.oldJDBC);
			String sqlId = "";
			Object objectName = null;
			Object defaultDatabase = null;
			int count = 0;
			int dbid = 0;
			int sqlLength = 0;
			String currSQLHandle = "";

      // Plain statement reused for the setup queries below, including the version probes.
      Statement pstmt_adhocSQL = connection.createStatement();
      try
      {
        pstmt_adhocSQL.executeUpdate("DBCC TRACEON (2861)");
      }
      catch(Exception e)
      {
        if(Global.loggingEnabled)
        {
        System.out.println("[VELVELIN_WARNING] Unable to execute DBCC TRACEON Command: " + e.toString());
        }
      }
		try{
            // Seeds Global.lastVariables with xp_msver rows keyed by their trimmed Name column.
            ResultSet rsVariables = pstmt_adhocSQL.executeQuery("xp_msver 'ProductVersion', 'Laguage', 'Platform', 'WindowsVersion', 'ProcessorCount', 'PhysicalMemory'");
            while(rsVariables.next())
            {
               Global.lastVariables.put(rsVariables.getString("Name").trim(), rsVariables.getString("Character_Value"));
            }
		}
		catch(Exception e)
		{
			// Fallback when xp_msver fails: the Edition string is stored as ProductVersion and
			// checked for SQL Azure. If this query also throws, the outer handler takes over.
			ResultSet rsVariables = pstmt_adhocSQL.executeQuery("SELECT CONVERT(VARCHAR,SERVERPROPERTY('Edition')) as version");
			while(rsVariables.next())
			{
				Global.lastVariables.put("ProductVersion", rsVariables.getString(1));
				if(rsVariables.getString(1).contains("SQL Azure"))
				{
					isSqlAzure = true;
				}
			}
			if(!isSqlAzure)
			{
				System.out.println("Error in xp_msver: " + e.toString());
			}
		}
			// Maps the major version prefix to a year. For example, "9.00.1399.06" splits on dots
			// to the third part 1399, which is below 3000, so version becomes 2005 and rtm2005
			// becomes true.
			ResultSet rsVersion = pstmt_adhocSQL.executeQuery("SELECT CONVERT(VARCHAR,SERVERPROPERTY('productversion')) as version");
			while(rsVersion.next())
			{
				if(rsVersion.getString("version").startsWith("8"))
				{
					version = 2000;
				}
				if(rsVersion.getString("version").startsWith("9"))
				{
					version = 2005;
					if(Integer.parseInt(rsVersion.getString("version").split("\\.")[2]) < 3000)
					{
						System.out.println("[VelveLin Info] - SQL 2005 Pre SP2");
						rtm2005 = true;
					}
				}
				if(rsVersion.getString("version").startsWith("10")) { version = 2008; }
				if(rsVersion.getString("version").startsWith("11")) { version = 2012; }
				if(Global.loggingEnabled)
					{
						System.out.println("SQL Server Version = " + rsVersion.getString("version") + " ( " + version + " )");
					}
			}
			// The first statement set is chosen by Azure, then by version 2000, then by everything
			// else; version 2000 prepares no pstmt_SQLStats, so the query-stats steps are guarded
			// by version >= 2005.
			if(isSqlAzure)
			{
				//SQL Azure

				pstmt_mon = connection.prepareStatement("SELECT DER.session_id as Id, (CASE WHEN DER.wait_type IS NULL THEN 'USING CPU (not waiting)' ELSE DER.last_wait_type END) as State, " +
						"DES.login_name as loginame, DES.host_name as Host, DER.sql_handle as Info, " +
						"db_name( DER.database_id ) as db, DES.program_name as Program, " +
						"DER.statement_start_offset as stmt_start, DER.statement_end_offset as stmt_end, " +
						"DER.blocking_session_id as blocker, cast( DES.context_info as varchar(128) ) as module " +
						"FROM sys.dm_exec_requests DER, sys.dm_exec_sessions DES " +
				        "WHERE DER.session_id = DES.session_id AND upper( DER.command ) <> 'AWAITING COMMAND' AND " +
				        "DER.sql_handle is not null AND DER.sql_handle <> 0x000000000000000000000000000000000000000000000000 AND DER.session_id <> @@SPID");
				
		        // Azure reads query stats without the master prefix and without the query_hash
		        // filter used on 2008 and later.
		        pstmt_SQLStats = connection.prepareStatement("select sql_handle, avg(execution_count), sum(total_worker_time), sum(total_elapsed_time), " +
						"sum(total_physical_reads), sum(total_logical_reads), sum(total_logical_writes), sum(total_clr_time), plan_handle, CAST( creation_time as FLOAT ) " + 
						"from sys.dm_exec_query_stats where last_execution_time > dateadd(mi, -?, getDate() ) group by sql_handle, plan_handle, CAST( creation_time as FLOAT )" );

				//Dud statements
				pstmt_stats = connection.prepareStatement("SELECT 1, 2");
				// These fixed selects return rows of the expected shape, so the counter, file and
				// variable steps still run on Azure without failing.
				pstmt_fileStats = connection.prepareStatement("select 'A', 1, 2, 3, 4, 5, 1");
				pstmt_variables = connection.prepareStatement("select 'Name', 1");
				// Cuts the text to Global.maxSqlLength characters through substring; the second
				// column resolves the object name with an explicit database id.
				pstmt_sqlLookup = connection.prepareStatement( "select substring( text, 0, " + Global.maxSqlLength +" ), OBJECT_NAME ( objectid, dbid ) from sys.dm_exec_sql_text( ? )" );
			}
			else
				if(version == 2000)
				{
					// On 2000 the requests come from master.dbo.sysprocesses, with the same column
					// aliases as the newer DMV query so the sampling loop can read both alike.
					pstmt_mon = connection.prepareStatement("SELECT spid as Id, (case(waittype) when 0x0000 then 'USING CPU (not waiting)' else lastwaittype end) as State, loginame, hostname as Host, sql_handle as Info, db_name(dbid) as db, program_name as Program, stmt_start, stmt_end, blocked as blocker, cast( context_info as varchar(128) ) as module FROM master.dbo.sysprocesses WHERE upper(cmd) <> 'AWAITING COMMAND' AND sql_handle <> 0x0000000000000000000000000000000000000000 AND spid <> @@SPID");
					        pstmt_stats = connection.prepareStatement("SELECT perf1.counter_name, " +
					                    "'value' = CASE perf1.cntr_type " +
					                    "WHEN 537003008 THEN CONVERT(FLOAT, perf1.cntr_value) / " +
					                    "(SELECT CASE perf2.cntr_value " +
					                    "WHEN 0 THEN 1 " +
					                    "ELSE perf2.cntr_value END " +
					                    "FROM master..sysperfinfo perf2 " +
					                    "WHERE (perf1.counter_name + ' ' = SUBSTRING(perf2.counter_name,1, PATINDEX('% base%', perf2.counter_name))) " +
					                    "AND (perf1.instance_name = perf2.instance_name) AND (perf2.cntr_type = 1073939459)) " +
					                    "ELSE perf1.cntr_value END " +
					                    "FROM master..sysperfinfo perf1 " +
					                    "WHERE (perf1.cntr_type <> 1073939459) AND ( instance_name = '_Total' or instance_name = '' )");

					        pstmt_fileStats = connection.prepareStatement("select b.filename, IoStallMS, NumberReads, NumberWrites, BytesRead, BytesWritten, 'filetype' = " +
					          "case when groupid > 0 then 1 else 0 end " +
					          "FROM ::fn_virtualfilestats( -1, -1 ) a " +
					          "INNER JOIN master..sysaltfiles b ON a.DbId = b.dbid " +
					          "AND a.FileId = b.fileid");
					        pstmt_variables = connection.prepareStatement("select comment, CAST(value AS varchar(50)) from master.dbo.syscurconfigs order by 1");
					        // The 2000 lookup passes no database id to OBJECT_NAME, so the name
					        // resolves in the current database; the loop switches database before
					        // calling it.
					        pstmt_sqlLookup = connection.prepareStatement("select text, OBJECT_NAME ( objectid ), objectid from ::fn_get_sql( ? )");
					}
					else
					{
						 // Same request query as the Azure branch; it is used for 2005 and later
						 // and for any unrecognised version.
						 pstmt_mon = connection.prepareStatement("SELECT DER.session_id as Id, " +
					    "(CASE WHEN DER.wait_type IS NULL THEN 'USING CPU (not waiting)' " +
					    "ELSE DER.last_wait_type END) as State, DES.login_name as loginame, " +
					    "DES.host_name as Host, DER.sql_handle as Info, " +
					    "db_name( DER.database_id ) as db, DES.program_name as Program, " +
					    "DER.statement_start_offset as stmt_start, DER.statement_end_offset as stmt_end, " +
					    "DER.blocking_session_id as blocker, cast( DES.context_info as varchar(128) ) as module " +
					    "FROM sys.dm_exec_requests DER, sys.dm_exec_sessions DES " +
					    "WHERE DER.session_id = DES.session_id AND upper( DER.command ) <> 'AWAITING COMMAND' AND " +
					    "DER.sql_handle is not null AND DER.sql_handle <> 0x000000000000000000000000000000000000000000000000 AND DER.session_id <> @@SPID");
						
						 pstmt_stats = connection.prepareStatement("SELECT perf1.counter_name, " +
			                    "CASE perf1.cntr_type " +
			                    "WHEN 537003264 THEN CONVERT(FLOAT, perf1.cntr_value) / " +
	                            "(SELECT CASE perf2.cntr_value " +
	                            "WHEN 0 THEN 1 " +
	                            "ELSE perf2.cntr_value END " +
	                            "FROM sys.dm_os_performance_counters perf2 " +
	                            "WHERE (perf1.counter_name = SUBSTRING(perf2.counter_name,1, PATINDEX('% base%',perf2.counter_name))) " +
	                            "AND (perf1.instance_name = perf2.instance_name) AND (perf1.object_name = perf2.object_name) AND (perf2.cntr_type = 1073939712)) " +
	                            "ELSE perf1.cntr_value END " +
	                            "FROM sys.dm_os_performance_counters perf1 " +
	                            "WHERE instance_name = '_Total' or instance_name = ''");

		 // File stats are joined to master..sysaltfiles for the file name; the last column is 1
		 // when groupid is above 0, otherwise 0.
		 pstmt_fileStats = connection.prepareStatement("select b.filename, IoStallMS, NumberReads, NumberWrites, BytesRead, BytesWritten, 'filetype' = " +
				          "case when groupid > 0 then 1 else 0 end " +
				          "FROM " +
				          " ::fn_virtualfilestats(NULL,NULL) a " +
				          "INNER JOIN master..sysaltfiles b ON a.DbId = b.dbid " +
				          "AND a.FileId = b.fileid");
		 pstmt_variables = connection.prepareStatement("select name, CAST(value_in_use AS varchar(50)) as value from sys.configurations order by 1");
		 pstmt_sqlLookup = connection.prepareStatement( "select substring( text, 0, " + Global.maxSqlLength +" ), OBJECT_NAME ( objectid, dbid ) from sys.dm_exec_sql_text( ? )" );
          // Creation time is cast to FLOAT both in the select and in the group by, so the two
          // lists match and the value can become part of queryId.
          String creationTimeGroupBy = ", CAST( creation_time as FLOAT )";
          String queryHashClause = "";
          // The query_hash filter applies only to 2008 and later; 2005 gets the query without it.
          if( version >= 2008 ){
        	  queryHashClause = "and query_hash != 0x0000000000000000 ";
          }
          pstmt_SQLStats = connection.prepareStatement( "select sql_handle, " +
              "avg(execution_count), sum(total_worker_time), sum(total_elapsed_time), " +
              "sum(total_physical_reads), sum(total_logical_reads), sum(total_logical_writes), " +
              "sum(total_clr_time), plan_handle" +
              creationTimeGroupBy +
        	  " " +
              "from master.sys.dm_exec_query_stats " +
              "where last_execution_time > dateadd(mi, -?, getDate() ) "+
              queryHashClause +
              "group by sql_handle, plan_handle" +
              creationTimeGroupBy );
          }

			// Each pass takes one sample of active requests; the rollup runs only on the passes
			// where the interval boundary is reached.
			while(true)
			{
				// Maps each session id in this sample to its SQL handle, so each blocker's own
				// statement can be found after all rows are read.
				HashMap hmSpidSQLInfo = new HashMap();
				// Blocking rows are collected first and counted after the loop, because a
				// blocker's handle is known only once every row has been seen.
				Vector vBlockers = new Vector();
				ResultSet rsMon = pstmt_mon.executeQuery();

				while(rsMon.next())
				{
					hmSpidSQLInfo.put(rsMon.getString("Id"), rsMon.getString("Info"));
					HashMap hmSQL = new HashMap();
					HashMap hmStateInfo = new HashMap();

					int stmt_first;
					int stmt_last;

					// Session key is "id:database", e.g. "53:Sales", or "53:N/A" when db is null;
					// its attributes are stored only the first time the key is seen.
					String sessionInfo = rsMon.getString("Id") + ":" + (rsMon.getString("db") != null ? rsMon.getString("db").trim() : "N/A");
					if(!Global.sessions.containsKey(sessionInfo))
					{
						if( rsMon.getString("loginame") != null ) { hmSQL.put("User", rsMon.getString("loginame").trim()); }
							else { hmSQL.put("User", "N/A"); }
						if( rsMon.getString("Host") != null ) { hmSQL.put("Host", rsMon.getString("Host").trim()); }
							else { hmSQL.put("Host", "N/A"); }
						if( rsMon.getString("db") != null ) { hmSQL.put("db", rsMon.getString("db").trim()); }
							else { hmSQL.put("db", "N/A"); }
						if( rsMon.getString("Program") != null ) { hmSQL.put("Program", rsMon.getString("Program").trim()); }
							else { hmSQL.put("Program", "N/A"); }
						if( rsMon.getString("Module") != null ) { hmSQL.put("Module", rsMon.getString("Module").trim()); }
							else { hmSQL.put("Module", "N/A"); }
						Global.sessions.put(sessionInfo, hmSQL);
					}
					// Statement offsets are byte positions in Unicode text
					stmt_first = rsMon.getInt("stmt_start")/2;
					// An end offset of -1 becomes 0 under integer division, so the waiter key then
					// ends in ":0" at that position.
					stmt_last = rsMon.getInt("stmt_end")/2;
						String sqlStatement = "";
					// A non-zero blocker records blocked id, its handle and the blocker id; the
					// fourth slot is left empty and never read.
					if(rsMon.getInt("blocker") != 0)
					{
						vBlockers.add(new String[] { rsMon.getString("Id"), rsMon.getString("Info"), rsMon.getString("blocker"), "" } );
					}
					// Rows in an excluded wait state are not counted, but their session and
					// blocking data above are already recorded.
					if(!Global.excludedWaitStates.containsKey(rsMon.getString("State").trim()))
					{
						// Text is looked up once per SQL handle; after that the cached
						// Global.sqlText entry skips the query.
						if( rsMon.getString("Info") != null && !Global.sqlText.containsKey(rsMon.getString("Info")))
						{
							boolean textFound = false;
							Statement pstmt = connection.createStatement();
							// Switching to the session's database makes the object name resolve
							// there; a failed switch is ignored and the lookup still runs.
							if(version == 2000 || rtm2005)
							{
								try
								{
									pstmt.executeUpdate( "use " + rsMon.getString("db") );
								}
								catch(Exception e)
								{
								}
							}
							pstmt_sqlLookup.setBytes(1, rsMon.getBytes("Info"));
							rsSQL = pstmt_sqlLookup.executeQuery();
							// Text falls back first to the object name, then to a fixed
							// placeholder. spNames keeps the object name, which may be null.
							while(rsSQL.next())
							{
								sqlStatement = rsSQL.getString(1);
								if(sqlStatement == null)
								{
								sqlStatement = rsSQL.getString(2);
								}
								if(sqlStatement == null)
								{
								sqlStatement = "Statement Text unavailable";
								}
								Global.sqlText.put(rsMon.getString("Info"), sqlStatement);
								Global.spNames.put(rsMon.getString("Info"), rsSQL.getString(2));
								textFound = true;
							}
							// An empty lookup still caches the placeholder, so the same handle is
							// not queried again on later samples.
							if(!textFound)
							{
								sqlStatement = "Statement Text unavailable";
								Global.sqlText.put(rsMon.getString("Info"), sqlStatement);
							}
							// Only 2000 switches back to master after the lookup; pre-SP2 2005
							// stays in the session's database.
							if(version == 2000)
							{
								try
								{
									pstmt.executeUpdate( "use master" );
								}
								catch(Exception e)
								{

								}
							}
							rsSQL.close();
							pstmt.close();
						}

						if(rsMon.getString("Info") != null && rsMon.getString("State") != null)
						{
							hmSQL = (HashMap)Global.sessions.get(sessionInfo);
							// Per-session hit counts are keyed by SQL handle. The first hit stores
							// the String "1" and later hits store an Integer, so the count is read
							// through toString before adding.
							if(hmSQL.containsKey(rsMon.getString("Info")))
							{
								Integer addVal = new Integer(hmSQL.get(rsMon.getString("Info")).toString());
								hmSQL.put(rsMon.getString("Info"), addVal.intValue()+1);
							}
							else
							{
								hmSQL.put(rsMon.getString("Info"), "1");
							}
							
							// Per-handle waits are counted under "first:last:state"; for example,
							// offsets 120 and -1 with a CPU state give the key "60:0:USING CPU
							// (not waiting)".
							if(Global.sqlWaiters.containsKey(rsMon.getString("Info")))
							{
								hmStateInfo = (HashMap)Global.sqlWaiters.get(rsMon.getString("Info"));
								if( hmStateInfo.containsKey( stmt_first + ":" + stmt_last + ":" + rsMon.getString("State").trim() ) )
								{
									Integer addVal = new Integer( hmStateInfo.get( stmt_first + ":" + stmt_last + ":" + rsMon.getString("State").trim() ).toString() );
									hmStateInfo.put( stmt_first + ":" + stmt_last + ":" + rsMon.getString("State").trim(), addVal.intValue()+1 );
									Global.sqlWaiters.put(rsMon.getString("Info"), hmStateInfo);
								}
								else
								{
									hmStateInfo.put(stmt_first + ":" + stmt_last + ":" + rsMon.getString("State").trim(), "1");
									Global.sqlWaiters.put(rsMon.getString("Info"), hmStateInfo);
								}
							}
							else
							{
								hmStateInfo.put(stmt_first + ":" + stmt_last + ":" + rsMon.getString("State").trim(), "1");
								Global.sqlWaiters.put(rsMon.getString("Info"), hmStateInfo);
							}
							Global.sessions.put(sessionInfo, hmSQL);
						}
					}
				}			
				
				for( int i = 0; i < vBlockers.size(); i++ )
				{
					String[] sBlockers = (String[])vBlockers.get( i );
					// Key is blocked id, its handle, blocker id and the blocker's handle from this
					// sample, which is "null" if the blocker had no row of its own.
					String theKey = sBlockers[0] + ":" + sBlockers[1] + ":" + sBlockers[2] + ":" + hmSpidSQLInfo.get( sBlockers[2] );
					if( Global.blockers.containsKey( theKey ) )
					{
						Global.blockers.put( theKey, Global.blockers.get( theKey ).intValue() + 1 );
					}
					else
					{
						Global.blockers.put( theKey, 1 );
					}
				}

				// Samples taken since the last boundary; compared with the target of aggInterval *
				// 60 when the sleep is rescaled.
				count++;
				// Baseline snapshot taken once, after the first sample, so that the first rollup
				// has previous values to subtract from.
				if(justStarted && !cachedStats)
				{
					try
					{
						rsMon = pstmt_variables.executeQuery();
						while(rsMon.next())
						{
							Global.lastVariables.put(rsMon.getString(1).trim(), rsMon.getString(2));
						}
					}
					catch(Exception e)
					{
						System.out.println("Error with variable logic.\n " + e.toString());
					}
					try
					{
						rsMon = pstmt_stats.executeQuery();
						while(rsMon.next())
						{
							Global.lastStatusVariables.put(rsMon.getString(1).trim(), rsMon.getDouble(2));
						}
					}
					catch(Exception e)
					{
						System.out.println("Error gathering SQL Server Statistics.\n " + e.toString());
					}
					try
					{
						rsMon = pstmt_fileStats.executeQuery();
						while(rsMon.next())
						{
							String fileName = rsMon.getString(1);
							// Keeps IoStallMS, reads, writes, bytes read and bytes written as
							// cumulative longs for the first interval's deltas.
							Long[] fileValues = { rsMon.getLong(2), rsMon.getLong(3), rsMon.getLong( 4 ), rsMon.getLong( 5 ), rsMon.getLong( 6 ) };
							Global.lastFileIO.put(fileName, fileValues);
						}
					}
					catch(Exception e)
					{
						// The first failure is printed and later ones are hidden; unlike the
						// variable and counter steps, this flag stays off for the life of the
						// thread.
						if( showIOError )
						{
							System.out.println("Error in File I/O Statement.\n" + e.toString());
						}
						showIOError = false;
					}
					if( version >= 2005 )
					{
						int rowCount = 0;
						// The baseline uses a wide minutes window, so most cached plans get a
						// starting value for their later deltas.
						pstmt_SQLStats.setInt( 1, 10080 );
						rsMon = pstmt_SQLStats.executeQuery();
						while(rsMon.next())
						{
							rowCount++;
							sqlStats sqs = new sqlStats();
							sqs.execution_count = rsMon.getLong(2);
							sqs.total_worker_time = rsMon.getLong(3);
							sqs.total_elapsed_time = rsMon.getLong(4);
							sqs.total_physical_reads = rsMon.getLong(5);
							sqs.total_logical_reads = rsMon.getLong(6);
							sqs.total_logical_writes = rsMon.getLong(7);
							sqs.total_clr_time = rsMon.getLong(8);
							sqs.plan_handle = rsMon.getString(9);
							// queryId joins sql_handle, plan_handle and creation time, so a
							// recompiled plan starts a new series and is not diffed against the
							// old plan.
							String queryId = rsMon.getString(1) + ":" + rsMon.getString(9) + ":" + rsMon.getString(10);
							Global.lastSqlStats.put(queryId, sqs);
						}
						System.out.println("Cached " + Global.lastSqlStats.size() + " / " + rowCount + " SQL Stats" );
					}
					cachedStats = true;
				}
				// Sleeps after sampling; the duration changes only at a boundary, when it is
				// rescaled.
				Thread.sleep((int)numMillisecondsToSleep);   

				// When timer.isAggInterval(aggInterval, 1) returns true, this interval's counters,
				// settings, file I/O and query stats are rolled up and archived.
				if(timer.isAggInterval(aggInterval,1))
				{
					if(Global.loggingEnabled)
					{
						System.out.println("Sample Count = " + count);
					}

					// Scale the sampling interval so that an aggregation interval holds one sample per second
					if(count != (aggInterval * 60) && !justStarted)
					{
						// Example: aggInterval 5 gives a target of 300; with 240 samples at 1000
						// ms the sleep becomes 240/300 × 1000 = 800 ms, and 600 samples would give
						// 2000 ms.
						numMillisecondsToSleep = (((double)count/(aggInterval * 60)) * numMillisecondsToSleep);
						// Floor of 100 ms, so a slow interval cannot push the sampling rate
						// arbitrarily high.
						if(numMillisecondsToSleep < 100) { numMillisecondsToSleep = 100; }
						if(Global.loggingEnabled)
						{
							System.out.println("Sampling Interval Changed. New Interval = " + (int)numMillisecondsToSleep);
						}
					}
					// Cleared only after the rescale check, so the first boundary never rescales;
					// count restarts for the next interval.
					justStarted = false;
					count = 0;

					// Counters are kept only when their name is in Global.statusVariableTypes; CUM
					// types are stored as deltas, the rest as current values.
					rsMon = pstmt_stats.executeQuery();
					while(rsMon.next())
					{
						try
						{
						 if(Global.statusVariableTypes.containsKey(rsMon.getString(1).trim()))
						 {
						  double chkDiff = rsMon.getDouble(2);
						  if(Global.statusVariableTypes.get(rsMon.getString(1).trim()).equals("CUM"))
						  {
							 // Delta against the previous value, e.g. 1500 now and 1200 before
							 // gives 300.0; a missing previous value throws outside the
							 // NumberFormatException catch and ends up in the outer handler.
							 Double newVal = chkDiff - new Double(Global.lastStatusVariables.get(rsMon.getString(1).trim()).toString());
							 // A negative delta is stored as "0.0". The previous value is still
							 // replaced below, so the next interval is measured from the new
							 // value.
							 if(newVal < 0)
							 {
								System.out.println("Error with Stat: " + rsMon.getString(1).trim() + " Current Value = " + chkDiff + " and Previous Value = " + Global.lastStatusVariables.get(rsMon.getString(1).trim()).toString() );
								Global.statusVariables.put(rsMon.getString(1).trim(), "0.0");
							 }
							 else
							 {
								Global.statusVariables.put(rsMon.getString(1).trim(), newVal.toString());
							 }
						  }
						  else
						  {
								// Non-cumulative counters are stored as Double, while cumulative
								// ones are stored as Strings, so readers of statusVariables see
								// both types.
								Global.statusVariables.put(rsMon.getString(1).trim(), chkDiff);
						  }
						  // Becomes the baseline for the next interval's delta.
						  Global.lastStatusVariables.put(rsMon.getString(1).trim(), chkDiff);
						 }
						}
						catch(NumberFormatException e)
						{
						 System.out.println("Number exception: " + rsMon.getString(1).trim() );
						}
					}
					try
					{
						rsMon = pstmt_variables.executeQuery();
						while(rsMon.next())
						{
							String key = rsMon.getString(1).trim();
							String varValue = rsMon.getString(2);
							if(varValue == null) { varValue = "";}
							varValue = varValue.trim();
							// A changed setting is appended as "name:new:old"; a name seen for the
							// first time shows an old value of null.
							if(!varValue.equals(Global.lastVariables.get(key)))
							{
								Global.modifiedVariables.addElement(key + ":" +  varValue + ":" + Global.lastVariables.get(key));
							}
							Global.lastVariables.put(key, varValue );
						}
					}
					catch(Exception e)
					{
						System.out.println("Error with variable change logic.\n" + e.toString());
					}


					try
					{
						rsMon = pstmt_fileStats.executeQuery();
						while(rsMon.next())
						{
							String fileName = rsMon.getString(1);
							Long[] fileValues = { new Long( 0 ), new Long( 0 ), new Long( 0 ), new Long( 0 ), new Long( 0 ) };
							Long[] newFileValues = { rsMon.getLong(2), rsMon.getLong(3), rsMon.getLong( 4 ), rsMon.getLong( 5 ), rsMon.getLong( 6 ) };
							// A file seen for the first time only records a baseline; it gets
							// rates from the next interval on.
							if(Global.lastFileIO.containsKey(fileName))
							{
								fileValues = Global.lastFileIO.get(fileName);
								Double[] dblFileValues = new Double[6];
								// Index 0 is stall milliseconds, 1 reads, 2 writes, 3 bytes read
								// and 4 bytes written, matching the order stored in lastFileIO.
								Long newIoStall = newFileValues[0] - fileValues[0];
								Long newReads = newFileValues[1] - fileValues[1];
								Long newWrites = newFileValues[2] - fileValues[2];
								Long ioCount = newReads + newWrites;

								// Files with no reads or writes this interval get no new fileIO
								// entry, so any earlier entry for the file stays.
								if(ioCount > 0)
								{
								// Stall per I/O: e.g. 900 ms over 600 reads and 300 writes gives
								// 1.0 through Utils.avoidDivZero.
								dblFileValues[0] = Utils.avoidDivZero(newIoStall, Long.valueOf(newReads + newWrites)).doubleValue();
                                // Rates per second over the interval, e.g. 600 reads over 300
                                // seconds gives 2.0; the byte rates below are further divided by
                                // 1024 for KB per second.
                                dblFileValues[1] = (newFileValues[1].doubleValue() - fileValues[1].doubleValue()) / Global.aggIntervalSecs ;
                                dblFileValues[2] = (newFileValues[2].doubleValue() - fileValues[2].doubleValue()) / Global.aggIntervalSecs ;
                                dblFileValues[3] = ((newFileValues[3].doubleValue() - fileValues[3].doubleValue())  / Global.aggIntervalSecs / 1024) ;
                                dblFileValues[4] = ((newFileValues[4].doubleValue() - fileValues[4].doubleValue())  / Global.aggIntervalSecs / 1024) ;
                                // The file-type flag from the query's seventh column is passed
                                // through unchanged.
                                dblFileValues[5] = rsMon.getDouble( 7 ) ;
								Global.fileIO.put(fileName.trim(), dblFileValues);
								}
							}
							// Updated even when no rate was stored, so the next delta covers only
							// the next interval.
							Global.lastFileIO.put(fileName, newFileValues);
						}
					}
					catch(Exception e)
					{
						System.out.println("Error with File I/O monitoring.\n" + e.toString());
					}

					if( version >= 2005 )
					{
						// The minutes window now equals one aggregation interval, so only plans
						// run in this interval are read.
						pstmt_SQLStats.setInt( 1, aggInterval);
						rsMon = pstmt_SQLStats.executeQuery();
						while(rsMon.next())
						{
							sqlStats sqs = new sqlStats();
							sqs.execution_count = rsMon.getLong(2);
							sqs.total_worker_time = rsMon.getLong(3);
							sqs.total_elapsed_time = rsMon.getLong(4);
							sqs.total_physical_reads = rsMon.getLong(5);
							sqs.total_logical_reads = rsMon.getLong(6);
							sqs.total_logical_writes = rsMon.getLong(7);
							sqs.total_clr_time = rsMon.getLong(8);
							sqs.plan_handle = rsMon.getString(9);
							String queryId = rsMon.getString(1) + ":" + rsMon.getString(9) + ":" + rsMon.getString(10);
							// A known plan gets deltas; a plan missing from the baseline is stored
							// with its raw cumulative totals.
							if(Global.lastSqlStats.containsKey(queryId))
							{
								sqlStats oldStats = Global.lastSqlStats.get(queryId);
								// Deltas are used only when executions, worker time and elapsed
								// time have not dropped; otherwise the raw row is stored and, with
								// logging on, each field is printed as new / old.
								if( ( (rsMon.getLong(2) - oldStats.execution_count) >= 0) &&
										( ( rsMon.getLong(3) - oldStats.total_worker_time) >= 0) &&
										( ( rsMon.getLong(4) - oldStats.total_elapsed_time) >= 0))
								{
									// The cached oldStats object is turned into the delta and
									// published; this is harmless because lastSqlStats receives
									// the raw sqs below.
									oldStats.execution_count = diff( rsMon.getLong(2), oldStats.execution_count );
									oldStats.total_worker_time = diff( rsMon.getLong(3), oldStats.total_worker_time );
									oldStats.total_elapsed_time = diff( rsMon.getLong(4), oldStats.total_elapsed_time );
									oldStats.total_physical_reads = diff( rsMon.getLong(5), oldStats.total_physical_reads );
									oldStats.total_logical_reads = diff( rsMon.getLong(6), oldStats.total_logical_reads );
									oldStats.total_logical_writes = diff( rsMon.getLong(7), oldStats.total_logical_writes );
									oldStats.total_clr_time = diff( rsMon.getLong(8), oldStats.total_clr_time );
									oldStats.plan_handle = rsMon.getString(9);
									Global.sqlStats.put(queryId, oldStats);
								}
								else
								{
									Global.sqlStats.put(queryId, sqs);
									if(Global.loggingEnabled)
									{
										System.out.println("Error for Values: " + queryId);
										try
										{
											Field[] fields = oldStats.getClass().getDeclaredFields();
											for(Field f : fields)
											{
												System.out.println(f.getName() + " - " + f.getType() + " - " + f.get(sqs) + " / " + f.get(oldStats));
											}
										} catch(IllegalAccessException e) { }
									}
								}
							}
							else
							{
								Global.sqlStats.put(queryId, sqs);
							}
							// Always stores the raw cumulative row, so the next interval's deltas
							// are measured from these totals.
							Global.lastSqlStats.put(queryId, sqs);
						}
					}
					if(Global.loggingEnabled)
					{
						System.out.println("Cached " + Global.lastSqlStats.size() + " SQL Statistics.");
					}

					Date mday = new Date();
					mday.setTime(System.currentTimeMillis());
					System.out.println("Agg Interval: " + mday.toString());
					// Archives this server's rolled-up Global data once the maps are filled.
					Global.theArchiver.archive(servername);
				}
				// Closes whichever result set rsMon last held: the request sample on ordinary
				// passes, or the last rollup query at a boundary.
				rsMon.close();
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in Collector");
			System.out.println("-----------------");
			System.out.println();
			System.out.println(e.toString());
			try
			{
				e.printStackTrace();
				// Only a closed connection leads to a retry: after 60 seconds run is called again,
				// which reconnects and re-prepares everything. Any other error falls through to
				// the finally block.
				if(connection.isClosed()) {
					Date mday = new Date();
					mday.setTime(System.currentTimeMillis());
					System.out.println(mday.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
					Thread.sleep(60000);
					run();
				}
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
				System.out.println("Unable to establish a connection.");
			}
		}
		finally
		{
			// The finally block runs after every exit from the try, including after a retried run
			// returns or throws, and it ends the process with status 1.
			System.out.println();
			System.out.println("Recommendation");
			System.out.println("--------------");
			System.out.println("Check the settings for the agent.");
			System.exit(1);
		}
	}

	/**
	 * Difference of two cumulative values; when the counter went backwards, the current value
	 * itself is used. For example, diff(80, 50) is 30 and diff(50, 80) is 50.
	 */
	public Long diff( Long first, Long second )
	{
		if( second > first )
		{
			return first;
		}
		else
		{
			return ( first - second );
		}
	}
}
