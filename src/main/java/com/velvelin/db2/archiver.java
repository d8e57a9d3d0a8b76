/*
 * Writes one collection interval of DB2 monitoring data from Global's maps into the repository
 * database. The constructor connects, caches the host's recent SQL ids, loads DB2 statistic ids
 * and types, and prepares every insert; any failure there ends the process. Each archive call runs
 * a license check, stores the aggregation interval once, and registers unseen SQL text. It then
 * writes activity, SQL waits, SQL stats, statistics, variable changes and session waits, clearing
 * most Global maps as it goes. sqlHash, mapping SQL hash to sql_statements id, is filled first
 * because the activity and wait sections read ids from it.
 */
package com.velvelin.db2;

import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class archiver {
	private Connection connection;
	private String driverName;
	private String url;
	private String username;
	private String password;
	/**
	 * Statistic name to statistic_type id. Only status variables named here are written to the
	 * statistics table.
	 */
	private HashMap statusVariableNames = new HashMap();
	/**
	 * Set to true only after every statement is prepared; a failure before that exits the process.
	 */
	private boolean initialized;
	private PreparedStatement pstmt_sqlwait, pstmt_sqlstatement, pstmt_activity, pstmt_statistics;
	private PreparedStatement pstmt_dbproperties,pstmt_del_dbproperties, pstmt_variablechanges;
	private PreparedStatement pstmt_sessionwait;
	private PreparedStatement pstmt_sqlstats;
	private String licenseFile = "";
	
	
	private static int MAX_ENTRIES = 100000;
	/**
	 * SQL hash to sql_statements id. The least recently accessed entry is evicted past 100000
	 * entries; an evicted hash is found again by a direct query in archive's activity section.
	 */
	private Map sqlHash = new LinkedHashMap(MAX_ENTRIES+1, .75F, true) {
		// This method is called just after a new entry has been added
	    public boolean removeEldestEntry(Map.Entry eldest) {
		   return size() > MAX_ENTRIES;
	    }
	};
	
	
	public archiver ( String driverName, String url, String username, String password, String hostname, 
			String connString, String dbUser, String dbPassword, String licenseFile ) {	
		this.initialized = false;
		this.connection = null;
		this.driverName = driverName;
		this.url = url;
		this.username = username;
		this.password = password;
		this.licenseFile = licenseFile;
		try {
			
			// The connection must be open before cacheSQL, which queries through it.
			this.connection = DriverManager.getConnection(this.url, this.username, this.password);
			Statement sm = null;
			ResultSet rs = null;
			String query = "";
			cacheSQL( hostname );
			

			query = "select id, statistic_name, statistic_type from statistic_type where dbtype = 'DB2'";
			sm = this.connection.createStatement();
			rs = sm.executeQuery ( query );
			while ( rs.next() ) {
				statusVariableNames.put ( 
						rs.getString(2),
						rs.getString(1)
				);
				// The statistic type is also shared through Global, keyed by statistic name.
				Global.statusVariableTypes.put (
						rs.getString(2),
						rs.getString(3)
				);
			} 
			if ( Global.loggingEnabled == true ) {
				System.out.println ( "Cached Status Variable Names" );
			}
			rs.close();
			sm.close();
			
			
			
			this.pstmt_sqlwait = connection.prepareStatement 
					("insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id ) values( current_timestamp(), ?, ?, ?, ? )"  ) ;
			
			this.pstmt_sqlstatement = connection.prepareStatement 
					("insert into sql_statements( sql_text, sql_collapsed, sql_hash, sql_short_desc ) values( ?, ?, ?, ? )");
			
			this.pstmt_activity = connection.prepareStatement 
					("insert into activity( timeslice, host, sessionid, user,	db,	client, program, sql_id, wait_time ) values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ? )" );
			
			this.pstmt_statistics = connection.prepareStatement
					("insert into statistics( timeslice, statistic_id, host, statistic_value ) values( current_timestamp(), ?, ?, ? )" );
			this.pstmt_dbproperties = connection.prepareStatement 
				("insert into dbproperties( hostname, name, value ) values( ?, ?, ? )");
			
			this.pstmt_del_dbproperties = connection.prepareStatement 
					("delete from dbproperties where hostname = ?" );
			this.pstmt_variablechanges = connection.prepareStatement 
					("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )"	);
			
			this.pstmt_sessionwait = this.connection.prepareStatement 
				("insert into session_wait( timeslice, host, sessionid, sql_hash, blocking_sessionid, wait_time ) values( current_timestamp, ?, ?, ?, ?, ? )" );
			
			this.pstmt_sqlstats = this.connection.prepareStatement
					("insert into sql_stats( timeslice, host, sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls ) values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" ) ;
			this.initialized = true;
			
		
		} catch ( Exception e ) {

			System.out.println();
			System.out.println ( "Error in Archiver" );
			System.out.println ( "-----------------");
			System.out.println();
			e.printStackTrace();
			System.out.println();
			System.out.println ( "Recommendation");
			System.out.println ( "--------------");
			System.out.println( "Check the PW settings in the agent properties file." );
			// Exiting here means a constructed archiver always has an open connection and all
			// prepared statements.
			System.exit(1);
		}
	}

	
	/**
	 * Rebuilds sqlHash from SQL seen in this host's activity during the last seven days. Errors
	 * are logged and swallowed, which can leave the cache empty or partial. archive then falls
	 * back to per-hash queries for activity rows, while SQL wait rows for uncached hashes fail.
	 */
	private void cacheSQL ( String hostname ) {
		
		try {
		
			sqlHash.clear();
			PreparedStatement sm = null;
			ResultSet rs = null;
			String query = "";
			int counter = 0;
	
		
			query = "select distinct sql_statements.id, sql_statements.sql_hash from sql_statements, activity " +
						"where activity.sql_id = sql_statements.id " + 
						"and activity.host = ? " +
						"and activity.timeslice > date_add( current_timestamp(), interval -7 day ) " +
						"order by activity.timeslice" ;
			sm = connection.prepareStatement( query );
			sm.setString( 1, hostname );
			rs = sm.executeQuery();
			while ( rs.next() ) {
				// The key is the hash as an Integer, matching Global.sqlText keys; the value is
				// the row id as a String.
				sqlHash.put( rs.getInt(2), rs.getString(1) );
				counter++;
			}
			if ( Global.loggingEnabled == true ) {
				System.out.println ( "Cached " + counter + " statements in SQL Cache." );
			}
			rs.close();
			sm.close();		
		} catch ( Exception e ) {
			System.out.println ( "[VelveLin Error] Error in cacheSQL "  );
			e.printStackTrace();
		}

	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	public void archive( String pwHost ) {
			
		try {
			
			//daily license check.
        	Utils.dailyLicenseCheck ( pwHost, this.licenseFile, Global.loggingEnabled );
	
			String query = "";
			String data = "";
			Statement statement = connection.createStatement();
			ResultSet resultSet = null;
			
			String timeInMills = "";
			// The database clock's timestamp is read once and used as the timeslice of every
			// sql_stats row in this call, while other inserts take current_timestamp() per
			// statement.
			query = "select CURRENT_TIMESTAMP()";
			resultSet = statement.executeQuery(query);
			while ( resultSet.next() ) {
				timeInMills = resultSet.getString(1);
			}
			resultSet.close();
			
			//store agg_interval 
			if ( Global.storedDBParams == false ) {
				
				// Deleting first keeps at most one agg_interval_secs row per host from this
				// insert.
				this.pstmt_del_dbproperties.setString(1, pwHost);
				this.pstmt_del_dbproperties.executeUpdate();
				
				this.pstmt_dbproperties.setString(1, pwHost);
				this.pstmt_dbproperties.setString(2, "agg_interval_secs");
				this.pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
				this.pstmt_dbproperties.executeUpdate();
				
				Global.storedDBParams = true;
			}

			
			
			
			Iterator sqlKeys = Global.sqlText.keySet().iterator();
			while ( sqlKeys.hasNext() ) {
				Object sqlKey = sqlKeys.next();
				
				// Only hashes missing from sqlHash are inserted, so a cached statement is never
				// registered twice.
				if ( ! sqlHash.containsKey( sqlKey ) ) {
					try {	

						data = Global.sqlText.get( sqlKey );
						String data2 = Utils.collapseStatement ( data );
						this.pstmt_sqlstatement.setString( 1, Global.sqlText.get( sqlKey ) );
						// sql_collapsed holds the hashCode of the collapsed text, and sql_hash
						// holds the key as text. The short description is cut to 120 characters,
						// so a 300-character collapsed statement stores only its first 120.
						this.pstmt_sqlstatement.setInt( 2, data2.hashCode() );
						this.pstmt_sqlstatement.setString ( 3, sqlKey.toString() );
						if ( data2.length() > 120 ) {
							data2 = data2.substring( 0, 120 );
						}
						this.pstmt_sqlstatement.setString( 4, data2 );
						this.pstmt_sqlstatement.executeUpdate();
						// The generated id is read back by hash; max picks the newest row if the
						// hash was stored more than once.
						query = "select max(id) from sql_statements where sql_hash = '" + sqlKey + "'";
						resultSet = statement.executeQuery(query); 
						while ( resultSet.next() ) {
							sqlHash.put( sqlKey, resultSet.getString(1) );
						}
						resultSet.close();
					} catch ( Exception e ) {
						System.out.println ( "[VelveLin Error] Error on SQL Archive. " + e.toString() );
						e.printStackTrace(System.out);
					}
				}
			}
			
			
 			Iterator keys = Global.sessions.keySet().iterator();
 			HashMap map;
 			query = "";
 			data = "";
 			int counter = 0;
 			while ( keys.hasNext() ) {
 				Object key1 = keys.next();
 				map = (HashMap) Global.sessions.get ( key1 );
 				// Session keys start with the session id before the first colon, e.g. 42 from
 				// "42:...".
 				Integer sessionid = new Integer ( key1.toString().split( ":" ) [0] );
 				Object theuser = map.get ( "User" );
 				Object thedb = map.get("db");
 				// Program and Host are read outside the inner try, so a session map missing either
 				// throws into the outer catch and ends the call.
 				String theprogram = map.get("Program").toString();
 				String theclient= map.get ( "Host" ).toString();
 				Object key2 = null;
 				
 				Iterator mapKeys = map.keySet().iterator();
 				while ( mapKeys.hasNext() ) {
 					key2 = mapKeys.next();
 					//insert activity 
 					try {
						
						// Apart from the four descriptive entries, each key in a session map is an
						// SQL hash, and its value becomes the row's wait_time.
						if ( ! ( ( key2.equals ( "User" ) ) || ( key2.equals ( "db" ) ) 
								|| (key2.equals ( "Host") ) || ( key2.equals ( "Program" ) )
						)) {
							// On a cache miss the id is queried directly. If it is still missing,
							// toString below throws, and the inner catch logs and skips that row.
							if ( sqlHash.get(key2) == null ) {
								System.out.println ( "SQL not in cache! " + key2 );
								query = "select id from sql_statements where sql_hash = '" + key2 + "'";
								resultSet = statement.executeQuery( query ) ;
								while ( resultSet.next() ) {
									sqlHash.put( key2, resultSet.getString(1) );
								}
								resultSet.close();
							} 
							
							this.pstmt_activity.setString(1, pwHost);
							this.pstmt_activity.setInt(2, sessionid );
							this.pstmt_activity.setString(3, theuser.toString() );
							this.pstmt_activity.setString( 4, thedb.toString() );
							this.pstmt_activity.setString( 5, theclient );
							this.pstmt_activity.setString( 6, theprogram );
							this.pstmt_activity.setString( 7, sqlHash.get(key2).toString() );
							this.pstmt_activity.setString( 8, map.get(key2).toString() );
							this.pstmt_activity.executeUpdate();
							// Counts activity rows actually inserted; zero triggers the
							// placeholder row further down.
							counter++; 
						}
					} catch ( Exception e ) {
							System.out.println ( "[VelveLin Error] Error on Activity Archive. " + e.toString() );
							System.out.println ( key2 );
							e.printStackTrace(System.out);
					}
 				}
 			}
 			
 			
 			//SQL_WAIT
			HashMap smallMap = new HashMap();

 			// Outer keys are SQL hashes and inner maps go from wait event to wait time. The sql_id
 			// comes from sqlHash, so an uncached hash throws and that row is skipped.
 			Iterator keys2 = Global.sqlWaiters.keySet().iterator();
			while ( keys2.hasNext() ) {
				Object key = keys2.next();
				smallMap = Global.sqlWaiters.get(key);
				Iterator smallKeys = smallMap.keySet().iterator();
				while ( smallKeys.hasNext() ) {
					try {				
						Object theKey = smallKeys.next();
						this.pstmt_sqlwait.setString( 1, pwHost );
						this.pstmt_sqlwait.setString( 2, theKey.toString() );
						this.pstmt_sqlwait.setString( 3, smallMap.get(theKey).toString() );
						this.pstmt_sqlwait.setString( 4, sqlHash.get( key ).toString () );
						this.pstmt_sqlwait.executeUpdate();
					} catch ( Exception e ) {
						System.out.println( "[VelveLin Error] Error on SQL_WAIT Archive. " + e.toString() );
					}
				}
			}			
			
			// Cleared only after every wait row is attempted; rows that failed are dropped.
			Global.sqlWaiters.clear();
			
			//SQL Stats.
			//nextKey is the SQL_HASH.
			Iterator nextKeys = Global.sqlStats.keySet().iterator();
			int inserts = 0;
			int needInserts = 1;
			while ( nextKeys.hasNext() ) {
				needInserts = 1;
				Object nextKey = nextKeys.next();
				Long [] nextValues = Global.sqlStats.get(nextKey);
				if ( Global.sqlText.containsKey( new Integer ( nextKey.toString() ) ) ) {
					try {
						this.pstmt_sqlstats.setString( 1, timeInMills );
						this.pstmt_sqlstats.setString( 2, pwHost );
						// The sql_id column receives the hash key as text. Array slots 0 to 6 fill
						// executions, cpu_time, elapsed_time, rows_processed, buffer_gets,
						// disk_reads and parse_calls in that order.
						this.pstmt_sqlstats.setString( 3, nextKey.toString() );
						this.pstmt_sqlstats.setLong( 4, nextValues[0] );
						this.pstmt_sqlstats.setLong( 5, nextValues[1] );
						this.pstmt_sqlstats.setLong( 6, nextValues[2] );
						this.pstmt_sqlstats.setLong( 7, nextValues[3] );
						this.pstmt_sqlstats.setLong( 8, nextValues[4] );
						this.pstmt_sqlstats.setLong( 9, nextValues[5] );
						this.pstmt_sqlstats.setLong( 10, nextValues[6] );
						this.pstmt_sqlstats.executeUpdate();
						inserts++;
					} catch ( Exception e ) {
						System.out.println ( "Error on SQL Stats Archive " + e.toString() );
						System.out.println (Arrays.toString ( nextValues ) );					
					}
				}
			}
			if ( Global.loggingEnabled == true ) {
				System.out.println ( "Inserted " + inserts + " rows into sqlstats table." );
			}
			Global.sqlStats.clear();
			
			// When no activity row was inserted, a placeholder row with session 0, 'null' user and
			// db, and sql_id 0 is recorded for this interval.
			if ( counter == 0 ) {
				PreparedStatement emptyActivity = connection.prepareStatement("insert into activity( timeslice, host, sessionid, user,	db,	sql_id, wait_time ) " +
						"values( current_timestamp(), ?, 0, 'null', 'null', 0, 0 )" );
				emptyActivity.setString( 1, pwHost );
				emptyActivity.executeUpdate();
				emptyActivity.close();
			}
			Global.sessions.clear();
			// sqlText is cleared only after the SQL stats filter above has used it.
			Global.sqlText.clear();
			
			//insert status variables.
			Iterator keyValues = Global.statusVariables.keySet().iterator();
			while ( keyValues.hasNext() ) {
				Object nextKey = keyValues.next();
				// Values are parsed as Double, so a non-numeric value throws into the outer catch
				// and ends the call. statusVariables itself is not cleared here, so the next call
				// rewrites its values.
				if ( statusVariableNames.containsKey ( nextKey ) ) {			 
					this.pstmt_statistics.setString(1, statusVariableNames.get(nextKey).toString());
					this.pstmt_statistics.setString(2, pwHost);
					this.pstmt_statistics.setDouble(3, new Double ( Global.statusVariables.get(nextKey).toString () ) );
					this.pstmt_statistics.executeUpdate();
				}
			}
 			
			for ( int i = 0; i < Global.modifiedVariables.size(); i++ ) {
				// Entries have the form name:new:old. The limit -1 keeps trailing empty fields, so
				// "X:5:" gives old value "". Extra colons add fields, and only the first three are
				// used.
				String [] frames = Global.modifiedVariables.get(i).toString().split(":", -1);
				String newValue = frames[1];
				String oldValue = frames[2];
				String varName = frames[0];
				this.pstmt_variablechanges.setString(1, pwHost );
				this.pstmt_variablechanges.setString(2, varName );
				this.pstmt_variablechanges.setString(3, newValue );
				this.pstmt_variablechanges.setString( 4, oldValue );
				this.pstmt_variablechanges.executeUpdate();
			}
			
			Global.modifiedVariables.clear();

			Iterator blockerKeys = Global.blockers.keySet().iterator();
			while ( blockerKeys.hasNext() ) {
				Object nextKey = blockerKeys.next();
				this.pstmt_sessionwait.setString( 1, pwHost );
				// Blocker keys have the form sessionid:sqlHash:blockingSessionId, and the map
				// value is the wait time. A key with fewer than three parts throws into the outer
				// catch.
				this.pstmt_sessionwait.setInt( 2, new Integer ( nextKey.toString().split( ":" )[0] ) );
				this.pstmt_sessionwait.setString( 3, nextKey.toString().split( ":" )[1] );
				this.pstmt_sessionwait.setInt( 4, new Integer ( nextKey.toString().split( ":" )[2] ) );
				this.pstmt_sessionwait.setInt( 5, Global.blockers.get( nextKey ) );
				this.pstmt_sessionwait.executeUpdate();
			}
			Global.blockers.clear();
			
			statement.close();
		}
		catch ( Exception e ) {
			// On failure, sessions, SQL text and SQL waits are dropped so the next interval starts
			// without them. sqlStats, modifiedVariables and blockers keep their entries for the
			// next call.
			System.out.println ( "[VelveLin Error] - Archiver Error! " +  e.toString() );
			e.printStackTrace();
			Global.sessions.clear();
			Global.sqlText.clear();
			Global.sqlWaiters.clear();
			
		}
	}
}
