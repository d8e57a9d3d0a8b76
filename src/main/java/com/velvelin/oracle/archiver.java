/*
 * Records per-snapshot monitoring data for one host into archive database tables over JDBC, and
 * keeps a bounded in-memory map from each SQL_ID to its row id in sql_statements. The constructor
 * opens the connection, loads that map through cacheSQL, loads the statistic names to collect,
 * prepares every insert statement, and registers a shutdown hook that writes the map back to
 * sql_cache. Each archive call then reads the shared collections in Global: it inserts new
 * statements first, so that activity and wait rows can resolve their statement ids, then writes
 * activity, waits, stats, statistics, blockers and variable changes. It clears most of those
 * collections for the next snapshot. archiveOSData is independent of that cycle and inserts one OS
 * CPU row per call.
 */
package com.velvelin.oracle;

import com.velvelin.utils.Utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * History Package. Saves data into database tables.
 * Also caches the SQL_ID,SQL_STATEMENT binaries for 
 * multiple restarts of program.
 * 
 *
 */
class archiver {

    // DB Connection
    private Connection connection;
    /**
     * Connection settings copied from the constructor arguments; url, username and password are
     * handed to DriverManager.getConnection there.
     */
    private String driverName;
    private String url;
    private String username;
    private String password;

	/**
	 * Maps statistic_name to the statistic_type id, both read as strings in the constructor;
	 * archive saves a status variable only when its name is a key here, and writes the mapped id.
	 */
	private HashMap statusVariableNames = new	HashMap();

    /**
     * Becomes true only after every step of the constructor has succeeded; any failure there ends
     * the process through System.exit(1) instead.
     */
    private boolean initialized;

    // Save Manager
    public boolean isInitialized()
    {
        return initialized;
    }

    // Prepared Statements for various Metric Inserts
    //
	private PreparedStatement pstmt_sqlwait;
	/**
	 * The prepared statements below are created once in the constructor and shared by every call;
	 * each use sets all of its parameters before executeUpdate, so values never carry over between
	 * rows.
	 */
	private PreparedStatement pstmt_sqlstatement;
    private PreparedStatement pstmt_activity;
    private PreparedStatement pstmt_statistics;
    private PreparedStatement pstmt_sqlstats;
    private PreparedStatement pstmt_sqlcache;
    private PreparedStatement pstmt_sessionwait; // Session to Session Blocking
    private PreparedStatement pstmt_dbproperties;
    /**
     * Used together with pstmt_dbproperties: the rows for a host are deleted first, then
     * rewritten, so a restart replaces the stored properties rather than adding duplicates.
     */
    private PreparedStatement pstmt_del_dbproperties;
    private PreparedStatement pstmt_variablechanges;
    private PreparedStatement pstmt_osdata;
    /**
     * Passed to Utils.dailyLicenseCheck at the start of every archive call.
     */
    private String licenseFile = "";
    /**
     * Static so that the anonymous shutdown thread can read it as archiver.host; each constructor
     * call overwrites it, so the hook uses the host given to the most recent instance.
     */
    private static String host = "";


