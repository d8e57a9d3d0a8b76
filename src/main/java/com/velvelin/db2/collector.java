/*
 * Samples DB2 snapshot table functions from a dedicated thread and folds each sample into shared
 * maps on Global. These maps hold per-session descriptors and statement counts, statement text
 * keyed by its hashCode, per-statement state counts and blocker counts. On the first pass after
 * entering run it caches baseline database status values, configuration values and dynamic SQL
 * counters. At each boundary reported by timer.isAggInterval it turns cumulative values into
 * deltas against those baselines, records changed configuration entries and calls
 * Global.theArchiver.archive. The sleep between samples is rescaled so each window holds about
 * aggInterval*60 samples, and any exception triggers a 60 second wait and a restart of run on the
 * same thread.
 */
package com.velvelin.db2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * Apart from the constructor, the fields are read and written only by run on this thread, and one
 * instance serves one monitored connection.
 */
class collector extends Thread
{

  private Connection connection = null;
  private  String driverName; 
  private  String url; 
  private  String username; 
  private  String password;
  /**
   * Stored as a double so rescaling multiplies without integer truncation; it is cast to int only
   * when passed to sleep.
   */
  private  double numMillisecondsToSleep;
  private int aggInterval;
  private String servername;
  /**
   * True until the first aggregation boundary has been handled; while set, the sample count is not
   * used to rescale the sleep.
   */
  private boolean justStarted;
  /**
   * Marks that the baselines have been loaded during this entry to run.
   */
  private boolean cachedStats;
  

  public collector(String drivername, String url, String user, String password, double numMillisecondsToSleep, int aggInterval, String servername)
  {
    this.driverName = drivername; 
    this.url = url; 
    this.username = user; 
    this.password = password;
    this.numMillisecondsToSleep = numMillisecondsToSleep;
    this.aggInterval = aggInterval;
    this.servername = servername;
    // Publishes the window length in seconds, e.g. aggInterval 5 gives 300.
    Global.aggIntervalSecs = aggInterval * 60;

  }

