/*
 * Runs a background thread that samples a PostgreSQL server's active sessions and turns its
 * cumulative statistics into per-interval figures. After connecting, run detects the server
 * version once and picks matching queries for that release. It then loops forever: sample, count
 * each sample by session, SQL text hash and status, sleep, and at each aggregation boundary from
 * timer.isAggInterval compute counter deltas and changed settings. It then calls
 * Global.theArchiver.archive. Results go into static maps on Global that the archiver is handed
 * after they are filled. Baselines are cached on the first pass so the first aggregation has
 * something to diff against.
 */
package com.velvelin.postgres;

import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Callers construct it and call start(); all the work happens in run on this thread, using its own
 * JDBC connection.
 */
class collector extends Thread {

	// Connection to database
	private Connection connection = null;
	private String driverName;
	private String url;
	private String username;
	private String password;
	/**
	 * Pause between samples in milliseconds. It starts at the configured sample rate and is
	 * rescaled after each full aggregation interval, never below 100.
	 */
	private double numMillisecondsToSleep;
	/**
	 * Aggregation interval in minutes, and also the modulus that timer.isAggInterval checks
	 * against the clock minute.
	 */
	private int aggInterval;
	private String servername;	
	/**
	 * True until the first aggregation boundary passes. That first interval is partial, so its
	 * sample count is not used to retune the sleep.
	 */
	private boolean justStarted;
	/**
	 * Set once the baseline database counters and settings have been cached.
	 */
	private boolean cachedStats;
	/**
	 * Setting names whose changes are never reported as modified variables.
	 */
	private Vector<String> excludeVariables;
	

