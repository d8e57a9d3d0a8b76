/*
 * Writes one interval's collected SQL Server data from the Global maps into the repository
 * database. The constructor opens one connection and warms a cache from SQL hash to sql_statements
 * id from this host's recent activity. It also loads the names of the statistics to collect and
 * prepares every insert statement. archive() then stores server properties once and inserts new
 * SQL texts, recording their ids. It then writes activity, SQL waits, SQL stats, status variables,
 * variable changes, session waits and file I/O, clearing each Global map once it is written. New
 * texts are inserted first because the activity and wait rows look up statement ids in the cache.
 */
package com.velvelin.mssql;

import com.velvelin.utils.Utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class archiver {

	/**
	 * Single connection opened by the constructor and reused by every archive pass.
	 */
	private Connection 	connection;
	
	private String driverName;
	private String url ;
	private String username;
	private String password;
	/**
	 * Statistic name to statistic_type id; only status variables whose name is here are stored.
	 */
	private HashMap statusVariableNames = new HashMap();
	private boolean initialized = false;

    private PreparedStatement pstmt_sqlwait;
    private PreparedStatement pstmt_sqlstatement;
    private PreparedStatement pstmt_activity;
    private PreparedStatement pstmt_statistics;
    private PreparedStatement pstmt_sqlstats;
    private PreparedStatement pstmt_sessionwait; //sessionid, sql_hash, blocking_sessionid, blocking_sql_hash
    private PreparedStatement pstmt_dbproperties; //hostname, name, value
    private PreparedStatement pstmt_del_dbproperties;
    private PreparedStatement pstmt_variablechanges;
    private PreparedStatement pstmt_fileio;
    private PreparedStatement pstmt_osdata;
    private String licenseFile = "";
    
    /**
     * Cap for the sqlHash cache; also used as the LIMIT of the warm-up query.
     */
    private static int MAX_ENTRIES = 50000;
    /**
     * SQL hash to sql_statements id, access ordered so the least recently used entry is dropped
     * once more than 50000 are held.
     */
    private Map sqlHash = new LinkedHashMap(MAX_ENTRIES+1,.75F,true) {
    
    // This method is called just after a new entry has been added
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > MAX_ENTRIES;  
    	}
    };
    
  
     /**
      * Every step must succeed for the object to be returned; on any exception the process exits,
      * so a returned archiver reports isInitialized() as true.
      */
     public archiver(String driverName,String url, String username, String password, String server, String connString, String dbUser, String dbPassword, String license) {
                       
        connection = null;
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.licenseFile = license;
        
        try {
        	
            connection = DriverManager.getConnection(this.url,this.username,this.password);
            String query;
            ResultSet resultSet;
            int ii = 0;
            
            // Ids of statements seen in this host's activity over the last 7 days, newest activity
            // first, at most MAX_ENTRIES rows.
            query = "select distinct sql_statements.id, sql_statements.sql_hash from sql_statements, activity where activity.sql_id = sql_statements.id and activity.host = ? " + 
            "and activity.timeslice > date_add( current_timestamp(), interval -7 day ) " +
            "order by activity.timeslice desc limit " + MAX_ENTRIES;
            
            Statement stmt = connection.createStatement();
            PreparedStatement cacheStmt = connection.prepareStatement(query);
            cacheStmt.setString(1, server);
            ResultSet rs = cacheStmt.executeQuery();
            while( rs.next() ) {
            	// Column 2 is the hash key and column 1 the id, matching how archive() looks up
            	// ids; ii counts rows for the log message.
            	sqlHash.put(rs.getString(2), rs.getString(1));
            	++ii;
            }
            rs.close();
            cacheStmt.close();

            
            if (Global.loggingEnabled) 
            	System.out.println("Cached Archive SQL Statements (" + ii + ")");
            
            
            // Get Statistic Names
            query = "select id, statistic_name, statistic_type from statistic_type where dbtype='MSSQL' and collect=1";
            // Only MSSQL statistics flagged collect=1 are loaded; the name maps to its id here and
            // to its type in Global.statusVariableTypes.
            resultSet = stmt.executeQuery(query);
            while( resultSet.next() ) {
            	statusVariableNames.put(resultSet.getString(2), resultSet.getString(1));
            	Global.statusVariableTypes.put(resultSet.getString(2), resultSet.getString(3));
            }
            
            if (Global.loggingEnabled)
            	System.out.println("Cached Status Variable Names");

            resultSet.close();
            stmt.close();
            
            // Statements are prepared once here and re-bound on each pass; each timeslice comes
            // from the database's current_timestamp.
            pstmt_sqlwait = connection.prepareStatement("insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id, stmt_start, stmt_end ) " + 
					"values( current_timestamp(), ?, ?, ?, ?, ?, ? )");
            
            pstmt_sqlstatement = connection.prepareStatement("insert into sql_statements( sql_text, sql_collapsed, sql_hash, sql_short_desc ) " + 
            		"values( ?, ?, ?, ? )");
            
            pstmt_activity = connection.prepareStatement("insert into activity( timeslice, host, sessionid, user,\tdb,\tclient, sql_id, wait_time, program, module ) " + 
            		"values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            
            pstmt_statistics = connection.prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value ) " + 
            		"values( current_timestamp(), ?, ?, ? )");
            
            pstmt_sqlstats = connection.prepareStatement("insert into sql_stats( timeslice, host, sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, sql_plan_handle ) " + 
            		"values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            
            pstmt_sessionwait =  connection.prepareStatement("insert into session_wait( timeslice, host, sessionid, sql_hash, blocking_sessionid, blocking_sql_hash, wait_time ) " + 
            		"values( current_timestamp(), ?, ?, ?, ?, ?, ? )");
            
            pstmt_dbproperties =  connection.prepareStatement("insert into dbproperties( hostname, name, value ) " + 
            		"values( ?, ?, ? )");
            
            pstmt_del_dbproperties =  connection.prepareStatement("delete from dbproperties where hostname = ?");
            
            pstmt_fileio = connection.prepareStatement("insert into fileio_stats( timeslice, host, filename, filetype, io_wait, f_reads, f_writes, kbs_read, kbs_write ) " +
            		"values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ? )");
            
            pstmt_osdata = connection.prepareStatement("insert into os_stats( timeslice, host, user_cpu, system_cpu, io_wait, idle_cpu ) " + 
            		"values( current_timestamp(), ?, ?, ?, ?, ? )");
            
            pstmt_variablechanges =  connection.prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) " + 
            		"values( ?, current_timestamp(), ?, ?, ? )");
            

            initialized = true;
            
       } catch (Exception e) {
    		   // A database or setup failure here is fatal: the trace and a hint are printed and
    		   // the process exits with status 1.
    		   System.out.println();
    		   System.out.println("Error in Archiver");
    		   System.out.println("-----------------");
    		   System.out.println();
    		   e.printStackTrace();
    		   System.out.println();
    		   System.out.println("Recommendation");
    		   System.out.println("--------------");
    		   System.out.println("Check the PW settings in the agent properties file.");
                        System.exit(1);
                }
        
   }
   
   public boolean isInitialized() { return initialized; } 
   
   /**
    * Stores uServ as user CPU, utilization as system CPU, io_wait as 0 and idleCpu as idle; errors
    * are printed and not thrown.
    */
   public void archiveOSData(String hostName, double uServ, double utilization, double idleCpu) {
	   
	        try {
	                pstmt_osdata.setString(1, hostName);
	                pstmt_osdata.setDouble(2, uServ);
	                pstmt_osdata.setDouble(3, utilization);
	                pstmt_osdata.setDouble(4, 0);
	                pstmt_osdata.setDouble(5, idleCpu);
	                pstmt_osdata.executeUpdate();
	        }
	        catch (Exception e) {
	                System.out.println("Error in archiveOSData: " + e.toString());
	        }
	        
   }
 
   
   /**
    * Runs one archive pass for hostName. Statement-level failures in the SQL text, activity, wait
    * and stats loops are caught per row. Other failures jump to the outer catch and skip the steps
    * after them.
    */
   public void archive(String hostName) {
               Statement stmt = null;
               try {
            	   
                        // The daily license check runs before any data is written.
                        Utils.dailyLicenseCheck(hostName, licenseFile, Global.loggingEnabled);

                        String query = "";
                  
                        stmt = connection.createStatement();
                        int ii;
                                                
                        int activityRows = 0;
                        

                        // Capture Parameters
                        if (Global.storedDBParams == false) {
                        	
                        		// Properties are written only once ProcessorCount has been
                        		// captured; the host's old rows are deleted first, then
                        		// agg_interval_secs (e.g. 300) and cpu_count are inserted and the
                        		// flag stops later passes from repeating this.
                        		if (Global.lastVariables.containsKey("ProcessorCount") == true) {
                        			
	                        		pstmt_del_dbproperties.setString(1,hostName);
	                        		pstmt_del_dbproperties.executeUpdate();

	                        		pstmt_dbproperties.setString(1,hostName);
	                        		pstmt_dbproperties.setString(2,"agg_interval_secs");
	                        		pstmt_dbproperties.setInt(3,Global.aggIntervalSecs);
	                        		pstmt_dbproperties.executeUpdate();
	                        		
	                        		
	                        		pstmt_dbproperties.setString(1,hostName);
	                        		pstmt_dbproperties.setString(2,"cpu_count");
	                        		pstmt_dbproperties.setString(3,Global.lastVariables.get("ProcessorCount").toString());
	                        		pstmt_dbproperties.executeUpdate();
	                        		
	                        		Global.storedDBParams = true;
                        		}
                        		
                        }
                        
                 
                        // Archive New Captured SQL Statements
                        Iterator sql_stmts = Global.sqlText.keySet().iterator();
                        // ii2 counts statements not found in the cache, for the log line after the
                        // loop.
                        int ii2=0;
                        while( sql_stmts.hasNext() ) {
                        	Object k = sql_stmts.next();
                        	if (sqlHash.containsKey(k) == false) {
                        		// New Statement
                        		
                        		try {
                        		++ii2;
                        		
                        		// Text longer than maxSqlLength is cut, so with the default 32767
                        		// a 40000-character statement keeps its first 32767 characters.
                        		String st = Global.sqlText.get(k).toString();
                        		 	
                        		if (st.length() > Global.maxSqlLength)
                        			st = st.substring(0,Global.maxSqlLength) ;
                        		
                        		// A known procedure name replaces the collapsed form of the
                        		// statement text.
                        		String collapsedText = Global.spNames.get(k);
                        		
                        		if (collapsedText == null)
                        			collapsedText = Utils.collapseStatement(st);

                        		pstmt_sqlstatement.setString(1,st);
                        		// The hashCode of the collapsed text is stored so statements whose
                        		// collapsed forms match share one sql_collapsed value.
                        		pstmt_sqlstatement.setInt(2, collapsedText.hashCode());
                        		pstmt_sqlstatement.setString(3,k.toString());
                        		
                        		// The 120-character cut comes after the hash is taken, so the hash
                        		// covers the full collapsed text.
                        		if (collapsedText.length()>120)
                        			collapsedText = collapsedText.substring(0,120);
                        		
                        		pstmt_sqlstatement.setString(4,collapsedText);
                        		pstmt_sqlstatement.executeUpdate();
                        		
                        		}
                        		catch (Exception e) {
                        			System.out.println("Error Archiving SQL Text " + e.toString());
                        			e.printStackTrace();
                        		}
                        		
                       		// Runs even if the insert above failed, so an id already in the table
                       		// is still cached; with several matching rows the last one read is
                       		// kept.
                       		try {
                        			PreparedStatement idStmt = connection.prepareStatement("select id from sql_statements where sql_hash = ?");
                        			idStmt.setString(1, String.valueOf(k));
                        			ResultSet rs = idStmt.executeQuery();
                        			while (rs.next()) {
                        				sqlHash.put(k, rs.getString(1));
                        			}                        	
                        			rs.close();
                        			idStmt.close();
                        		} catch (Exception e) { System.out.println("Error retrieving New SQL ID: " + e.toString()); }
                        		
                        	}
                        	
                        }
                        
                        if (Global.loggingEnabled)
                        	System.out.println("Archived " + ii2 + " new SQL Statements.");
                        
                       
                        	// Archive Activity
                        	Iterator sessions = Global.sessions.keySet().iterator();
                        	HashMap tempHash = new HashMap();
                        	ii = 0;
                        	String db = "";
                        	String db_chk = "";
                        	String program_name = "";
                        	String host_name = "";
                        	String module_name = "";
                        	
                        	activityRows = 0;
                        	// Session keys start with the session id before the first colon; each
                        	// value map holds User, db, Host, Program and Module plus one entry
                        	// per SQL hash with its wait time.
                        	while( sessions.hasNext() ) {
                        		Object k = sessions.next();
                        		HashMap sessionHash = (HashMap)Global.sessions.get(k);
                        		Integer spid = new Integer(k.toString().split(":")[0]);

                        		Object userId = sessionHash.get("User");
                        		Object tempDb = sessionHash.get("db");	
    	                        // Only the part of Host before the first colon is stored as the
    	                        // client.
    	                        host_name = sessionHash.get("Host").toString().split(":")[0];
    	                        program_name = sessionHash.get("Program").toString();
    	                        module_name = sessionHash.get("Module").toString();
                        		
                        		Iterator sqlStatements = sessionHash.keySet().iterator();
                        		String sqlHashStatement = "";
                        		
                        		while (sqlStatements.hasNext()) {
                        			Object k2 = sqlStatements.next();

                        			// The metadata keys are skipped; every remaining key is a SQL
                        			// hash.
                        			if ((k2.equals("User")) || (k2.equals("db")) || (k2.equals("Host")) || (k2.equals("Program")) || (k2.equals("Module"))) continue;
                        			
                        			// A hash missing from the cache, for example one evicted by
                        			// the size cap, is looked up again; this lookup is outside the
                        			// row try, so a SQL error here ends the whole pass in the
                        			// outer catch.
                        			if (sqlHash.get(k2) == null) {
                        				System.out.println("SQL not in cache! " + k2);
                        				PreparedStatement idStmt = connection.prepareStatement("select id from sql_statements where sql_hash = ?");
                        				idStmt.setString(1, String.valueOf(k2));
                        				ResultSet rs = idStmt.executeQuery();
                            			while (rs.next()) {
                            				sqlHash.put(k2, rs.getString(1));
                            			}                        	
                            			rs.close();
                            			idStmt.close();
                        			}
                        				
                        			
                        			try {
                        				sqlHashStatement = k2.toString();
	
	                        			pstmt_activity.setString(1,hostName);
	                        			pstmt_activity.setInt(2,spid);
	                        			pstmt_activity.setString(3,userId.toString());
	                        			pstmt_activity.setString(4,tempDb.toString());
	                        			pstmt_activity.setString(5, host_name);
	                        			// If the hash still has no id, get returns null and
	                        			// toString throws, so only this row is skipped with a
	                        			// message.
	                        			pstmt_activity.setString(6,sqlHash.get(sqlHashStatement).toString());
	                        			pstmt_activity.setString(7,sessionHash.get(k2).toString());
	                        			pstmt_activity.setString(8,program_name);
	                        			pstmt_activity.setString(9,module_name);
	                        			pstmt_activity.executeUpdate();
	                        			
	                        			// Counts rows actually inserted; zero later triggers the
	                        			// placeholder activity row.
	                        			++activityRows ;
                        			}
                        			catch (Exception e) { System.out.println("Error on Activity Archive: " + e.toString()); e.printStackTrace(); }
                        			
                        		}
                        		
                        	}
                        
                       
                        

                        
                        // Archive SQL Waits
							HashMap waiter;
							Iterator sess_sqlWaiters;
							Object k,k2;
							// Each key is a SQL hash whose value map holds
							// "stmtStart:stmtEnd:waitEvent" keys mapped to wait time.
							sess_sqlWaiters = Global.sqlWaiters.keySet().iterator();
							
							String stmtStart = "";
							String stmtEnd = "";
							String waitEvent = "";

							   while (sess_sqlWaiters.hasNext() ) { 
								   
								   k = sess_sqlWaiters.next();
								   
								   // For each SQL statement
								   waiter = (HashMap) Global.sqlWaiters.get(k);

								   Iterator waits = waiter.keySet().iterator();

								   
								   while (waits.hasNext() ) {
									   
									   // Key is stmtStart:stmtEnd:waitEvent
									   k2 = waits.next();
									   
									   // For a key "10:200:X" this gives start 10, end 200 and
									   // wait event X.
									   stmtStart =  k2.toString().split(":")[0];
									   stmtEnd = k2.toString().split(":")[1];
									   waitEvent =  k2.toString().split(":")[2];
									   
									   try {
										   pstmt_sqlwait.setString(1,hostName);
										   pstmt_sqlwait.setString(2,waitEvent);
										   pstmt_sqlwait.setString(3,waiter.get(k2).toString());
										   // The statement id comes from the cache; a hash with no
										   // id makes toString throw and only that wait row is
										   // skipped.
										   pstmt_sqlwait.setString(4,sqlHash.get(k.toString()).toString());
										   pstmt_sqlwait.setString(5,stmtStart);
										   pstmt_sqlwait.setString(6,stmtEnd);
										   pstmt_sqlwait.executeUpdate();
									   }
									   catch (Exception e) { System.out.println("Error on SQL Wait Archive: " + e.toString()); }
	
								   }
								   
							   }
							   
							   // Cleared after the loop whether or not each row was stored.
							   Global.sqlWaiters.clear();
						
							   
						// Archive SQL Stats
							
						java.util.Iterator stats = Global.sqlStats.keySet().iterator();
						int rows = 0;
						
						while (stats.hasNext()) {
							Object nextKey = stats.next();
							String sqlHandle;
							String planHandle = "";
							
							sqlStats theStats = Global.sqlStats.get(nextKey);
							
							// Stats keys are "sqlHandle:planHandle"; the handle is bound as the
							// sql_id value and the plan handle goes in sql_plan_handle.
							sqlHandle = nextKey.toString().split(":")[0];
							planHandle = nextKey.toString().split(":")[1];
							
							// Only statements captured this interval are stored unless
							// collectAllSQLStats is set; this reads sqlText, which is why sqlText
							// is cleared only afterwards.
							if (Global.sqlText.containsKey(sqlHandle) == true || Global.collectAllSQLStats == true) {
							
								try {
									pstmt_sqlstats.setString(1, hostName);
									pstmt_sqlstats.setString(2, sqlHandle);
									pstmt_sqlstats.setLong(3, theStats.execution_count);
									// Integer division by 1000 truncates, so 2500999 becomes 2500.
									pstmt_sqlstats.setLong(4, theStats.total_worker_time/1000);
									pstmt_sqlstats.setLong(5, theStats.total_elapsed_time/1000);
									pstmt_sqlstats.setLong(6, theStats.total_physical_reads);
									pstmt_sqlstats.setLong(7, theStats.total_logical_reads);
									pstmt_sqlstats.setLong(8, theStats.total_logical_writes);
									pstmt_sqlstats.setLong(9, theStats.total_clr_time);
									pstmt_sqlstats.setString(10, planHandle);
									pstmt_sqlstats.executeUpdate();			
									rows++;
								}
								catch (Exception e) { 
									System.out.println("[SQL_STATS] Error on Archive [" + e.toString() + "] sql_handle = " + sqlHandle) ;

									// With logging on, each declared field of the failing stats
									// object is printed via reflection; access errors while
									// printing are ignored.
									if (Global.loggingEnabled) {
										try {
											for (Field f : theStats.getClass().getDeclaredFields()) {
											    System.out.println(f.getName() + " - " + f.getType() + " - "+ f.get(theStats));
											}
											
										}
										catch (java.lang.IllegalAccessException iae) {
											
										}

									}
								}
								
							}
							
						}
						
						// Stats and explain plans are dropped whether or not every row was
						// inserted.
						Global.sqlStats.clear();
						Global.explainPlans.clear();
							
						if (Global.loggingEnabled)
							System.out.println("Inserted " + rows + " rows into sqlstats table.");
                                                
                        // No Activity - Archive a NULL Row
                        if (activityRows == 0) {
                                // With no activity this interval, a row with session 0 and sql_id
                                // 0 is written for the host.
                                query = "insert into activity( timeslice, host, sessionid, user,\tdb,\tsql_id, wait_time ) values( current_timestamp(), ?, 0, 'null', 'null', 0, 0 )";
                                PreparedStatement nullActivity = connection.prepareStatement(query);
                                nullActivity.setString(1, hostName);
                                nullActivity.executeUpdate();
                                nullActivity.close();
                        }

                        	// Session and SQL text maps are cleared only after activity and SQL
                        	// stats have read them.
                        	Global.sessions.clear();
                        	Global.sqlText.clear();
							Global.spNames.clear();
						
                        Iterator statusIterator = Global.statusVariables.keySet().iterator();
                        k = null;
				
                        		// Archive Status Variables
                        		while( statusIterator.hasNext() ) {
                        			k = statusIterator.next();
                                                                
                        			// Variables without a statistic id from the constructor are
                        			// skipped; each value is parsed as a double, and a non-numeric
                        			// value throws out of the pass.
                        			if( this.statusVariableNames.containsKey(k) ) {
                				
                        				pstmt_statistics.setString(1, statusVariableNames.get(k).toString().trim() );
                        				pstmt_statistics.setString(2, hostName);
                        				pstmt_statistics.setDouble(3, new Double(Global.statusVariables.get(k).toString()).doubleValue() );
                                                        
                        				pstmt_statistics.executeUpdate();
                        			}
                        		}
                                                
                                // Archive Variable Changes
                        		for (ii=0; ii < Global.modifiedVariables.size() ; ++ii) {
                				
                        			// Entries are "name:new:old"; the old value uses limit -1 so
                        			// "X:8:" yields an empty old value instead of an index error.
                        			String n = Global.modifiedVariables.get(ii).split(":")[0];
                        			String o = Global.modifiedVariables.get(ii).split(":", -1)[2];
                        			String newv = Global.modifiedVariables.get(ii).split(":")[1];
                				
                        			pstmt_variablechanges.setString(1,hostName);
                        			pstmt_variablechanges.setString(2,n);
                        			pstmt_variablechanges.setString(3,newv);
                        			pstmt_variablechanges.setString(4,o);
                				
                        			pstmt_variablechanges.executeUpdate();
                        		}
                                
                                // Cleared only when every change row was written; an error above
                                // leaves the list for the next pass.
                                Global.modifiedVariables.clear();
                                
                                // Session Waits
                                Iterator ks = Global.blockers.keySet().iterator();
                                Object key;
                                
                        		// For key "52:abc:61:def" with value 1200 this stores session 52,
                        		// hash abc, blocking session 61, blocking hash def and wait 1200.
                        		while (ks.hasNext() == true ) {
                        			key = ks.next();
                        			pstmt_sessionwait.setString(1, hostName); 	//hostname
                        			pstmt_sessionwait.setInt(2, new Integer(key.toString().split(":")[0]) ); 				//sessionId
                        			pstmt_sessionwait.setString(3, key.toString().split(":")[1]); 	//sql_hash
                        			pstmt_sessionwait.setInt(4, new Integer(key.toString().split(":")[2]).intValue() ); 	//blocking session id
                        			pstmt_sessionwait.setString(5, key.toString().split(":")[3]); 	//blocking sql hash
                        			pstmt_sessionwait.setInt(6, new Integer(Global.blockers.get(key).toString()).intValue() ); 	//wait time

                        			pstmt_sessionwait.executeUpdate();                				
                        		}
                        		
                        		Global.blockers.clear();
                        		
                        		// FileIO
                        		ks = Global.fileIO.keySet().iterator();
                        		Double[] stats_val;
                        		
                        		while (ks.hasNext()) {
                        			key = ks.next();

                        			String filename = key.toString();
                        			// Array index 5 holds the file type, stored as an int; indexes
                        			// 0 to 4 go to io_wait, reads, writes, KB read and KB written.
                        			stats_val = Global.fileIO.get(key);
                        			
                        			pstmt_fileio.setString(1,hostName);
                        			pstmt_fileio.setString(2,filename);
                        			pstmt_fileio.setInt(3,stats_val[5].intValue());
                        			pstmt_fileio.setDouble(4,stats_val[0]);
                        			pstmt_fileio.setDouble(5,stats_val[1]);
                        			pstmt_fileio.setDouble(6,stats_val[2]);
                        			pstmt_fileio.setDouble(7,stats_val[3]);
                        			pstmt_fileio.setDouble(8,stats_val[4]);
                        			
                        			pstmt_fileio.executeUpdate();
                        			
                        		}
                        		
                        		Global.fileIO.clear();
                        		
                                stmt.close();   
                  
                               
               } catch (Exception e) {
                        // On failure the session, SQL text, procedure name and wait maps are
                        // cleared so the next pass starts without them; other maps not yet cleared
                        // keep their entries for the next pass.
                        System.out.println("Error on Archive! ");
                        System.out.println(e.toString());
                        e.printStackTrace();

                        	 Global.sessions.clear();
                         	Global.sqlText.clear();
							Global.spNames.clear();
    						Global.sqlWaiters.clear();
              }
               finally {
                        // stmt is null if createStatement failed, and any error while closing is
                        // ignored.
                        try { stmt.close(); } catch (Exception e) { }
               }

        }
}
