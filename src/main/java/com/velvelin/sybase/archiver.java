/*
 * Writes one monitoring cycle's samples from Global into a repository database over JDBC. The
 * constructor connects, then warms an in-memory cache of SQL hash to statement id from this host's
 * last seven days of activity. It also loads the ids of the statistics to collect and prepares
 * every insert; any failure there prints advice and exits the process. archive(host) runs once per
 * cycle. It inserts unseen statements first, so that activity and wait rows can carry their ids,
 * then writes activity, SQL waits, statistics, variable changes and session waits, clearing the
 * Global collections it consumes except statusVariables.
 */
package com.velvelin.sybase;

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
import java.util.Set;

class archiver {

  private Connection connection = null;
  private String driverName;
  private String url;
  private String username;
  private String password;
  
  /**
   * Maps a statistic name to its statistic_type id, as a string.
   */
  private HashMap statusVariableNames = new HashMap();
  /**
   * Set only after the connection, both caches and every prepared statement succeed. On any
   * failure the constructor calls System.exit, so it never returns with this false.
   */
  private boolean initialized = false;

  private PreparedStatement pstmt_sqlwait;
  private PreparedStatement pstmt_sqlstatement;
  private PreparedStatement pstmt_activity;
  private PreparedStatement pstmt_statistics;
  private PreparedStatement pstmt_dbproperties;
  private PreparedStatement pstmt_del_dbproperties;
  private PreparedStatement pstmt_variablechanges;
  private PreparedStatement pstmt_sessionwait;
  private PreparedStatement pstmt_osdata;
  private String licenseFile = "";
  
  private int optimizeCounter = 0;

