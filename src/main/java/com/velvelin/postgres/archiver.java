/*
 * Writes one interval of collected PostgreSQL monitoring data from the Global maps into a central
 * repository over JDBC. The constructor connects, preloads a cache that maps SQL hashes to
 * statement ids, loads the list of statistics to collect and prepares the insert statements; if
 * any of this fails, the process exits. Each archive call stores new SQL texts first, so the cache
 * can resolve ids for the activity and wait rows written after them. It then writes statistics,
 * per-statement stats and variable changes, and clears the Global maps it has consumed.
 */
package com.velvelin.postgres;

import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class archiver extends Thread
{

	private Connection connection;
	private String driverName, url, username, password;
	/**
	 * Maps a statistic name to its statistic_type id. Only names found here are written to the
	 * statistics table.
	 */
	private HashMap statusVariableNames = new HashMap();
	private boolean initialized = false;

	private PreparedStatement pstmt_sqlwait, pstmt_sqlstatement, pstmt_activity, pstmt_statistics, pstmt_dbproperties, pstmt_del_dbproperties, pstmt_variablechanges, pstmt_sqlstats;

	private int optimizeCounter = 0;
	private String licenseFile = "";

	private static int MAX_ENTRIES = 100000;
	/**
	 * Maps a SQL hash to its sql_statements id, held as a string. The capacity is sized for the
	 * 100000 rows that cacheSQL loads.
	 */
	private Map sqlHash = new LinkedHashMap(MAX_ENTRIES + 1, .75F, false);

	/**
	 * Opens the connection with url, username and password. initialized becomes true only if every
	 * step succeeds; otherwise the constructor prints advice and exits the process with status 1.
	 */
	public archiver(String sDriverName, String sURL, String sUName, String sPWord, String serverName, String connString, String dbUser,
			String dbPassword, String licFile)
	{

		this.connection = null;
		this.driverName = sDriverName;
		this.url = sURL;
		this.username = sUName;
		this.password = sPWord;
		licenseFile = licFile;

		try
		{

			connection = DriverManager.getConnection(this.url, this.username, this.password);

			Statement stmt = null;
			ResultSet rsRef = null;
			String sql = "";

			//Load the hash from hash code to sql id, so that we don't archive multiple times.
			cacheSQL(serverName);

			// The POSTGRES rows with collect=1 decide which status variables get archived. Their
			// types are also copied into Global.statusVariableTypes.
			sql = "select id, statistic_name, statistic_type from statistic_type where dbtype='POSTGRES' and collect=1";
			stmt = connection.createStatement();
			rsRef = stmt.executeQuery(sql);
			while (rsRef.next())
			{
				statusVariableNames.put(rsRef.getString(2), rsRef.getString(1));
				Global.statusVariableTypes.put(rsRef.getString(2), rsRef.getString(3));
			}
			if (Global.loggingEnabled)
				System.out.println("Cached Status Variable Names");
			rsRef.close();
			stmt.close();

			//Initialize commonly used prepared statements.
			pstmt_sqlwait = connection.prepareStatement("insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id ) values( current_timestamp(), ?, ?, ?, ? )");
			pstmt_sqlstatement = connection.prepareStatement("insert into sql_statements( sql_text, sql_collapsed, sql_hash, sql_short_desc ) values( ?, ?, ?, ? )");
			pstmt_activity = connection
					.prepareStatement("insert into activity( timeslice, host, sessionid, user,\tdb,\tclient, sql_id, wait_time ) values( current_timestamp(), ?, ?, ?, ?, ?, ?, ? )");
			pstmt_statistics = connection.prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value ) values( current_timestamp(), ?, ?, ? )");
			pstmt_dbproperties = connection.prepareStatement("insert into dbproperties( hostname, name, value ) values( ?, ?, ? )");
			pstmt_del_dbproperties = connection.prepareStatement("delete from dbproperties where hostname = ?");
			pstmt_variablechanges = connection
					.prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )");
			pstmt_sqlstats = connection
					.prepareStatement("insert into sql_stats( timeslice, host, sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions ) values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

			// Set only after every statement has been prepared, so isInitialized tells callers
			// whether archive can run.
			initialized = true;

		}
		catch (Exception ex)
		{
			System.out.println();
			System.out.println("Error in Archiver");
			System.out.println("-----------------");
			System.out.println();
			ex.printStackTrace();
			System.out.println();
			System.out.println("Recommendation");
			System.out.println("--------------");
			System.out.println("Check the PW settings in the agent properties file.");

			System.exit(1);
		}

	}

	/**
	 * Rebuilds the cache from statements that appeared in this host's activity over the last seven
	 * days, newest first, up to 100000 rows. Errors are printed and can leave the cache partly
	 * filled. archive copes with that by inserting uncached texts and looking up ids for uncached
	 * activity keys.
	 */
	private void cacheSQL(String sourceDB)
	{
		try
		{

			//First clear the hash, as it could be out of date.
			sqlHash.clear();

			PreparedStatement stmt = null;
			ResultSet rsRef = null;
			String sql = "";

			int counter = 0;

			sql = "select distinct sql_statements.id, sql_statements.sql_hash from sql_statements, activity where activity.sql_id = sql_statements.id and activity.host = ? "
					+ "and activity.timeslice > date_add( current_timestamp(), interval -7 day ) "
					+ "order by activity.timeslice desc limit 100000";

			stmt = connection.prepareStatement(sql);
			stmt.setString(1, sourceDB);
			rsRef = stmt.executeQuery();
			while (rsRef.next())
			{
				// Each key is the boxed int read from sql_hash, and its value is the statement id.
				sqlHash.put(rsRef.getInt(2), rsRef.getString(1));
				counter++;
			}
			if (Global.loggingEnabled)
				System.out.println("Cached " + sqlHash.size() + " statements in SQL Cache.");
			rsRef.close();
			stmt.close();

		}
		catch (Exception ex)
		{
			System.out.println("[VelveLin Error] Error in cacheSQL " );
			ex.printStackTrace();
		}

	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Needs a successful constructor. The steps run in a fixed order: license check, one-time
	 * properties, new SQL texts, activity, waits, statistics, SQL stats and variable changes. Any
	 * failure outside the per-row try blocks skips the remaining steps and discards the pending
	 * sessions, SQL text and waits.
	 */
	public void archive(String sourceDB)
	{
		Statement stmt = null;
		try
		{

			// Run the daily license check
			Utils.dailyLicenseCheck(sourceDB, licenseFile, Global.loggingEnabled);


			//Archive all variables from the global hashes.
			String sql = "";
			String sql_collapsed = "";
			stmt = connection.createStatement();
			ResultSet rsRef = null;

			// Runs once per process. It replaces this host's dbproperties rows with the
			// aggregation interval and the Postgres version, then sets the flag so it does not
			// repeat.
			if (!Global.storedDBParams)
			{
				pstmt_del_dbproperties.setString(1, sourceDB);
				pstmt_del_dbproperties.executeUpdate();
				pstmt_dbproperties.setString(1, sourceDB);
				pstmt_dbproperties.setString(2, "agg_interval_secs");
				pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
				pstmt_dbproperties.executeUpdate();

				pstmt_dbproperties.setString(1, sourceDB);
				pstmt_dbproperties.setString(2, "postgres_version");
				pstmt_dbproperties.setDouble(3, Global.pgVersion);
				pstmt_dbproperties.executeUpdate();

				Global.storedDBParams = true;
			}

			// New statements must be stored before activity and waits, because those rows need the
			// sql_statements id from the cache.
			Iterator sqlIterator = Global.sqlText.keySet().iterator();
			while (sqlIterator.hasNext())
			{
				Object sqlHashCode = sqlIterator.next();

				//If VelveLin is virgin or doesn't contain this sql_id, then we need to save it.
				if (!sqlHash.containsKey(sqlHashCode))
				{
					try
					{

						String sqlText = Global.sqlText.get(sqlHashCode).toString();
						// Texts longer than 32767 characters are cut to their first 32767, and the
						// collapsed form is computed from the cut text.
						if (sqlText.length() > 32767)
							sqlText = sqlText.substring(0, 32767);
						String sqlCollapsedText = Utils.collapseStatement(sqlText);
						pstmt_sqlstatement.setString(1, sqlText);
						// sql_collapsed receives the Java hashCode of the collapsed text rather
						// than the text itself. sql_short_desc receives the first 120 characters
						// of that text.
						pstmt_sqlstatement.setInt(2, sqlCollapsedText.hashCode());
						pstmt_sqlstatement.setString(3, sqlHashCode.toString());
						if (sqlCollapsedText.length() > 120)
							sqlCollapsedText = sqlCollapsedText.substring(0, 120);
						pstmt_sqlstatement.setString(4, sqlCollapsedText);

						pstmt_sqlstatement.executeUpdate();

						// The new id is read back with max(id) for this hash, so if the hash was
						// stored earlier the newest row wins.
						sql = "select max(id) from sql_statements where sql_hash = ?";

						PreparedStatement pstmtLookup = connection.prepareStatement(sql);
						pstmtLookup.setString(1, String.valueOf(sqlHashCode));
						rsRef = pstmtLookup.executeQuery();
						while (rsRef.next())
						{
							sqlHash.put(sqlHashCode, rsRef.getString(1));
						}
						rsRef.close();
						pstmtLookup.close();

					}
					catch (Exception ex)
					{
						// A failure here logs the error and moves on to the next hash. The hash
						// stays uncached, so its activity rows go through the fallback lookup
						// below.
						System.out.println("[VelveLin Error] Error on SQL Archive. " + ex.toString() + " [Length] "
								+ Global.sqlText.get(sqlHashCode).toString().length());
						ex.printStackTrace();
					}
				}

			}

			//Archive the Activity.
			//hash format is HashMap <Integer Internal Thread Id + ":" + Integer Status, HashMap<Object sql, Object wait_time>>

			Iterator iThreads = Global.sessions.keySet().iterator();
			// From here the local sqlHash hides the cache field. this.sqlHash is the cache, and
			// sqlHash holds the current map key.
			HashMap thisThread = new HashMap();
			Integer htThreadID;
			String threadParts = "";
			Object sqlHash = null;
			Object user = null;
			Object db = null;
			Object client = null;

			int recordsWritten = 0;

			while (iThreads.hasNext())
			{
				sqlHash = iThreads.next();
				thisThread = (HashMap) Global.sessions.get(sqlHash);

				threadParts = sqlHash.toString();
				// Only the part of the key before the first colon is used, so "1234:2" gives 1234.
				// A non-numeric prefix, or a missing Host entry, throws outside the per-row try
				// and aborts the whole archive.
				htThreadID = new Integer(threadParts.split(":")[0]);
				user = thisThread.get("User");
				db = thisThread.get("db");
				client = thisThread.get("Host").toString();

				Iterator iSql = thisThread.keySet().iterator();
				while (iSql.hasNext())
				{
					try
					{

						sqlHash = iSql.next();

						// The three descriptive keys share the map with the SQL hashes and are
						// skipped. Every other key is a hash whose value is the wait time.
						if (sqlHash.equals("User") || sqlHash.equals("db") || sqlHash.equals("Host"))
							continue;

						//Backup measure... look up the statement if it is not in the SQL Cache.
						if (this.sqlHash.get(sqlHash) == null)
						{
							System.out.println("SQL not in cache! " + sqlHash);
							// Unlike the insert path, this lookup has no max. If several rows
							// match, the one returned last stays in the cache; if none match, the
							// get below returns null, and the row's catch logs it and skips it.
							sql = "select id from sql_statements where sql_hash = ?";
							PreparedStatement pstmtLookup = connection.prepareStatement(sql);
							pstmtLookup.setString(1, String.valueOf(sqlHash));
							rsRef = pstmtLookup.executeQuery();
							while (rsRef.next())
							{
								this.sqlHash.put(sqlHash, rsRef.getString(1));
							}
							
							rsRef.close();
							pstmtLookup.close();
						}

						pstmt_activity.setString(1, sourceDB);
						pstmt_activity.setInt(2, htThreadID);
						pstmt_activity.setString(3, user.toString());
						pstmt_activity.setString(4, db.toString());
						pstmt_activity.setString(5, client.toString());
						pstmt_activity.setString(6, this.sqlHash.get(sqlHash).toString());
						pstmt_activity.setString(7, thisThread.get(sqlHash).toString());
						pstmt_activity.executeUpdate();

						// Counts only rows that were actually inserted. Rows that fail in the
						// catch are not counted.
						recordsWritten++;
					}
					catch (Exception ex)
					{
						System.out.println("[VelveLin Error] Error on Activity Archive. " + ex.toString());
						ex.printStackTrace();
					}

				}

			}

			//Archive the SQL_WAIT
			//hash format is HashMap <String sqlHash, HashMap<Object waitEvent, Object waitTime>> )

			thisThread = new HashMap();

			iThreads = Global.sqlWaiters.keySet().iterator();
			while (iThreads.hasNext())
			{
				// Keys are SQL hashes resolved through the cache. A hash that is not cached throws
				// inside the per-row try, and only that wait row is skipped.
				sqlHash = iThreads.next();
				thisThread = (HashMap) Global.sqlWaiters.get(sqlHash);

				Iterator iWaits = thisThread.keySet().iterator();
				while (iWaits.hasNext())
				{
					try
					{

						Object waitEvent = iWaits.next();
						pstmt_sqlwait.setString(1, sourceDB);
						pstmt_sqlwait.setString(2, waitEvent.toString());
						pstmt_sqlwait.setString(3, thisThread.get(waitEvent).toString());
						pstmt_sqlwait.setString(4, this.sqlHash.get(sqlHash).toString());
						pstmt_sqlwait.executeUpdate();

					}
					catch (Exception ex)
					{
						System.out.println("[VelveLin Error] Error on SQL_WAIT Archive. " + ex.toString());
						ex.printStackTrace();
					}

				}


			}

			// Cleared even when some wait rows failed, so those rows are not retried.
			Global.sqlWaiters.clear();

			// When no activity row was written, a placeholder with session 0 and sql_id 0 is
			// inserted so the current timeslice still has an activity row for this host.
			if (recordsWritten == 0)
			{
				sql = "insert into activity( timeslice, host, sessionid, user,\tdb,\tsql_id, wait_time ) values( current_timestamp(), ?, 0, 'null', 'null', 0, 0 )";
				PreparedStatement pstmtEmpty = connection.prepareStatement(sql);
				pstmtEmpty.setString(1, sourceDB);
				pstmtEmpty.executeUpdate();
				pstmtEmpty.close();

			}

			//Clear session hash
			Global.sessions.clear();
			Global.sqlText.clear();

			//Archive the statistics

			Iterator i = Global.statusVariables.keySet().iterator();
			while (i.hasNext())
			{
				Object thisvar = i.next();
				if (statusVariableNames.containsKey(thisvar))
				{
					pstmt_statistics.setString(1, statusVariableNames.get(thisvar).toString());
					pstmt_statistics.setString(2, sourceDB);
					pstmt_statistics.setLong(3, new Long(Global.statusVariables.get(thisvar)));
					pstmt_statistics.executeUpdate();
				}

			}

			//Archive the SQL Stats

			i = Global.dbStats.keySet().iterator();
			while (i.hasNext())
			{

				Object thisvar = i.next();
				String[] dbStats = Global.dbStats.get(thisvar);

				pstmt_sqlstats.setString(1, sourceDB);
				pstmt_sqlstats.setString(2, dbStats[0]);
				pstmt_sqlstats.setInt(3, Integer.parseInt(dbStats[1]));
				pstmt_sqlstats.setInt(4, Integer.parseInt(dbStats[2]));
				pstmt_sqlstats.setInt(5, Integer.parseInt(dbStats[3]));
				pstmt_sqlstats.setInt(6, Integer.parseInt(dbStats[4]));
				pstmt_sqlstats.setInt(7, Integer.parseInt(dbStats[5]));
				pstmt_sqlstats.setInt(8, Integer.parseInt(dbStats[6]));
				pstmt_sqlstats.setInt(9, Integer.parseInt(dbStats[7]));
				pstmt_sqlstats.setInt(10, Integer.parseInt(dbStats[8]));
				pstmt_sqlstats.setInt(11, Integer.parseInt(dbStats[9]));
				pstmt_sqlstats.setInt(12, Integer.parseInt(dbStats[10]));
				pstmt_sqlstats.setInt(13, Integer.parseInt(dbStats[11]));
				pstmt_sqlstats.setInt(14, Integer.parseInt(dbStats[12]));
				pstmt_sqlstats.setInt(15, Integer.parseInt(dbStats[13]));
				pstmt_sqlstats.setInt(16, Integer.parseInt(dbStats[14]));
				pstmt_sqlstats.setInt(17, Integer.parseInt(dbStats[15]));
				pstmt_sqlstats.setInt(18, Integer.parseInt(dbStats[16]));
				pstmt_sqlstats.executeUpdate();
			}

			//Variable Changes

			String tempString = "";
			String parts[] = null;
			String varName, newVal, oldVal;
			for (int t = 0; t < Global.modifiedVariables.size(); t++)
			{
				tempString = Global.modifiedVariables.get(t).toString();

				// The limit of -1 keeps empty fields, so "work_mem:64MB:" gives an empty old
				// value. An entry with fewer than three parts throws, which skips every later
				// step.
				parts = tempString.split(":", -1);
				varName = parts[0];
				newVal = parts[1];
				oldVal = parts[2];

				pstmt_variablechanges.setString(1, sourceDB);
				pstmt_variablechanges.setString(2, varName);
				pstmt_variablechanges.setString(3, newVal);
				pstmt_variablechanges.setString(4, oldVal);
				pstmt_variablechanges.executeUpdate();

			}
			// Reached only after every change row is written. The outer catch does not clear this
			// vector, so after an error its entries are written on the next call.
			Global.modifiedVariables.clear();

			stmt.close();

		}
		catch (Exception ex)
		{
			// Rows written before the error stay in the repository.
			System.out.println("[VelveLin Error] - Archiver Error! " + ex.toString());
			ex.printStackTrace();

			//In the case where an error occurs on the central repository, clear these pending records.
			Global.sessions.clear();
			Global.sqlText.clear();
			Global.sqlWaiters.clear();
		}
		finally
		{
			// stmt is still null if the license check or createStatement threw, and the empty
			// catch absorbs that.
			try { stmt.close(); } catch (Exception e) { }
		}

	}

}