    // SQLHash, access-ordered LINKED HASHMAP keeping the SQL_ID -> statement id mapping within the JVM to help with inserts.
    // Once more than MAX_ENTRIES statements are held, the least recently used one is evicted.
    // On shutdown the content is saved to the SQL Cache table for optimal startup.
    //
    private static int MAX_ENTRIES = 50000;
    /**
     * accessOrder is true, so get and put move an entry to the end and the head is the least
     * recently used. Keys are SQL_IDs. Values are sql_statements ids, held as Integer when loaded
     * in cacheSQL and as String when looked up in archive.
     */
    private Map sqlHash = new LinkedHashMap(MAX_ENTRIES+1, .75F, true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
           // Checked after each put. With MAX_ENTRIES 50000, adding a new key to a full map gives
           // size 50001 > 50000, so the eldest entry is dropped and the size returns to 50000.
           return size() > MAX_ENTRIES;
        }
     };

    /**
      * archiver
      *
      * Archive module that uses the standard logon to save metrics to the archive databasel
      */
    public archiver( String driverName1, String url1, String username1, String password1, String host, String connString, String dbUser, String dbPassword, String licenseFile ) {
        // Startup order matters: the connection must exist before cacheSQL runs. cacheSQL must
        // read sql_cache before the block further down deletes this host's rows from it.
        initialized = false;
        connection = null;
        driverName = driverName1;
        url = url1;
        username = username1;
        password = password1;
        this.licenseFile = licenseFile;

        try
        {           
            // Opened with DriverManager alone; any failure jumps to the catch block, which exits
            // the process.
            connection = DriverManager.getConnection( url, username, password );
            PreparedStatement pstmt = null;
            ResultSet rset;
            String sql = "";
            // Assigns the static field through the instance, so the shutdown hook sees this host.
            this.host = host;

            // Go get the SQL_ID's inserted...
            cacheSQL( host );

            // Only statistics marked collect=1 for dbtype ORACLE are loaded; other status
            // variables are skipped later in archive.
            String sql_statusType = "select id, statistic_name, statistic_type from statistic_type where dbtype='ORACLE' and collect=1";
            Statement stmt = connection.createStatement();
            rset = stmt.executeQuery( sql_statusType);
            while (rset.next()) {
            	// Column 2 (name) maps to column 1 (id) here. Global.statusVariableTypes receives
            	// name to column 3 (type) and is shared with the rest of the program.
            	statusVariableNames.put(rset.getString(2), rset.getString(1));
                Global.statusVariableTypes.put(rset.getString(2), rset.getString(3));
            }
            
            if (Global.loggingEnabled) System.out.println("Cached Status Variable Names");
            rset.close();
            stmt.close();
            
              
            // Each wait row is stamped with the timeslice string that archive reads once per call,
            // not with the database clock at insert time.
            pstmt_sqlwait = connection.prepareStatement( 
            		"insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id, file_name ) values( ?, ?, ?, ?, ?, ? )");

            pstmt_sqlstatement = connection.prepareStatement( 
        	      "insert into sql_statements( sql_text, sql_collapsed, sql_id, sql_short_desc, dbt_hash, command_type ) values( ?, ?, ?, ?, ?, ? )");

            // Construct Prepared Statements for all of the possible archives
            pstmt_activity = connection.prepareStatement("insert into activity( timeslice, host, sessionid, user,	db,	client, sql_id, wait_time, program, module ) values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            // statistic_id is bound from statusVariableNames, so it is the id string from
            // statistic_type.
            pstmt_statistics = connection.prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value ) values( ?, ?, ?, ? )");
            // 38 columns and 38 placeholders; the parameter indexes set in archive must follow
            // this exact column order.
            pstmt_sqlstats = connection.prepareStatement("insert into sql_stats( timeslice, host, sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions, plsql_exec_time, application_wait_time, concurrency_wait_time, cluster_wait_time, user_io_wait_time, java_exec_time, sorts, sharable_mem, typecheck_mem, io_cell_offload_eligible_bytes, io_interconnect_bytes, physical_read_requests, physical_read_bytes, physical_write_requests, physical_write_bytes, exact_matching_signature, force_matching_signature, io_cell_uncompressed_bytes, io_cell_offload_returned_bytes ) values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            // Written only by the shutdown hook, one row per map entry.
            pstmt_sqlcache = connection.prepareStatement("insert into sql_cache( host, ss_id, sql_id ) values( ?, ?, ? )");
            // timeslice comes from current_timestamp in the SQL itself, so only five parameters
            // are bound and these rows can differ slightly in time from the other rows of the same
            // snapshot.
            pstmt_sessionwait = connection.prepareStatement("insert into session_wait( timeslice, host, sessionid, sql_hash, blocking_sessionid, wait_time ) values( current_timestamp, ?, ?, ?, ?, ? )");
            pstmt_dbproperties = connection.prepareStatement("insert into dbproperties( hostname, name, value, type ) values( ?, ?, ?, ? )");
            pstmt_del_dbproperties = connection.prepareStatement("delete from dbproperties where hostname = ?");
            // Like session_wait, the timeslice is taken from the database clock at insert time.
            pstmt_variablechanges = connection.prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )");
            pstmt_osdata = connection.prepareStatement("insert into os_stats( timeslice, host, user_cpu, system_cpu, io_wait, idle_cpu ) values( current_timestamp(), ?, ?, ?, ?, ? )");
            
            // If we are in SQL Cache mode, delete all the sql cache entries for
            // this host, and then save them thorugh the Shutdown thread
            //
            if (Global.useSQLCache == true) {
                // cacheSQL has already read these rows into sqlHash; they are removed so the
                // shutdown hook can write the current map without duplicating old rows.
                System.out.println("Clearing out sql_cache for " + host );
                pstmt = connection.prepareStatement("delete from sql_cache where host = ?");
                pstmt.setString(1, host);
                pstmt.executeUpdate();
            }

            // Set up a hook to save the HashMap content into the SQL Cache.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // Runs once at JVM shutdown, using the shared connection and prepared statement.
                // It writes every entry still in sqlHash, so at most MAX_ENTRIES rows.
                public void run() {
                    if (Global.useSQLCache == true) {
                        System.out.println("Populating sql_cache table for quick startup next time.");
                        for (Iterator it=sqlHash.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry paris = (Map.Entry) it.next();
                            Object key = paris.getKey();
                            Object value = paris.getValue();

                            try {
                                // Reads the static host, the only host value reachable from this
                                // thread.
                                pstmt_sqlcache.setString( 1, archiver.host );
                                // ids are held either as Integer or as String
                                pstmt_sqlcache.setInt( 2, Integer.parseInt( value.toString() ) );
                                // Keys are cast to String; a key of another type throws here and
                                // that entry is skipped.
                                pstmt_sqlcache.setString( 3, (String) key );
                                // A failure on any one entry is ignored, so the remaining entries
                                // are still attempted.
                                pstmt_sqlcache.executeUpdate();
                            } catch(Exception e) {
                            }
                        }
                    }
                }
            });
            
            // Success
            initialized = true;
        }
        catch( Exception e )
        {
            // Any exception during setup reaches here: the connection, the cache query, the
            // statistic names or the prepared statements.
            System.out.println();
            System.out.println( "Error in Archiver" );
            System.out.println( "-----------------" );
            System.out.println();

            e.printStackTrace();

            System.out.println();
            System.out.println( "Recommendation" );
            System.out.println( "--------------" );
            System.out.println( "Check the PW settings in the agent properties file." );
            // The constructor never returns after a setup failure, so callers never receive a
            // half-built instance.
            System.exit(1);
        }
    }


    /**
      * archiveOSData 
      * CPU information from the OS
      */
     public void archiveOSData( String host, double user, double sys, double iow, double idle ) {
    	 // The timeslice is filled by current_timestamp() in the SQL, so only host and the four
    	 // CPU figures are bound; errors are printed and not rethrown.
    	 try
         {
    		 pstmt_osdata.setString( 1, host );
    		 pstmt_osdata.setDouble( 2, user );
    		 pstmt_osdata.setDouble( 3, sys );
    		 pstmt_osdata.setDouble( 4, iow );
    		 pstmt_osdata.setDouble( 5, idle );
             pstmt_osdata.executeUpdate();
    	 } catch (Exception e) {
    		 e.printStackTrace();
    	 }
     }

    /**
      * Startup Method
      * Load the SQL ID cache into memory by auditing the activity history
      * and get the distinct list of SQL ID/Statement hash values.
      * Save only the last X SQL's to prevent the cache from be overwhelmed.
      *
      */
     private void cacheSQL( String host ) {

         // Loads sqlHash from sql_cache when Global.useSQLCache is set, and otherwise, or when
         // that gives no rows, from recent activity history.
         try {
             // Starts from an empty map, so entries from any earlier load are not mixed in.
             sqlHash.clear();
             Statement stmt = null;
             PreparedStatement pstmt = null;
             ResultSet rset = null;
             String sql = "";
             int rows = 0;

             // First, try the SQL_CACHE Table (FAST Startup)
             //
             if (Global.useSQLCache == true) {
                // Fast path: restores the entries the shutdown hook saved for this host.
                sql = "select ss_id, sql_id from sql_cache where host = ?";
                pstmt = connection.prepareStatement( sql );
                pstmt.setString( 1, host );
                stmt = pstmt;
                rset = pstmt.executeQuery();
                while( rset.next() ) {
                	// Values are stored as Integer from getInt, which is why the shutdown hook
                	// parses value.toString() rather than casting.
                	sqlHash.put( rset.getString( 2 ), rset.getInt(1) );
                	rows++;
            	}
          	}

             // Nothing found in the SQL Cache Table. (SLOW Startup)
             // Refresh cache before you go on
             if (rows == 0) {
                 // Slow path: statement ids this host used in activity during the last seven days,
                 // newest timeslice first, capped at MAX_ENTRIES rows. It also runs when the cache
                 // is enabled but holds no rows for this host.
                 sql = "select distinct sql_statements.id, sql_statements.sql_id from sql_statements, activity where activity.sql_id = sql_statements.id and activity.host = ? "
                	+ "and activity.timeslice > date_add( current_timestamp(), interval -7 day ) "
                	+ "order by activity.timeslice desc limit "+MAX_ENTRIES;

                 pstmt = connection.prepareStatement( sql );
                 pstmt.setString( 1, host );
                 stmt = pstmt;
                 rset = pstmt.executeQuery();
                 while( rset.next() ) {
                	sqlHash.put( rset.getString( 2 ), rset.getInt(1) );
                	rows++;
                 }
            }


            // rows is the total from whichever path filled the map; 0 means both queries returned
            // nothing.
            if (Global.loggingEnabled) System.out.println("Cached "+rows + " statements in SQL Cache.");
            rset.close();
            stmt.close();

        } catch( Exception e ) {
            // Failures only log; the constructor continues with whatever entries were loaded
            // before the error.
            System.out.println("[VelveLin Error] Error in cacheSQL ");
            e.printStackTrace();
        }
    }

    /**
      * archive
      *
      * Archive the last history period to the database.
      */
    public void archive( String host ) {
        // Writes one snapshot in a fixed order: the shared timestamp, one-time properties, new
        // statements, activity, SQL waits, SQL stats, statistics, blockers, then variable changes.
        // Statements go first so the later steps can resolve ids through sqlHash.
        Statement stmt = null;
        try
        {
            // daily check of license count.
            Utils.dailyLicenseCheck( host, licenseFile, Global.loggingEnabled );
            
            PreparedStatement pstmt = null;
            String sql = "";
            String commands = "";
            // Closed at the end of the try and again in finally; the second close swallows any
            // error.
            stmt = connection.createStatement();
            ResultSet rset = null;
            String thisTime = "";

            // CAPTURE THE CURRENT_TIMESTAMP() Date
            rset = stmt.executeQuery("select CURRENT_TIMESTAMP()" );
            // Keeps the last row of the single-row result; this one string becomes the timeslice
            // of every activity, wait, stats and statistics row of this call.
            while (rset.next())
                thisTime = rset.getString(1);
            rset.close();

           if (Global.loggingEnabled) System.out.println("Archiving SQL data at: "+thisTime);

            // SAVE DB PROPERTIES Once on startup
            if ((Global.storedDBParams == false) && (Global.lastVariables.containsKey("cpu_count") == true)) {
               // Runs once per process, and only after cpu_count has appeared in
               // Global.lastVariables, so calls before that skip it and try again next time.
               pstmt_del_dbproperties.setString(1, host);
               pstmt_del_dbproperties.executeUpdate();

               // Save Params
               pstmt_dbproperties.setString(1, host);
               // The aggregation interval is saved as an integer under type AGENT_PROPS, the other
               // properties as strings under DB_PROPS or MOUNTS.
               pstmt_dbproperties.setString(2, "agg_interval_secs");
               pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
               pstmt_dbproperties.setString(4, "AGENT_PROPS");
               pstmt_dbproperties.executeUpdate();

               // CPU Count
               pstmt_dbproperties.setString(1, host);
               pstmt_dbproperties.setString(2, "cpu_count");
               // Global.lastVariables.get returns the value bound as a string here.
               pstmt_dbproperties.setString(3, Global.lastVariables.get("cpu_count") );
               pstmt_dbproperties.setString(4, "DB_PROPS");
               pstmt_dbproperties.executeUpdate();

               // General DB Props 
               for( Iterator dbiterator = Global.dbprops.entrySet().iterator(); dbiterator.hasNext(); ) {
                   // Keys and values are cast to String; a value of another type throws
                   // ClassCastException and ends the call at the outer catch.
                   Map.Entry entry = (Map.Entry) dbiterator.next();
                   String name = (String) entry.getKey();
                   String value = (String) entry.getValue();
                   pstmt_dbproperties.setString(1, host);
                   pstmt_dbproperties.setString(2, name);
                   pstmt_dbproperties.setString(3, value);
                   pstmt_dbproperties.setString(4, "DB_PROPS");
                   pstmt_dbproperties.executeUpdate();
                   // Each property is removed after it is written, so Global.dbprops is empty once
                   // the loop finishes.
                   dbiterator.remove();
               }
               
               // Each entry is a two-element array: element 0 is stored as the name, element 1 as
               // the value.
               for (int i = 0; i < Global.saveMountpoints.size(); i++) {
                   String fileinfo[] = Global.saveMountpoints.get(i);
                   pstmt_dbproperties.setString(1, host);
                   pstmt_dbproperties.setString(2, fileinfo[0]);
                   pstmt_dbproperties.setString(3, fileinfo[1]);
                   pstmt_dbproperties.setString(4, "MOUNTS");
                   pstmt_dbproperties.executeUpdate();
                }
               
               // Don't do it again.
               Global.storedDBParams = true;
            }
             
           
            
            // Loop for all of the SQL ID's (Not cached) and insert them into the SQL table
            for( Iterator it = Global.sqlText.keySet().iterator(); it.hasNext(); )
            {
                // Only SQL_IDs not yet in sqlHash are inserted; the rest already have a row id.
                Object sqlId = it.next();
                if (!sqlHash.containsKey(sqlId))
                {
                        try
                        {
                            // Inserting new value into SQL_STMTS tables
                            String sqlStatement = Global.sqlText.get(sqlId);   

                            // The stored text is capped at 32767 characters, and the collapsed
                            // form is built from the capped text.
                            if (sqlStatement.length() > 32767) {
                            	sqlStatement = sqlStatement.substring(0,32767);
                            }
                            String sqlCollapsed = Utils.collapseStatement( sqlStatement );

                            pstmt_sqlstatement.setString(1, sqlStatement);
                            // sql_collapsed receives the hashCode of the collapsed text, not the
                            // text. sql_short_desc receives the first 120 characters of it, and
                            // the hash is taken before that cut.
                            pstmt_sqlstatement.setInt(2, sqlCollapsed.hashCode());
                            pstmt_sqlstatement.setString(3, sqlId.toString());
                            if (sqlCollapsed.length() > 120) {
                                sqlCollapsed = sqlCollapsed.substring(0,120);
                            }
                            pstmt_sqlstatement.setString(4, sqlCollapsed);
                            // dbt_hash hashes the full text from Global.sqlText, not the capped
                            // copy. A 40000-character statement stores 32767 characters but its
                            // hash covers all 40000.
                            pstmt_sqlstatement.setInt(5, Global.sqlText.get(sqlId).hashCode());
                            // Global.sqlCommandTypes needs an entry for every SQL_ID in sqlText. A
                            // missing one throws NullPointerException, which the SQLException
                            // catch below does not handle, so the whole call goes to the outer
                            // catch.
                            pstmt_sqlstatement.setInt(6,Global.sqlCommandTypes.get(sqlId).intValue());

                            pstmt_sqlstatement.executeUpdate();

                            // Go get the SQL_ID's inserted...
                            pstmt = connection.prepareStatement( "select id from sql_statements where sql_id = ?" );
                            pstmt.setString( 1, String.valueOf( sqlId ) );
                            ResultSet rset2 = pstmt.executeQuery();
                            while( rset2.next() )
                            {
                                sqlHash.put( sqlId, rset2.getString( 1 ) );
                            }
                            rset2.close();
                            pstmt.close();
                        }
                        catch( SQLException ex )
                        {
                            // Only a database error on one statement is caught here; the loop goes
                            // on with the next SQL_ID.
                            System.out.println("Error on Archive: " + ex.toString());
                            ex.printStackTrace();
                        }

                } 
                
                
            }    // End for loop


            // For all of the saved snapshot sessions data ...
            HashMap sessionHash = null;
            // Loop state reused across sessions; each session overwrites these before its own rows
            // are written.
            int id = 0;
            Object user = "";
            Object db = "";
            String clienthost = "";
            String program = "";
            String module = "";
            int counter = 0;
            // Keys of Global.sessions start with the numeric session id before the first colon;
            // for "123:45" the session id is 123.
            for( Iterator it = Global.sessions.keySet().iterator(); it.hasNext(); )
            {
 
                Object sessId = it.next();
                sessionHash = Global.sessions.get(sessId);
                // A non-numeric prefix throws NumberFormatException, which ends the call at the
                // outer catch.
                id = new Integer( sessId.toString().split(":")[0]);
                
                // Each session map holds the metadata keys User, db, Host, Program and Module;
                // every other key is a SQL_ID mapped to a count.
                user = sessionHash.get("User");
                db = sessionHash.get("db");
                if (sessionHash.get("Host") != null)
                    clienthost = sessionHash.get("Host").toString();
                else
                    clienthost = "N/A";
                // Only Host has a fallback ("N/A"); a missing Program or Module throws and ends
                // the call at the outer catch.
                program = sessionHash.get("Program").toString();
                module = sessionHash.get("Module").toString();

                // Loop through the SQL's; put an activity entry in the table.
                for( Iterator it2 = sessionHash.keySet().iterator(); it2.hasNext(); )
                {

                    Object sql_id = it2.next();

                            try
                            {
                                // Skips the five metadata keys, so only SQL_ID keys produce
                                // activity rows.
                                if (!sql_id.equals( "User" ) && !sql_id.equals( "db" ) && !sql_id.equals( "Host" ) && !(sql_id.equals( "Program")) && !(sql_id.equals( "Module"))) 
                                {
                                    
                                    // Recovers an id for a SQL_ID that was never inserted or has
                                    // been evicted, by reading sql_statements; if no row matches,
                                    // the lookup below throws and this row is skipped.
                                    if (sqlHash.get(sql_id) == null) {

                                        // This is a bad situation. SQL ID disappeared?
                                        // Make sure we add it to the hash, or it will not be cached and result in
                                        // another insert into the db!
                                        //
                                        System.out.println("SQL not in cache! "+sql_id);
                                        pstmt = connection.prepareStatement( "select id from sql_statements where sql_id = ?" );
                                        pstmt.setString( 1, String.valueOf( sql_id ) );
                                        ResultSet rset2 = pstmt.executeQuery();
                                        while( rset2.next() ) {
                                            sqlHash.put( sql_id, rset2.getString( 1 ) );
                                        }
                                        rset2.close();
                                        pstmt.close();
                                    }

                                    // The count is divided by Global.samplesPerSecond before it is
                                    // stored; a count of 20 with samplesPerSecond 10 is stored as
                                    // 2.0.
                                    double wait_time = new Double( sessionHash.get(sql_id).toString()).doubleValue();
                                    pstmt_activity.setString( 1, thisTime );
                                    pstmt_activity.setString( 2, host );
                                    pstmt_activity.setInt( 3, id );
                                    pstmt_activity.setString( 4, user.toString() );
                                    pstmt_activity.setString( 5, db.toString() );
                                    pstmt_activity.setString(6, clienthost );
                                    // Stores the sql_statements id from the map, not the SQL_ID
                                    // itself.
                                    pstmt_activity.setString( 7, sqlHash.get(sql_id).toString() );
                                    pstmt_activity.setDouble( 8, wait_time/Global.samplesPerSecond);
                                    pstmt_activity.setString(9, program);
                                    pstmt_activity.setString(10, module);
                                    pstmt_activity.executeUpdate();

                                    // Counts activity rows written across all sessions; zero
                                    // triggers the placeholder row further down.
                                    counter++;
                                }
                            } catch( Exception e ) {
                                // Any failure on one row is logged and the loop continues with the
                                // next SQL_ID.
                                System.out.println("[VelveLin Error] Error on Activity Archive. "+e.toString());
                            }
                    
                }
            }


            //
            // Save SQL Waits
            //
            HashMap sqlh = null;
            // Global.sqlWaiters maps a SQL_ID to a map of wait event to count.
            for( Iterator it = Global.sqlWaiters.keySet().iterator(); it.hasNext(); )
            {

                Object sl_id = it.next();
                sqlh = Global.sqlWaiters.get(sl_id);

                // Loop through the wait events of the SQL; put a wait entry in the table.
                for( Iterator it2 = sqlh.keySet().iterator(); it2.hasNext(); )
                {

                            try
                            {
                                // it2.next() sits inside the try, so a failure anywhere in one
                                // event only skips that event.
                                Object waitEvent = it2.next();
                                double wait_time = new Double( sqlh.get(waitEvent).toString()).doubleValue();
                                
                                // File name
                                String nameWithFile = waitEvent.toString();
                                String file = null;
                                // An event key may carry a file after "::". "eventA::fileB" gives
                                // wait_event "eventA" and file_name "fileB"; without "::",
                                // file_name is set to null.
                                if (nameWithFile.indexOf("::") != -1) {
                                    file = nameWithFile.split("::")[1];
                                    nameWithFile = nameWithFile.split("::")[0];
                                }
                                    
                                pstmt_sqlwait.setString( 1, thisTime );
                                pstmt_sqlwait.setString( 2, host );
                                pstmt_sqlwait.setString( 3, nameWithFile );
                                pstmt_sqlwait.setDouble( 4, wait_time/Global.samplesPerSecond);
                                // Resolves the statement id through sqlHash; a SQL_ID with no
                                // entry throws here and only this wait row is lost.
                                pstmt_sqlwait.setString( 5, sqlHash.get(sl_id).toString() );
                                pstmt_sqlwait.setString( 6, file );
                                pstmt_sqlwait.executeUpdate();

                            } catch( Exception e ) {
                                System.out.println("Error on SQL Wait Archive " + e.toString() );
                            }

                }
            }

            // Reset the counters for SQL Waits
            Global.sqlWaiters.clear();



            // Save SQL Stats. 
            // This block captures stats into the SQL_STATS table.
            Object sqlstat = null;
            // Counts only successful inserts, for the log line after the loop.
            int numStatsInserted = 0;
            for( Iterator it = Global.sqlStats.keySet().iterator(); it.hasNext(); )
            {
                // Starts true so that every entry is saved when thresholds are off.
                boolean thresholdExceeded = true;
                // Only insert stats for the current group of SQL's during this
                // snapshot.
                sqlstat = it.next();
                
                // For thresholds
                //
                if (Global.useThresholds == true) {
                   sqlStats loopOBJ = Global.sqlStats.get(sqlstat);
                   // Exceeding either limit is enough. With elaThreshold 1000, a statement with
                   // elapsed_time 500 but executions above exeThreshold is still saved.
                   if ((loopOBJ.elapsed_time > Global.elaThreshold) ||
                       (loopOBJ.executions > Global.exeThreshold))
                      thresholdExceeded = true;
                   else
                      thresholdExceeded = false;
                }

                if (thresholdExceeded) {
                   try
                   {
                     sqlStats stats = Global.sqlStats.get(sqlstat);

                     pstmt_sqlstats.setString( 1, thisTime );
                     pstmt_sqlstats.setString( 2, host );
                     // Unlike activity and sql_wait, sql_stats stores the raw map key, not the id
                     // from sqlHash.
                     pstmt_sqlstats.setString( 3, sqlstat.toString() );

                     pstmt_sqlstats.setLong( 4, stats.executions );
                     pstmt_sqlstats.setLong( 5, stats.cpu_time );
                     pstmt_sqlstats.setLong( 6, stats.elapsed_time );
                     pstmt_sqlstats.setLong( 7, stats.rows_processed );
                     pstmt_sqlstats.setLong( 8, stats.buffer_gets );
                     pstmt_sqlstats.setLong( 9, stats.disk_reads );
                     pstmt_sqlstats.setLong( 10, stats.parse_calls );
                     pstmt_sqlstats.setString( 11, stats.plan_hash_value );
                     pstmt_sqlstats.setLong( 12, stats.direct_writes );
                     pstmt_sqlstats.setLong( 13, stats.serializable_aborts );
                     pstmt_sqlstats.setLong( 14, stats.fetches );
                     pstmt_sqlstats.setLong( 15, stats.end_of_fetch_count );
                     pstmt_sqlstats.setLong( 16, stats.loads );
                     pstmt_sqlstats.setLong( 17, stats.version_count );
                     pstmt_sqlstats.setLong( 18, stats.invalidations );
                     pstmt_sqlstats.setLong( 19, stats.px_servers_executions );
                     pstmt_sqlstats.setLong( 20, stats.plsql_exec_time );
                     pstmt_sqlstats.setLong( 21, stats.application_wait_time );
                     pstmt_sqlstats.setLong( 22, stats.concurrency_wait_time );
                     pstmt_sqlstats.setLong( 23, stats.cluster_wait_time );
                     pstmt_sqlstats.setLong( 24, stats.user_io_wait_time );
                     pstmt_sqlstats.setLong( 25, stats.java_exec_time );
                     pstmt_sqlstats.setLong( 26, stats.sorts );
                     // Stored in units of 1024 using integer division; 5000 becomes 4.
                     pstmt_sqlstats.setLong( 27, stats.sharable_mem / 1024L );
                     // Bound as a string, as are the plan hash value and the two signatures below.
                     pstmt_sqlstats.setString( 28, stats.TYPECHECK_MEM );

                     pstmt_sqlstats.setLong(29, stats.IO_CELL_OFFLOAD_ELIGIBLE_BYTES);
                     pstmt_sqlstats.setLong(30, stats.IO_INTERCONNECT_BYTES);
                     pstmt_sqlstats.setLong(31, stats.PHYSICAL_READ_REQUESTS);
                     pstmt_sqlstats.setLong(32, stats.PHYSICAL_READ_BYTES);
                     pstmt_sqlstats.setLong(33, stats.PHYSICAL_WRITE_REQUESTS);
                     pstmt_sqlstats.setLong(34, stats.PHYSICAL_WRITE_BYTES);
                     pstmt_sqlstats.setString(35, stats.EXACT_MATCHING_SIGNATURE);
                     pstmt_sqlstats.setString(36, stats.FORCE_MATCHING_SIGNATURE);
                     pstmt_sqlstats.setLong(37, stats.IO_CELL_UNCOMPRESSED_BYTES);
                     pstmt_sqlstats.setLong(38, stats.IO_CELL_OFFLOAD_RETURNED_BYTES);
                     pstmt_sqlstats.executeUpdate();
                     numStatsInserted++;
                   } catch( Exception e ) {
                        // On failure and with logging on, the declared fields of the stats object
                        // are printed by reflection; an IllegalAccessException silently ends that
                        // dump.
                        System.out.println("Error on SQL Stats Archive for " + sqlstat + " Error: [ " + e.toString()+ " ]" );                   
                        if (Global.loggingEnabled) {
                            try {                        
                                for (Field f : Global.sqlStats.get(sqlstat).getClass().getDeclaredFields()) {
                                    System.out.println(f.getName() + " - " + f.getType() + " - " + f.get(Global.sqlStats.get(sqlstat)));
                                }
                            } catch (IllegalAccessException iae) {
                            }
                        }
                   }
               }
            }

            // Cleared after the loop whether or not every insert succeeded, so failed stats are
            // not retried.
            if (Global.loggingEnabled) System.out.println("Inserted " + numStatsInserted + " rows into sqlstats table.");

            // Reset the SQL Stats for next snapshot
            Global.sqlStats.clear();


            // Make sure we have something to insert into Activity so slices are not empty
            if (counter == 0) {
              // Writes a zero-valued row with session 0 and sql_id 0 when no activity was saved,
              // so this timeslice still has an activity row.
              pstmt = connection.prepareStatement("insert into activity( timeslice, host, sessionid, user,\tdb,\tsql_id, wait_time ) values( ?, ?, 0, 'null', 'null', 0, 0 )" );
              pstmt.setString( 1, thisTime );
              pstmt.setString( 2, host );
              pstmt.executeUpdate();
              pstmt.close();
            }

            // Reset and start filling up for next snapshot
            Global.sessions.clear();
            // Cleared only now, after both the statement loop and the activity loop have used
            // them.
            Global.sqlText.clear();
            Global.sqlCommandTypes.clear();


            // Save Statistics
            for( Iterator it = Global.statusVariables.keySet().iterator(); it.hasNext(); )
            {
            	// Only names loaded from statistic_type are saved, with the id string trimmed.
            	// Global.statusVariables is read but not cleared here.
            	Object stv = it.next();
                 if (this.statusVariableNames.containsKey( stv )) {
                    pstmt_statistics.setString( 1, thisTime );
                    pstmt_statistics.setString( 2, this.statusVariableNames.get(stv).toString().trim() );
                    pstmt_statistics.setString( 3, host );
                    pstmt_statistics.setDouble( 4, new Double(Global.statusVariables.get(stv)).doubleValue() );
                    pstmt_statistics.executeUpdate();
                 }

            }

            // Blockers
            for( Iterator it = Global.blockers.keySet().iterator(); it.hasNext(); )
            {
                  // Keys have the form "session:sql_hash:blocking_session"; "12:abc:34" gives
                  // sessionid 12, sql_hash "abc" and blocking_sessionid 34.
                  Object blocker = it.next();
                  double wait_time = new Double( Global.blockers.get(blocker).toString()).doubleValue();

                  pstmt_sessionwait.setString( 1, host );
                  pstmt_sessionwait.setInt( 2, new Integer(blocker.toString().split(":")[0]));
                  pstmt_sessionwait.setString( 3, blocker.toString().split(":")[1] );
                  pstmt_sessionwait.setInt( 4, new Integer(blocker.toString().split(":")[2] ));
                  pstmt_sessionwait.setDouble( 5, wait_time/Global.samplesPerSecond);
                  pstmt_sessionwait.executeUpdate();

            }
            Global.blockers.clear();
            
            // Save CHANGED VARIABLES for Config History
            String vptoken;
            String vpvar, vpnewval, vpoldval;
            for (int i = 0; i < Global.modifiedVariables.size(); i++) {
               // Each entry has the form "name:new:old". The -1 limit keeps a trailing empty
               // field, so "x:1:" gives old value "" instead of failing on a missing third
               // element.
               vptoken = Global.modifiedVariables.get(i);
               vpvar = vptoken.split(":")[0];
               vpnewval = vptoken.split(":")[1];
               vpoldval = vptoken.split(":", -1)[2];
               pstmt_variablechanges.setString(1, host);
               pstmt_variablechanges.setString(2, vpvar);
               pstmt_variablechanges.setString(3, vpnewval);
               pstmt_variablechanges.setString(4, vpoldval);
               pstmt_variablechanges.executeUpdate();
            }
            Global.modifiedVariables.clear();
            
                       
            // Normal-path close; the finally block closes the same statement again.
            stmt.close();
        }
        catch( Exception e )
        {
            // On failure the snapshot collections are cleared so the next call starts fresh;
            // blockers and modifiedVariables are not cleared here.
            e.printStackTrace();
            Global.sessions.clear();
            Global.sqlText.clear();
            Global.sqlCommandTypes.clear();
            Global.sqlWaiters.clear();
            Global.sqlStats.clear();
        }
        finally
        {
            // Any close error is swallowed, including the case where stmt was never created
            // because the license check threw first.
            try { stmt.close(); } catch( Exception e ) { }
        }
    }


}