  private static int MAX_ENTRIES = 100000;
  /**
   * Third argument true makes the map access-ordered, so each get or put moves the entry to the
   * end. Once size passes 100000, removeEldestEntry drops the least recently used entry. Keys are
   * SQL hashes and values are sql_statements ids.
   */
  private Map sqlHash =
            new LinkedHashMap(MAX_ENTRIES + 1, .75F, true) {
              public boolean removeEldestEntry(Map.Entry eldest) {
                  return size() > archiver.MAX_ENTRIES;
              }
          };

  
  /**
   * Only connect_string, user and pw open the connection. host scopes the cache warm-up.
   */
  public archiver( String driver, String connect_string, String user, String pw, String host, String connString, String dbUser, String dbPassword, String license_file ) {
	  
      driverName = driver;
      url = connect_string;
      username = user;
      password = pw;
      licenseFile = license_file;
      
      try {
    	  connection = DriverManager.getConnection(url, username, password);
    	      	  
    	  String sql = "";
    	  String result = "";
    	  // Warming the cache first keeps archive from re-inserting statements the repository
    	  // already holds.
    	  cacheSQL(host);
    	  
    	  //Cache Status Variable Names
    	  if (Global.sVersion.equals("IQ")) {
    		  sql = "select id, statistic_name, statistic_type from statistic_type where dbtype = 'SYBASEIQ' and collect=1";
    	  } else {
    		  sql = "select id, statistic_name, statistic_type from statistic_type where dbtype = 'SYBASE' and collect=1";
    	  }
    	  Statement stmt = connection.createStatement();
    	  ResultSet rs = stmt.executeQuery( sql );
		  while (rs.next() ) {
			  // Column 2 (the name) becomes the key and column 1 (the id) the value. Column 3 (the
			  // type) goes to the shared Global map.
			  statusVariableNames.put( rs.getString(2), rs.getString(1) );
			  Global.statusVariableTypes.put( rs.getString(2), rs.getString(3) );
		  }
		  if( Global.loggingEnabled == true ) System.out.println( "Cached Status Variable Names" );
		  rs.close();
		  stmt.close();
    				  
		  // Prepared once and reused by every archive call. The server's current_timestamp()
		  // stamps each timeslice.
		  pstmt_sqlwait = connection.prepareStatement("insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id ) values( current_timestamp(), ?, ?, ?, ? )");
		  pstmt_sqlstatement = connection.prepareStatement("insert into sql_statements( sql_text, sql_collapsed, sql_hash, sql_short_desc ) values( ?, ?, ?, ? )");
		  pstmt_activity = connection.prepareStatement("insert into activity( timeslice, host, sessionid, user,	db,	client, sql_id, wait_time, program ) values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ? )");
		  pstmt_statistics = connection.prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value ) values( current_timestamp(), ?, ?, ? )");
		  pstmt_dbproperties = connection.prepareStatement("insert into dbproperties( hostname, name, value ) values( ?, ?, ? )");
		  pstmt_del_dbproperties = connection.prepareStatement("delete from dbproperties where hostname = ?");
		  pstmt_variablechanges = connection.prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )");
		  pstmt_sessionwait = connection.prepareStatement("insert into session_wait( timeslice, host, sessionid, sql_hash, blocking_sessionid, blocking_sql_hash, wait_time ) values( current_timestamp(), ?, ?, ?, ?, ?, ? )");
		  pstmt_osdata = connection.prepareStatement("insert into os_stats( timeslice, host, user_cpu, system_cpu, io_wait, idle_cpu ) values( current_timestamp(), ?, ?, ?, ?, ? )");
    	  initialized = true;
      } catch (Exception e) {
    	  System.out.println();
    	  System.out.println("Error in Archiver");
    	  System.out.println("-----------------");
    	  System.out.println();
    	  e.printStackTrace();
    	  System.out.println();
    	  System.out.println("Recommendation");
    	  System.out.println("--------------");
    	  System.out.println("Check the PW settings in the agent properties file.");
    	  // Exception connecting to "url"
    	  System.exit(1);
      }
  }
  
  /* Methods */
  
  private void cacheSQL( String host ) {
	  try {
		  /* Clear from old caller */
		  sqlHash.clear();
	 	  
		  String sql = "";
		  String result = "";
		  int counter = 0;
		  // Rows come oldest first. In the access-ordered map, a later put of an already cached
		  // hash moves it to the end, so recently active statements are evicted last.
		  sql = "select distinct sql_statements.id, sql_statements.sql_hash from sql_statements, activity where activity.sql_id = sql_statements.id and activity.host = ? " + 
				  "and activity.timeslice > date_add( current_timestamp(), interval -7 day ) " +
				  "order by activity.timeslice";
		  PreparedStatement stmt = connection.prepareStatement( sql );
		  stmt.setString( 1, host );
		  ResultSet rs = stmt.executeQuery();
		  while (rs.next() ) {
			  sqlHash.put( rs.getInt(2), rs.getString(1) );
			  counter++;
		  }
		  if( Global.loggingEnabled == true ) System.out.println( "Cached " + counter + " statements in SQL Cache." );
		  rs.close();
		  stmt.close();
	  } catch (Exception e) {
		  System.out.println("[VelveLin Error] Error in cacheSQL ");
		  e.printStackTrace();
	  }
  }
  
  public boolean isInitialized() {
	  return initialized;
  }

  /* User defined methods: */
  
	public void archiveOSData( String host, double user_cpu, double sysCPU, double ioWait, double idleCPU ) {
		try {
		    pstmt_osdata.setString( 1, host );
		    pstmt_osdata.setDouble( 2, user_cpu );
		    pstmt_osdata.setDouble( 3, sysCPU );
		    pstmt_osdata.setDouble( 4, ioWait );
		    pstmt_osdata.setDouble( 5, idleCPU );
		    pstmt_osdata.executeUpdate();
		} catch (Exception e) {
			System.out.println( "Error in archiveOSData: " + e.toString() );
		}
	}
	
    /**
     * The order of stages matters. Statements are inserted before activity and waits, which read
     * their ids from sqlHash.
     */
    public void archive( String host ) {
    	Statement stmt = null;
    	try {

    		Utils.dailyLicenseCheck( host, licenseFile, Global.loggingEnabled );
    		
    		String sql = "";
    		String result = "";
    		stmt = connection.createStatement();
    		ResultSet rs = null;
    		
    		// The static flag makes the delete and re-insert of this host's properties happen once
    		// per process run. The delete replaces any rows left from earlier runs.
    		if( Global.storedDBParams == false ) {
    			pstmt_del_dbproperties.setString( 1, host );
    			pstmt_del_dbproperties.executeUpdate();
    			pstmt_dbproperties.setString( 1, host );
    			pstmt_dbproperties.setString( 2, "agg_interval_secs" );
    			pstmt_dbproperties.setInt( 3, Global.aggIntervalSecs );
    			pstmt_dbproperties.executeUpdate();
    			pstmt_dbproperties.setString( 1, host );
    			pstmt_dbproperties.setString( 2, "Sybase_Type" );
    			pstmt_dbproperties.setString( 3, Global.sVersion );
    			pstmt_dbproperties.executeUpdate();
    			Global.storedDBParams = true;
    		}
    		
    		//Archiving SQL Statements First, if they don't exist
	    	Iterator kv1 = Global.sqlText.keySet().iterator(); 
    		while( kv1.hasNext() ) {
    		   Object mapKey = kv1.next();
    		   // Only hashes not already cached are inserted.
    		   if( sqlHash.containsKey( mapKey ) == false ) {
    			   PreparedStatement lookup = null;
    			   try {
	    			   String theSQL = Global.sqlText.get( mapKey ).toString();
	    			   // Text is capped at 32767 characters before storing.
	    			   if( theSQL.length() > 32767 ) {
	    				   theSQL = theSQL.substring( 0, 32767 );
	    			   }
	    			   String collapsed = Utils.collapseStatement( theSQL );
	    			   pstmt_sqlstatement.setString( 1, theSQL );
		    		   // Column 2 gets the int hashCode of the whole collapsed text and column 3
		    		   // the map key. Column 4 gets the collapsed text cut to 120 characters after
		    		   // the hash is taken.
		    		   pstmt_sqlstatement.setInt( 2, collapsed.hashCode() );
		    		   pstmt_sqlstatement.setString( 3, mapKey.toString() );
		    		   if( collapsed.length() > 120 ) {
		    			   collapsed = collapsed.substring( 0, 120 );
		    		   }
	    			   pstmt_sqlstatement.setString( 4, collapsed );
		    		   pstmt_sqlstatement.executeUpdate();
		    		   // max(id) picks the newest row for this hash, which is the one just
		    		   // inserted.
		    		   lookup = connection.prepareStatement( "select max(id) from sql_statements where sql_hash = ?" );
		    		   lookup.setString( 1, String.valueOf( mapKey ) );
		    		   rs = lookup.executeQuery();
		       		   while( rs.next() ) {
		    			   sqlHash.put( mapKey, rs.getString(1) );
		    		   }
		    		   rs.close();
		    		   lookup.close();
	    		   } catch( Exception e ) {
	    			   System.out.println( "[VelveLin Error] Error on SQL Archive. "  + e.toString() );
	    			   e.printStackTrace();
	    			   try { lookup.close(); } catch( Exception e2 ) { }
	    		   }
   			   }
    		}
    		
    		//Now, the activity snapshot
    		Iterator kv2 = Global.sessions.keySet().iterator();
    		HashMap ruObj = new HashMap(); //Running Unique Object
    		String realSQL = "";
    		String realSQLiq = "";
    		int foundStuff = 0;
    		while( kv2.hasNext() ) {
    			Object session_key = kv2.next(); //Holds sessionid:timestamp
    			HashMap hm = (HashMap)Global.sessions.get( session_key );
    			// The text before the first colon is parsed as the session number. A non-numeric
    			// prefix throws to the outer catch and ends the whole cycle.
    			Integer sessionid = new Integer( ( session_key.toString().split(":") )[0] );
    			
    			Object db_user = hm.get( "User" );
    			Object db_name = hm.get( "db" );
    			String client_host = "";
    			// A missing Host or Program is stored as "N/A".
    			if( hm.get( "Host" ) == null ) {
    				client_host = "N/A";
    			} else {
    				client_host = hm.get( "Host" ).toString();
    			}
    			String db_program = "";
    			if( hm.get( "Program" ) == null ) {
    				db_program = "N/A";
    			} else {
    				db_program = hm.get( "Program" ).toString();
    			}
    			Iterator kv22 = hm.keySet().iterator();
    			while( kv22.hasNext() ) {
    				try {
		    			 Object mapKey = kv22.next();
	    	    		 // Every other key is a SQL hash whose value is that statement's wait
	    	    		 // time. For example, {User, db, Host, Program, "123":"5"} yields one
	    	    		 // activity row with sql_id cached for "123" and wait_time "5".
	    	    		 if( !mapKey.equals( "User" ) && !mapKey.equals( "db" ) && !mapKey.equals( "Host" ) && !mapKey.equals( "Program" ) ) {
				    		 // On a cache miss the id is fetched from the repository. If no row
				    		 // exists there either, this key's insert fails and is logged by the
				    		 // catch below.
				    		 if( sqlHash.get( mapKey ) == null ) {
				    			 System.out.println( "SQL not in cache! " + mapKey );
				    			 PreparedStatement lookup = connection.prepareStatement( "select id from sql_statements where sql_hash = ?" );
				    			 lookup.setString( 1, String.valueOf( mapKey ) );
				    			 rs = lookup.executeQuery();
				    			 while( rs.next() ) {
				    				 sqlHash.put( mapKey, rs.getString(1) );
				    			 }
				    			 rs.close();
				    			 lookup.close();
				    		 }  				    				    		 
		   					pstmt_activity.setString( 1, host );
		   					pstmt_activity.setInt( 2, sessionid );
		   					pstmt_activity.setString( 3, db_user.toString() );
		   					pstmt_activity.setString( 4, db_name.toString() );
		   					pstmt_activity.setString( 5, client_host );
		   					pstmt_activity.setString( 6, sqlHash.get( mapKey ).toString() );
		   					pstmt_activity.setString( 7, hm.get( mapKey ).toString() );
		   					pstmt_activity.setString( 8, db_program );
		   					pstmt_activity.executeUpdate();
		   					// Counts activity rows written, so the blank-row step can tell if any
		   					// were found.
		   					foundStuff++;
		   		    	}
	    	    	} catch (Exception e){
	    	    		System.out.println( "[VelveLin Error] Error on Activity Archive. "  + e.toString() );
	    	    		e.printStackTrace();
	    	    	}
    			}
    		}
    		
    		//Archiving SQL Wait Data
    		HashMap sqlW = new HashMap();
    		// Outer keys are SQL hashes. Each value maps a wait event to its wait time.
    		Set waiterKeys = Global.sqlWaiters.keySet();
    		Iterator kvz = waiterKeys.iterator(); 
    		while( kvz.hasNext() ) {
    		   Object mapKey = kvz.next();
    		   sqlW = (HashMap)Global.sqlWaiters.get( mapKey );
    		   Iterator kv33 = sqlW.keySet().iterator();
    		   while( kv33.hasNext() ){
    			   try {
    	    		   Object mapKey3 = kv33.next();
    	    		   pstmt_sqlwait.setString( 1, host );
    	    		   pstmt_sqlwait.setString( 2, mapKey3.toString() );
    	    		   pstmt_sqlwait.setString( 3, sqlW.get( mapKey3 ).toString());	    		   
    	    		   pstmt_sqlwait.setString( 4, sqlHash.get( mapKey ).toString());
    	    		   pstmt_sqlwait.executeUpdate();
    			   } catch (Exception e){
	    	    		System.out.println( "[VelveLin Error] Error on SQL_WAIT Archive. "  + e.toString() );
	    	    		e.printStackTrace();
    			   }
    		   }
    		}
    		// Cleared even when some rows failed, so those waits are not retried.
    		Global.sqlWaiters.clear();

    		//If no activity, archive a blank
    		if( foundStuff == 0 ) {
    			sql = "insert into activity( timeslice, host, sessionid, user,	db,	sql_id, wait_time ) values( current_timestamp(), ?, 0, 'null', 'null', 0, 0 )"; 
    			PreparedStatement blank = connection.prepareStatement( sql );
    			blank.setString( 1, host );
        		blank.executeUpdate();
        		blank.close();
    		}
    		// Cleared only here, after both the activity and wait stages have used them.
    		Global.sessions.clear();
    		Global.sqlText.clear();
    		
    		//Archiving Status Variables
    		Iterator kv3 = Global.statusVariables.keySet().iterator();
    		while( kv3.hasNext() ) {
    			Object mapKey = kv3.next();
    		    if( statusVariableNames.containsKey( mapKey ) == true ) {
    		    	try {
    		    		pstmt_statistics.setString( 1, statusVariableNames.get( mapKey ).toString() );
    					pstmt_statistics.setString( 2, host );
    					pstmt_statistics.setLong( 3, Global.statusVariables.get( mapKey ) );
    					pstmt_statistics.executeUpdate();
    				} catch (Exception e){
    					System.out.println( "[VelveLin Error] Error on STATISTICS Archive. "  + e.toString() );
    				}
    		    }
    		}
    		
    		//Archiving Modified System Variables
    		for( int i = 0; i < Global.modifiedVariables.size(); i++ ) {
    			// A limit of -1 keeps trailing empty fields, so "x:1:" splits into ["x","1",""]
    			// with an empty old value. There is no per-row catch, so an error here jumps to
    			// the outer catch and skips the session-wait stage.
    			String[] s1 = Global.modifiedVariables.get( i ).toString().split( ":", -1 );
    			String newVar = s1[0];
    			String newValue = s1[1];
    			String oldValue = s1[2];
    			pstmt_variablechanges.setString( 1, host );
    			pstmt_variablechanges.setString( 2, newVar );
    			pstmt_variablechanges.setString( 3, newValue );
    			pstmt_variablechanges.setString( 4, oldValue );
    			pstmt_variablechanges.executeUpdate();
    		}
    		Global.modifiedVariables.clear();
    		
    		//Archiving Session Waiters
    		Iterator kv6 = Global.blockers.keySet().iterator(); 
    		while( kv6.hasNext() ) {
    		   Object mapKey = kv6.next();
    		   // For example, the key "12:abcdef:34:ghij" yields waiter 12 with hash "abcdef" and
    		   // blocker 34 with hash "ghij". Each hash is cut to at most 47 characters.
    		   String first_sqlhash = mapKey.toString().split( ":" )[1];
    		   String realSQLWaiter = first_sqlhash.substring( 0, (first_sqlhash.length() > 47 ? 47 : first_sqlhash.length()) );
    		   String second_sqlhash = mapKey.toString().split( ":" )[3];
    		   String realSQLBlocker = second_sqlhash.substring( 0, (second_sqlhash.length() > 47 ? 47 : second_sqlhash.length()) );
 	 		   pstmt_sessionwait.setString( 1, host );
    		   pstmt_sessionwait.setInt( 2, new Integer( mapKey.toString().split( ":" )[0] ).intValue() );
    		   pstmt_sessionwait.setString( 3, realSQLWaiter );
    		   pstmt_sessionwait.setInt( 4, new Integer( mapKey.toString().split( ":" )[2] ).intValue() );
    		   pstmt_sessionwait.setString( 5, realSQLBlocker );
    		   // The map value is the wait time in the last column.
    		   pstmt_sessionwait.setInt( 6, Global.blockers.get( mapKey ) );
    		   pstmt_sessionwait.executeUpdate();
    		}
    		Global.blockers.clear();

    		stmt.close();
        } catch (Exception e) {
        	System.out.println("[VelveLin Error] - Archiver Error! " + e.toString() );
        	e.printStackTrace();
        	Global.sessions.clear();
        	Global.sqlText.clear();
        	Global.sqlWaiters.clear();
        } finally {
        	// Closes stmt on every path. Errors from closing are ignored.
        	try { stmt.close(); } catch (Exception e) { }
        }
    }
}