	public collector(String pdriverName, String pUrl, String pUsername,String pPassword, double pNumMillisecondsToSleep, int paggInterval, String pServername) {
  	 this.driverName=pdriverName;
  	 this.url=pUrl;
  	 this.username=pUsername;
  	 this.password=pPassword;
  	 this.numMillisecondsToSleep=pNumMillisecondsToSleep;
  	 this.aggInterval = paggInterval;
  	 this.servername = pServername;
  	 // Publishes the interval in seconds for other components, so 5 minutes gives 300.
  	 Global.aggIntervalSecs = paggInterval*60;
  	 
  	 this.excludeVariables = new Vector();
  	 this.excludeVariables.add("timestamp");
  	
 	}

	
	/**
	 * Never returns normally: the loop is endless, and any exception ends in the finally block,
	 * which exits the JVM.
	 */
	public void run() {

		try {

			/*******************************************************************/
			/* Code to get samples of sessions and waits at a fixed interval   */        
			/*******************************************************************/

			justStarted = true;
			cachedStats = false;
			// Get the Database Connection
			connection=DriverManager.getConnection(url, username, password);

			String key = "";
			// Create an SQL Statement
			Statement statement = connection.createStatement();
			
			// Execute the SQL Statement and get a results set
			ResultSet rset=null;
			// calls and callTime count samples and the milliseconds spent querying them in the
			// current aggregation interval. threadId is this connection's backend pid, which keeps
			// this session out of its own samples.
			int calls = 0;
		    long callTime = 0;
		    int threadId = 0;
		    
		    // Stays 8.0 if the version queries fail, which selects the oldest query variants
		    // below.
		    Double version = 8.0;
		    try {
		    ResultSet inputRow = statement.executeQuery("select setting  from pg_settings where name = 'server_version'");
		    while (inputRow.next()) {
		    	String[] verBits = inputRow.getString(1).split("[^0-9]+");
		    	// The setting is split on runs of non-digits, and major.minor is kept only for
		    	// releases before 10: '9.6.3' becomes 9.6, while '13.4' becomes 13.0.
		    	version = new Double(verBits[0] + (new Integer(verBits[0]) >= 10 || verBits.length < 2 ? "" : "." + verBits[1]));
		    }
		    
		    Global.pgVersion = version;
		    
		    inputRow = statement.executeQuery("select pg_backend_pid()");
		    while (inputRow.next()) {
		    	threadId = inputRow.getInt(1);
		    }
		    
            
            } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    
		    
            System.out.println("Monitoring PostgreSQL Version " + version + " from connection_id " + threadId);
		    
		    // Three activity query variants follow, matching the pg_stat_activity columns of each
		    // release range. Each renames its columns to db, Id, Host, User, State and Info so the
		    // loop reads them the same way. Before 8.4 State is the constant 'f', so every row
		    // counts as Active. Idle sessions are left out by the '<IDLE>' prefix, or from 9.2 by
		    // state = 'active'.
		    PreparedStatement asOld=connection.prepareStatement("select datname as db, procpid as Id, client_addr as Host, usename as User, 'f' as State, current_query as Info from pg_stat_activity where procpid != " + threadId + " and query_start is not null and current_query not like '<IDLE>%'");
		    PreparedStatement asNewOld=connection.prepareStatement("select datname as db, procpid as Id, client_addr as Host, usename as User, waiting as State, current_query as Info from pg_stat_activity where procpid != " + threadId + " and current_query not like '<IDLE>%'");
		    PreparedStatement asNew=connection.prepareStatement("select datname as db, pid as Id, client_addr as Host, usename as User, state as State, query as Info from pg_stat_activity where pid != " + threadId + " and state = 'active'");
		    
		    // Database statistics variants return the same 18 columns. Counters a release lacks
		    // are zero: conflict counters before 9.1, tuple counters before 8.3. size_mb is whole
		    // megabytes by integer division.
		    PreparedStatement psDBStats83=connection.prepareStatement("select datid, datname, numbackends, xact_commit, xact_rollback, blks_read, blks_hit, tup_returned, tup_fetched, tup_inserted, tup_updated, tup_deleted, 0 as \"confl_tablespace\", 0 as \"confl_lock\", 0 as \"confl_snapshot\", 0 as \"confl_bufferpin\", 0 as \"confl_deadlock\", pg_database_size(datid)/(1024*1024) as \"size_mb\" FROM pg_stat_database");
		    PreparedStatement psDBStatsLegacy=connection.prepareStatement("select datid, datname, numbackends, xact_commit, xact_rollback, blks_read, blks_hit, 0 as \"tup_returned\", 0 as \"tup_fetched\", 0 as \"tup_inserted\", 0 as \"tup_updated\", 0 as \"tup_deleted\", 0 as \"confl_tablespace\", 0 as \"confl_lock\", 0 as \"confl_snapshot\", 0 as \"confl_bufferpin\", 0 as \"confl_deadlock\", pg_database_size(datid)/(1024*1024) as \"size_mb\" FROM pg_stat_database");
		    PreparedStatement psDBStatsNew=connection.prepareStatement("select db.datid as \"datid\", db.datname as \"datname\", db.numbackends as \"numbackends\", db.xact_commit as \"xact_commit\", db.xact_rollback as \"xact_rollback\", db.blks_read as \"blks_read\", db.blks_hit as \"blks_hit\", db.tup_returned as \"tup_returned\", db.tup_fetched as \"tup_fetched\", db.tup_inserted as \"tup_inserted\", db.tup_updated \"tup_updated\", db.tup_deleted \"tup_deleted\", slave.confl_tablespace as \"confl_tablespace\", slave.confl_lock as \"confl_lock\", slave.confl_snapshot as \"confl_snapshot\", slave.confl_bufferpin as \"confl_bufferpin\", slave.confl_deadlock as \"confl_deadlock\", pg_database_size(db.datid)/(1024*1024) as \"size_mb\" FROM pg_stat_database db JOIN pg_stat_database_conflicts slave ON db.datid=slave.datid");
		    // Full settings list, used both for the baseline and for change detection at each
		    // aggregation.
		    PreparedStatement psVars=connection.prepareStatement("select name, setting from pg_settings");
		    
			while (true) { 
				
				
				// Start of the timed part of the pass; the sleep below is not counted in callTime.
				long start =  System.currentTimeMillis();
				
				// Get raw samples
				if (version >= 9.2d) {
		            rset=asNew.executeQuery();
		        } else if (version >= 8.4d) {
		            rset=asNewOld.executeQuery();
		        } else {
		        	rset=asOld.executeQuery();
		        }

				// Aggregate sampled rows into the session and SQL maps
				while (rset.next()) {
                    
                    // Build up activity grouped by Session and SQL Statement
					HashMap nullMap = new HashMap();
					// nullMap and nullSessionMap are fresh for each row and are stored only when
					// this row's SQL hash or session key is new, so no two keys share one map.
					HashMap nullSessionMap = new HashMap();
                    String statusCode = "Active";
					// Only the 8.4 to 9.1 query can yield Waiting, when its waiting column is
					// anything other than 'f'. The 9.2+ query already returns only 'active' rows.
					if (! rset.getString("State").equals(version >= 9.2d ? "active" : "f") ) {
                        statusCode = "Waiting";
                    }
					String sql = rset.getString("Info");
					// SQL text is keyed by String.hashCode. Null text keeps 0 and is never
					// counted, and different texts with equal hashes share one key.
					int sqlKey = 0;
					if (sql!=null) {
						sqlKey = sql.hashCode();
                    }
                    
					// The session key is backend pid plus database, for example '4242:sales'.
					key = rset.getString("Id") + ":" + rset.getString("db");
					
					// Descriptive entries are set only when the session is first seen; later rows
					// add SQL counts to the same map.
					if (! Global.sessions.containsKey(key)) {
						nullSessionMap.put("User",rset.getString("User"));
	                    nullSessionMap.put("Host",rset.getString("Host")!=null?rset.getString("Host"):"N/A");
	                    if (rset.getString("db") != null) {
	                    	nullSessionMap.put("db",rset.getString("db"));
	                    } else {
	                    	nullSessionMap.put("db","");
	                    }
						Global.sessions.put(key,nullSessionMap);
					}
					// Process excluded waits states - Basically if the status matches one of the models settings its not collected
					if (! Global.excludedWaitStates.containsKey(statusCode)) {

						// Store the SQL="hashcode",SQL in a global map for lookup
						if (sql!=null && ! Global.sqlText.containsKey(sqlKey)) {
							// Text is stored once per hash and cut to 32767 characters.
							Global.sqlText.put(sqlKey,Utils.truncText(sql,32767));
                        }

						// statusCode is never null here, so this test only skips rows without SQL
						// text.
						if (sql!=null && statusCode!=null) {
							// Build up a Map of Sessions and their SQL's counts of Samples
							HashMap sessionMap = (HashMap) Global.sessions.get(key);
							// Increase count if already seen
							if (sessionMap.containsKey(sqlKey)) {
								// A count starts as the String '1' and becomes an Integer once
								// incremented, so it is read through toString: '1', then 2, then
								// 3.
								Integer ic = new Integer(sessionMap.get(sqlKey).toString());
								sessionMap.put(sqlKey, ic + 1); 
							} else {
								sessionMap.put(sqlKey,"1");
                            }
				
							// Store the SQL by wait state (so we can do top wait_time by SQL per snapshot sql_id)
							if (Global.sqlWaiters.containsKey(sqlKey)){
									// Same counting scheme as the session map, but keyed by status
									// under each SQL hash, for example {Active=3, Waiting=1}.
									HashMap sqlMap = (HashMap) Global.sqlWaiters.get(sqlKey);
									if (sqlMap.containsKey(statusCode)) { 
										sqlMap.put(statusCode,new Integer(sqlMap.get(statusCode).toString())+1);
										Global.sqlWaiters.put(sqlKey,sqlMap);
									} else {
										sqlMap.put(statusCode,"1");
										Global.sqlWaiters.put(sqlKey,sqlMap);
									}
							} else {
								nullMap.put(statusCode,"1");
								Global.sqlWaiters.put(sqlKey,nullMap);
							}
							// The map was already changed in place; this put stores the same
							// object back.
							Global.sessions.put(key,sessionMap);
						}
					}
				}
                
                // Track how long it takes to get a sample
				long totalTime = System.currentTimeMillis() - start;
				// One call per loop pass. The retuning below treats aggInterval*60 calls, one per
				// second, as the target.
				calls++;
				callTime = callTime + totalTime;
				
				// Cache initial values from database
				if (justStarted && ! cachedStats) {

					// Runs on the first loop pass only. cachedStats stays true afterwards, and
					// later baselines come from the aggregation block.
					ResultSet rsTmp=null;
                    
					// 9.1+ joins the conflicts view, and older servers use the zero-filled
					// variants.
					if (version >= 9.1d) {
			        	rsTmp = psDBStatsNew.executeQuery();
			        } else if (version >= 8.3d) {
			        	rsTmp = psDBStats83.executeQuery();
			        } else {
			        	rsTmp = psDBStatsLegacy.executeQuery();
			        }
					
					// Cache values for global System Status values
					 while (rsTmp.next()) {
						 
						 // Fixed layout shared with the delta code below: index 0 is the name, 1
						 // backends, 2 to 15 cumulative counters and 16 size in MB.
						 String[] stats = new String[17];
						 stats[0] = rsTmp.getString("datname");
						 stats[1] = rsTmp.getString("numbackends");
						 stats[2] = rsTmp.getString("xact_commit");
						 stats[3] = rsTmp.getString("xact_rollback");
						 stats[4] = rsTmp.getString("blks_read");
						 stats[5] = rsTmp.getString("blks_hit");
						 stats[6] = rsTmp.getString("tup_returned");
						 stats[7] = rsTmp.getString("tup_fetched");
						 stats[8] = rsTmp.getString("tup_inserted");
						 stats[9] = rsTmp.getString("tup_updated");
						 stats[10] = rsTmp.getString("tup_deleted");
						 stats[11] = rsTmp.getString("confl_tablespace");
						 stats[12] = rsTmp.getString("confl_lock");
						 stats[13] = rsTmp.getString("confl_snapshot");
						 stats[14] = rsTmp.getString("confl_bufferpin");
						 stats[15] = rsTmp.getString("confl_deadlock");
						 stats[16] = rsTmp.getString("size_mb");
						
						 // Keyed by datid, the same key the aggregation block uses to find the
						 // previous values.
						 Global.lastDBStats.put(rsTmp.getLong("datid"), stats);
		             }
		          
		           // rset can be reused here because the activity result it held has already been
		           // read to the end.
		           rset = psVars.executeQuery();

		             while (rset.next()) {
		            	 Global.lastVariables.put(rset.getString(1), rset.getString(2));
		             }
					cachedStats = true;
				}
			
				// sleep for settings
				Thread.sleep((int) numMillisecondsToSleep);

				
				// Aggregate and archive at each agg interval
				if (timer.isAggInterval(aggInterval,1)) {
					
					if (Global.loggingEnabled) {
						// Prints the average sample time in milliseconds, so 300 samples taking
						// 4500 ms average 15.
						System.out.println("Sample Count: " + calls + " Sample Time: " + callTime + " / " + Utils.toTwoDP((double) callTime/calls));
					}
					
				    // Check spacing of samples was >= what user asked for vs how many samples we got
					if (calls != aggInterval*60 && ! justStarted) {
						// Rescales the sleep by the ratio of samples taken to the one-per-second
						// target. With aggInterval 5 the target is 300, so 240 samples at 1000 ms
						// give 800 ms and 360 samples give 1200 ms. The result is floored at 100
						// ms.
						numMillisecondsToSleep =  (double) calls/(aggInterval*60)*numMillisecondsToSleep;
						if (numMillisecondsToSleep < 100) {
							numMillisecondsToSleep = 100;
						}
						if (Global.loggingEnabled) {
							System.out.println("Sampling Interval Changed. New Interval = " + (int) numMillisecondsToSleep);
						}
					}
					// From here on every interval is full, so its count is compared. The counters
					// restart for the new interval.
					justStarted = false;
					calls = 0;
					callTime = 0;
					
					// Sum of the commit deltas across databases, published below as the Execute
					// status value.
					Long executions = new Long(0);
					ResultSet rsTmp=null;
                    
					if (version >= 9.1d) {
			        	rsTmp = psDBStatsNew.executeQuery();
			        } else if (version >= 8.3d) {
			        	rsTmp = psDBStats83.executeQuery();
			        } else {
			        	rsTmp = psDBStatsLegacy.executeQuery();
			        }
					
					// Cache values for global System Status values
		            while (rsTmp.next()) {
		            	
		            	// A database with no baseline, such as one created since the last pass,
		            	// gives no delta this time and only gets a baseline below.
		            	if (Global.lastDBStats.containsKey(rsTmp.getLong("datid"))) {
		            		// Have previous values
		            		String[] stats = Global.lastDBStats.get(rsTmp.getLong("datid"));

		            		
		            		// Compute deltas against the previous values
		            		stats[0] = rsTmp.getString("datname");
		            		// The backend count and size are current values and are not diffed.
		            		// Every other counter goes to Utils.diff with the current value first
		            		// and the previous value second.
		            		stats[1] = rsTmp.getString("numbackends");
		            		stats[2] = Utils.diff(rsTmp.getString("xact_commit"),stats[2]);
		            		stats[3] = Utils.diff(rsTmp.getString("xact_rollback"),stats[3]);
		            		stats[4] = Utils.diff(rsTmp.getString("blks_read"),stats[4]);
		            		stats[5] = Utils.diff(rsTmp.getString("blks_hit"),stats[5]);
		                    stats[6] = Utils.diff(rsTmp.getString("tup_returned"),stats[6]);
		                    stats[7] = Utils.diff(rsTmp.getString("tup_fetched"),stats[7]);
		                    stats[8] = Utils.diff(rsTmp.getString("tup_inserted"),stats[8]);
		                    stats[9] = Utils.diff(rsTmp.getString("tup_updated"),stats[9]);
		                    stats[10] = Utils.diff(rsTmp.getString("tup_deleted"),stats[10]);
		                    
		                    stats[11] = Utils.diff(rsTmp.getString("confl_tablespace"),stats[11]);
		                    stats[12] = Utils.diff(rsTmp.getString("confl_lock"),stats[12]);
		                    stats[13] = Utils.diff(rsTmp.getString("confl_snapshot"),stats[13]);
		                    stats[14] = Utils.diff(rsTmp.getString("confl_bufferpin"),stats[14]);
		                    stats[15] = Utils.diff(rsTmp.getString("confl_deadlock"),stats[15]);
		                    
		                    stats[16] = rsTmp.getString("size_mb");

		                     // Store the deltas for this interval
		            		Global.dbStats.put(rsTmp.getLong("datid"),stats);
		            		
		            		// Get total executions
		            		executions += Long.parseLong(stats[2]);
		            	}
		            	
		            	// A new array is needed because the old one now holds deltas and belongs
		            	// to dbStats. Overwriting it would change the values about to be archived.
		            	// This raw snapshot becomes the baseline for the next interval.
		            	String[] stats = new String[17];
		                stats[0] = rsTmp.getString("datname");
		                stats[1] = rsTmp.getString("numbackends");
		                stats[2] = rsTmp.getString("xact_commit");
		                stats[3] = rsTmp.getString("xact_rollback");
		                stats[4] = rsTmp.getString("blks_read");
		                stats[5] = rsTmp.getString("blks_hit");
		                stats[6] = rsTmp.getString("tup_returned");
		                stats[7] = rsTmp.getString("tup_fetched");
		                stats[8] = rsTmp.getString("tup_inserted");
		                stats[9] = rsTmp.getString("tup_updated");
		                stats[10] = rsTmp.getString("tup_deleted");
		                
		                stats[11] = rsTmp.getString("confl_tablespace");
		                stats[12] = rsTmp.getString("confl_lock");
		                stats[13] = rsTmp.getString("confl_snapshot");
		                stats[14] = rsTmp.getString("confl_bufferpin");
		                stats[15] = rsTmp.getString("confl_deadlock");
		                stats[16] = rsTmp.getString("size_mb");
		                
		                Global.lastDBStats.put(rsTmp.getLong("datid"), stats);
		            }
		            
		            // Only databases with a baseline contribute, so if none had one this stays
		            // '0'.
		            Global.statusVariables.put("Execute",executions.toString());
		            
		             rset = psVars.executeQuery();

		             while (rset.next()) {
		            	 // Each setting's text is compared with the previous pass. A change is
		            	 // recorded as 'name:new:old', for example 'work_mem:8192:4096', unless
		            	 // the name is excluded.
		            	 if (! rset.getString(2).equals(Global.lastVariables.get(rset.getString(1)).toString())) {
		            		 if (! this.excludeVariables.contains(rset.getString(1))) {
		            			 Global.modifiedVariables.addElement(rset.getString(1) + ":" + rset.getString(2) + ":" + Global.lastVariables.get(rset.getString(1)).toString());
		            		 }
		            	 }
		            	 // The baseline is updated for every setting, changed or not, so each
		            	 // change is reported once.
		            	 Global.lastVariables.put(rset.getString(1), rset.getString(2));
		             }
		            
		            
					Date newDate =  new Date();
					newDate.setTime(System.currentTimeMillis());

				    System.out.println("Agg Interval: " + newDate.toString());
					// Archiving comes last, after dbStats, the Execute value and the modified
					// variables for this interval are in place. It is a direct call, so sampling
					// pauses until it returns.
					Global.theArchiver.archive(servername);


				}
				
	    	    // Closes whichever result set rset last pointed at: the activity samples, or the
	    	    // settings list on aggregation passes.
	    	    rset.close();
			}
		
		} catch(Exception e) {
			// Any SQL, sleep or archive failure in the loop ends up here.
			System.out.println("Error in Collector");
			System.out.println("-----------------");
			System.out.println(e.toString());
			e.printStackTrace();
			
			// If the connection is closed, this waits a minute and calls run again on this same
			// thread. That call reconnects and, because justStarted and cachedStats are reset at
			// its start, takes fresh baselines. The nested run ends in its own finally. If the
			// connection is still open, no retry is made.
			try {
				// Check connection
				if (connection.isClosed()) {
					Date newDate = new Date();
					newDate.setTime(System.currentTimeMillis());
					System.out.println(newDate.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
					// Sleep for a minute before retrying
					Thread.sleep((1000*60));
					run();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
		} finally {		
			// Runs whenever run ends and exits the whole JVM with status -1, which also stops the
			// archiver and any OS collector threads.
			Date newDate = new Date();
			System.out.println("Stopping Collector at: " + newDate.toString());
			// Stop All threads - we've hit an issue
	        System.exit(-1);
		}
	}

}