  public void run()
  { 

    try 
      {  
	// Reset on every entry to run, including the restart after a lost connection, so baselines are
	// reloaded on the new connection and the first window after a restart is never used for
	// rescaling.
	justStarted = true;
	cachedStats = false;
	
        connection = DriverManager.getConnection(url, username, password);       

	String sqlStatement = "";
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	int aggCount = 0;

	// The probe returns rows only when statement monitoring yields both text and start time; no
	// rows is taken to mean the monitor switches are off, and the process exits with setup advice.
	boolean notAllMonitorsOn = true ;
	// VERIFY MONITOR FLAGS
	String quickQuery = "SELECT STMT_TEXT, STMT_START FROM " +
                            "TABLE (SNAPSHOT_STATEMENT (''," +
                            " - 1)) AS SS " +
                            "WHERE STMT_TEXT IS NOT NULL " +
                            "AND STMT_START IS NOT NULL";
	Statement stmt = connection.createStatement();
	rs = stmt.executeQuery(quickQuery);
	while (rs.next())
          {
            notAllMonitorsOn = false;
          }

	if (notAllMonitorsOn)
	  {
	    System.out.println("[Agent Error] The following monitor flags need to be switched on. ( BUFFERPOOL, LOCK, SORT, STATEMENT, TABLE, TIMESTAMP, UOW ).");
	    System.out.println("[Info] You can enable the monitoring switches by the following commands:\nupdate dbm cfg using dft_mon_uow on;\nupdate dbm cfg using dft_mon_stmt on;\nupdate dbm cfg using dft_mon_timestamp on;\nupdate dbm cfg using dft_mon_lock on;\nupdate dbm cfg using dft_mon_bufpool on;\nupdate dbm cfg using dft_mon_table on;\nupdate dbm cfg using dft_mon_sort on;\n");
	    System.out.println("[Agent Stopping]");
	    System.exit(1);
	  }

        // The collector's own application id is fetched so the session query can leave out the
        // collector's own statement.
        String collectorAppId = "";
        sqlStatement = "select application_id() as appl_id from sysibm.sysdummy1";
        rs = stmt.executeQuery(sqlStatement);
        while (rs.next())
          {
            collectorAppId = rs.getString(1);
          }

	// Database-level snapshot; only its first row is read, as column name to value.
	PreparedStatement sysStats = connection.prepareStatement("select * from TABLE(SNAP_GET_DB('', -2))");

	// active statements of all sessions except the collector's own
	sqlStatement = "SELECT STMT_TEXT AS \"Info\", " +
                        "BLOCKING_CURSOR  AS \"blocker\", " +
                        "( CASE WHEN APPL_STATUS = 'UOWEXEC' THEN CAST( " +
                            "STMT_OPERATION AS VARCHAR( 22 ) ) " +
                         "ELSE CAST( APPL_STATUS AS VARCHAR( 22 ) ) END ) " +
                         "AS \"State\", " +
                         "SA.AGENT_ID AS \"Id\", " +
                         "APPL_NAME AS \"Program\", " +
                         "EXECUTION_ID AS \"User\", " +
                         "CLIENT_NNAME AS \"Host\", " +
			 "SA.DB_NAME as \"db\" " +
                         "FROM TABLE( SNAP_GET_STMT( '',-2 ) ) AS SS, " +
                         "TABLE( SNAP_GET_APPL_INFO( '',-2 ) ) AS SA " +
                         "WHERE STMT_STOP IS NULL " +
                         "AND SA.APPL_ID != '"+ collectorAppId + "' " +
                         "AND SS.AGENT_ID = SA.AGENT_ID";

        // Sampled every loop: statements still running (STMT_STOP IS NULL) joined to application
        // info on agent id.
        PreparedStatement psStmt = connection.prepareStatement(sqlStatement);

        // Cumulative dynamic SQL counters; columns 2 to 8 are read into a seven-element Long array
        // in select order and keyed by the hashCode of the statement text.
        PreparedStatement ps6Stmt = connection.prepareStatement("select STMT_TEXT, NUM_EXECUTIONS, TOTAL_EXEC_TIME, TOTAL_USR_CPU_TIME, NUM_COMPILATIONS, ROWS_READ, ROWS_WRITTEN, STMT_SORTS from TABLE( snapshot_dyn_sql('',-2) ) where TOTAL_EXEC_TIME > 0");

	// The partition number is prefixed to each parameter name, so the same parameter on different
	// partitions becomes a separate key.
	sqlStatement = "select '(' CONCAT CAST( DBPARTITIONNUM as CHAR ) CONCAT ') ' CONCAT NAME, VALUE from SYSIBMADM.DBCFG";
	PreparedStatement varStmt = connection.prepareStatement(sqlStatement);

	// Runs until an exception: take one sample, load baselines once, sleep, then aggregate if a
	// boundary has been reached.
	while (true)
	  {

	    // get status/wait event data
	    rs = psStmt.executeQuery();

	    while (rs.next())
	      {
		HashMap t = new HashMap();
	        HashMap statementTable = new HashMap();
                // Key combines agent id and database, e.g. agent 57 on DB1 gives "57:DB1"; a null
                // db gives "57:null".
                String processKey = rs.getString("Id") + ":" + rs.getString("db");

		// The descriptor is stored once per key, with a null host or db stored as ""; later
		// samples add to the existing map.
		if (! Global.sessions.containsKey(processKey))
		  {

		     t.put("User", rs.getString("User")); // username
		     if ( rs.getString("Host") != null)
		       t.put("Host", rs.getString("Host"));
		     else
		       t.put("Host", "");

		     t.put("Program", rs.getString("Program")); // program name
		     if ( rs.getString("db") != null)
		       t.put("db", rs.getString("db"));
		     else
		       t.put("db", "");
		     Global.sessions.put(processKey, t);
		  }

		// Cache SQL text by its hash code
		if ( rs.getString("Info") != null)
		  {
		    // Other maps refer to a statement by this Integer hash; texts with equal hashes share
		    // one slot, and the first text seen is kept.
		    if (!Global.sqlText.containsKey(rs.getString("Info").hashCode()))
		      {
			Global.sqlText.put(rs.getString("Info").hashCode(), rs.getString("Info"));
		      }
		  }


		// Rows lacking text or state are skipped only after the session has been registered, so
		// such sessions appear without statement counts.
		if ( rs.getString("Info") == null || rs.getString("State")  == null ) 
		  continue;

		// SQL To Session
		t = (HashMap) Global.sessions.get(processKey); 
		// The session map mixes String descriptor keys with Integer hash keys. A first sighting
		// stores the String "1" and later ones store Integers, so counts are read back through
		// toString: "1", then 2, then 3.
		if (t.containsKey(rs.getString("Info").hashCode()))
		  {
		    Integer nn = new Integer(t.get(rs.getString("Info").hashCode()).toString());
		    t.put(rs.getString("Info").hashCode(), nn.intValue() + 1);
		  }
		else
		  t.put(rs.getString("Info").hashCode() , "1");


		// SQL Waiters
		if (Global.sqlWaiters.containsKey(rs.getString("Info").hashCode()))
		  {
		    // Maps each state (the statement operation while the unit of work executes, otherwise
		    // the application status) to the number of samples seen in it, with the same "1" then
		    // Integer pattern.
		    statementTable = Global.sqlWaiters.get(rs.getString("Info").hashCode());
		    if (statementTable.containsKey(rs.getString("State")))
		      {
		        Integer nn = new Integer(statementTable.get(rs.getString("State")).toString());
			statementTable.put(rs.getString("State"), nn.intValue() + 1);
			Global.sqlWaiters.put(rs.getString("Info").hashCode(), statementTable);
		      }
		    else
		      {
			statementTable.put(rs.getString("State"), "1");
			Global.sqlWaiters.put(rs.getString("Info").hashCode(), statementTable);
		      }

		  }
		else 
		  {
		    statementTable.put(rs.getString("State"), "1");
		    Global.sqlWaiters.put(rs.getString("Info").hashCode(), statementTable);
		  }

		// getInt returns 0 for SQL NULL, so only a nonzero blocking cursor value is counted, keyed
		// as agent:hash:blocker, e.g. "57:-1234:1".
		if (rs.getInt("blocker") != 0)
		  {
		    String key = rs.getString("Id") + ":" +  rs.getString("Info").hashCode() + ":" + rs.getString("blocker");
		    if (Global.blockers.containsKey(key))
		      {
		        Global.blockers.put(key, Global.blockers.get(key).intValue() + 1);
		      } 
		    else
		      {
		        Global.blockers.put(key, 1);
		      }
		  }

		// SQL to Session
		Global.sessions.put(processKey, t);



	      }
	    // Counts every sample, even one that returned no rows.
	    aggCount ++;
	    // Runs after the first sample of each entry to run, so the first window's deltas are
	    // measured from this point.
	    if (justStarted && ! cachedStats) 
	      {
		// cache system variables
		rs = sysStats.executeQuery();
		if (rs != null)
		  {
		    // Advances to the first row unconditionally; the column loop reads that row.
		    rs.next();
		    ResultSetMetaData md = rs.getMetaData();
		    int cols = md.getColumnCount();
		    for (int i = 1; i < cols+1; i++)
		      {
			Global.lastStatusVariables.put(md.getColumnName(i), rs.getString(i));
		      }

		  }
		// cache configuration variables
		rs = varStmt.executeQuery();
		while (rs.next())
		  {
		    Global.lastVariables.put(rs.getString(1), rs.getString(2));
		  }


		// cache sql stats
		rs = ps6Stmt.executeQuery();
		while (rs.next())
		  {
		    // Index 0 executions, 1 total exec time, 2 user CPU, 3 compilations, 4 rows read, 5
		    // rows written, 6 sorts.
		    Long[] lngno = new Long[7];
		    lngno[0] = rs.getLong(2);
		    lngno[1] = rs.getLong(3);
		    lngno[2] = rs.getLong(4);
		    lngno[3] = rs.getLong(5);
		    lngno[4] = rs.getLong(6);
		    lngno[5] = rs.getLong(7);
		    lngno[6] = rs.getLong(8);
		    Global.lastSqlStats.put(rs.getString(1).hashCode(), lngno);
		    
		  }
		if (Global.loggingEnabled)
		  System.out.println("SQLStats Size = " + Global.lastSqlStats.size());


		cachedStats = true;
	      }

              // Sleep follows sampling, so one sample period is the query time plus this sleep.
              sleep( (int) numMillisecondsToSleep);

                // Uses timer slot 1 to remember the last boundary handled.
                if (timer.isAggInterval(aggInterval, 1))
		  { // do Aggregate Interval stuff

		    if (Global.loggingEnabled)
		      System.out.println("Sample Count = " + aggCount);

		    // With aggInterval 1 the target is 60 samples; if 45 were taken at 1000 ms the sleep
		    // becomes 45/60*1000 = 750 ms. More than 60 samples lengthens it, and 100 ms is the
		    // floor.
		    if ( aggCount != aggInterval*60 && ! justStarted)
		      {
			numMillisecondsToSleep =  ((double) aggCount / (aggInterval*60) ) * numMillisecondsToSleep;
			 
			if (numMillisecondsToSleep < 100)
			  numMillisecondsToSleep = 100.0; // shortest interval is 100 millisec

			if (Global.loggingEnabled)
			  System.out.println("Sampling Interval Changed. New Interval = " + (int) numMillisecondsToSleep );
		      }


		    justStarted = false;

		    aggCount = 0;

		    // get system status variables 
		    rs = sysStats.executeQuery();
		    if (rs != null)
		      {
			rs.next();
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			for (int i = 1; i < cols+1; i++)
			  {
			    try 
			      {

				// Only columns listed in Global.statusVariableTypes are published. For "CUM"
				// columns, baseline 1000 and current 1250 give "250"; a negative difference
				// publishes the raw current value. The baseline is replaced in both cases.
				if (Global.statusVariableTypes.containsKey(md.getColumnName(i)))
				  {
				    if (Global.statusVariableTypes.get(md.getColumnName(i)).equals("CUM"))
				      {
					Long temp1 = new Long(rs.getString(i));
					Long temp2 = new Long(Global.lastStatusVariables.get(md.getColumnName(i)).toString());
					Long getVal = temp1 - temp2;
					if ( getVal < 0)
					  Global.statusVariables.put(md.getColumnName(i), rs.getString(i));
					else
					  Global.statusVariables.put(md.getColumnName(i), getVal.toString());
				      }
				    else
				      Global.statusVariables.put(md.getColumnName(i), rs.getString(i));
				    // A value that does not parse skips this line, so that column's baseline keeps
				    // its old value.
				    Global.lastStatusVariables.put(md.getColumnName(i), rs.getString(i));
				  }
			      }
			    catch (NumberFormatException e)
			      { System.out.println("Number Format Exception In Statistics " + md.getColumnName(i));}

			  }

		      }

		    rs = varStmt.executeQuery();
		    // see if anything has been modified
		    while (rs.next())
		      {
			// A changed value, including a change to or from null, appends "name:new:old" with
			// nulls written as ""; a parameter first seen here is reported with an empty old
			// value.
			if (! Objects.equals(rs.getString(2), Global.lastVariables.get(rs.getString(1))))
			  {
			    Global.modifiedVariables.addElement(rs.getString(1) + ":" + Objects.toString(rs.getString(2), "") + ":" + Objects.toString(Global.lastVariables.get(rs.getString(1)), ""));
			  }
			Global.lastVariables.put(rs.getString(1), rs.getString(2));

		      }

		    Date date = new Date();
		    date.setTime(System.currentTimeMillis());

		    System.out.println("Agg Interval: " + date.toString());

		    // collect SQL stats
		    if (Global.collectDB2SQLStats)
		      {
			rs = ps6Stmt.executeQuery();
			while (rs.next())
			  {
			    Long[] lngno = new Long[7];
			    lngno[0] = rs.getLong(2);
			    lngno[1] = rs.getLong(3);
			    lngno[2] = rs.getLong(4);
			    lngno[3] = rs.getLong(5);
			    lngno[4] = rs.getLong(6);
			    lngno[5] = rs.getLong(7);
			    lngno[6] = rs.getLong(8);
			    // Known statements publish deltas only if executions, or rows read plus written,
			    // increased; new statements publish their full cumulative counters.
			    Integer hcode = rs.getString(1).hashCode();
			    if (Global.lastSqlStats.containsKey(hcode))
			      {
			        // The stored baseline array is overwritten with the delta, which sqlStats can
			        // keep because lastSqlStats is then pointed at the new lngno array.
			        Long temploa[] = Global.lastSqlStats.get(hcode);
			        temploa[0] = rs.getLong(2) - temploa[0];
			        temploa[1] = rs.getLong(3) - temploa[1];
			        temploa[2] = rs.getLong(4) - temploa[2];
			        temploa[3] = rs.getLong(5) - temploa[3];
			        temploa[4] = rs.getLong(6) - temploa[4];
			        temploa[5] = rs.getLong(7) - temploa[5];
			        temploa[6] = rs.getLong(8) - temploa[6];


				// Only Add if there is a change 
			        if (temploa[0] > 0 || (temploa[4] + temploa[5]) > 0)
			          Global.sqlStats.put(hcode, temploa);
			      }
			    else
			      {
				Global.sqlStats.put(hcode, lngno);
			      }
			    Global.lastSqlStats.put(hcode, lngno);
			  }

		      }
		    // Hands the window's aggregates to the archiver under this server's name.
		    Global.theArchiver.archive(servername);
		  }





	    // cleanup
	    rs.close();
	    // rs here is whichever query ran last in this iteration.
	    rs = null;


	  }

      } //end try

      catch (Exception e) 
	{
	  System.out.println("Error in Collector");
	  System.out.println("-----------------");
	  System.out.println(e.toString());
	  e.printStackTrace();

	  // Recovery waits 60 s, closes the old connection while ignoring errors, and calls run again
	  // on the same thread, which resets the first-pass flags. If this block throws, the trace is
	  // printed and finally runs.
	  try
	    {
	     Date date = new Date();
	     date.setTime(System.currentTimeMillis());
	     System.out.println(date.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
	     sleep(60000);
	     try { connection.close(); } catch (Exception e2) { }
	     run();
	    }
	  catch (Exception ez)
	    {
		ez.printStackTrace();
	    }

	}
	finally
	{
	  // Runs whenever this invocation of run leaves, including after a nested retry returns or
	  // throws, and ends the JVM with status 1.
	  Date date = new Date();
	  System.out.println("Stopping Collector at: " + date.toString());
	  System.exit(1);
	}
  } // end run

}
