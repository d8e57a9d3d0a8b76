/*
 * Runs as a thread that polls a Sybase ASE server over JDBC until the process ends. It first
 * checks that the login holds mon_role and that four monitoring configuration properties are on,
 * then caches wait event descriptions. Its loop snapshots the wait event, blocker and SQL text of
 * every other session into static Global maps, counting how often each statement and wait label is
 * seen. At startup and at the end of each aggregation interval it reads sp_sysmon counters and
 * configuration values, records changes and calls the archiver. The sleep between passes is
 * rescaled so that each interval holds about aggInterval * 60 samples.
 */
package com.velvelin.sybase;

import com.velvelin.utils.stringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds only the connection and sampling state; everything collected is written to static Global
 * fields.
 */
class collectorASE extends Thread {
    private Connection connection=null;
	private String driverName;
	private String url;
	private String username;
	private String password;
    /**
     * Pause between passes in milliseconds, kept as a double because the interval step scales it
     * by a fraction, with a floor of 100 once rescaled.
     */
    private double numMillisecondsToSleep;
    /**
     * Aggregation interval in minutes; the loop aims at aggInterval * 60 samples per interval,
     * e.g. 5 gives 300.
     */
    private int aggInterval;
    private String servername;
    /**
     * Stays true until the first interval ends, so the sample count of that partial interval does
     * not rescale the sleep.
     */
    private boolean justStarted;
    /**
     * Set once the sp_sysmon and configuration baselines are read, so they are read on the first
     * pass only.
     */
    private boolean cachedStats;
    
    public collectorASE(String DriverName, String URL, String Username, String Password, double NumMillisecondsToSleep, int AggInterval, String ServerName)
    {
        driverName = DriverName;
        url = URL;
        username = Username;
        password = Password;
        numMillisecondsToSleep = NumMillisecondsToSleep;
        aggInterval = AggInterval;
        servername = ServerName;
        
        // A static field, so the last collector constructed sets the value every reader sees; e.g.
        // 5 minutes gives 300 seconds.
        Global.aggIntervalSecs = AggInterval * 60;
    }

    public void run() {
        try {
            justStarted = true;
            cachedStats = false;
            
            // Opened on each call to run(); the retry after a lost connection calls run() again,
            // which opens a new connection.
            connection = DriverManager.getConnection(url, username, password);

            String modOption = "";
            String lastModOption = null;
            int sampleCount = 0;
            // Set to 1 by any failed check below, so every failure is printed before the agent
            // stops instead of only the first.
            int propertiesAreConfiguredCorrectly = 0;

            //---Ensure the login has mon_role and the required monitoring
            //---configuration properties are turned on.
            String getRole = "select show_role()";
            Statement stmtRole = connection.createStatement();
            ResultSet resultRole = stmtRole.executeQuery(getRole);
            while (resultRole.next()) {
                // A null role string, or one that does not contain mon_role, counts as a failure.
                if (resultRole.getString(1) == null || resultRole.getString(1).indexOf("mon_role") == -1) {
                    System.out.println("[Agent Error] You must have the following role to run the VelveLin Agent 'mon_role'.");
                    propertiesAreConfiguredCorrectly = 1;
                }
            }

            // Each of the four properties whose value is below 1 is reported by name.
            resultRole = stmtRole.executeQuery("select name, value from master..sysconfigures where name in ( 'wait event timing', 'max SQL text monitored', 'SQL batch capture', 'enable monitoring' )");
            while (resultRole.next()) {
                if (resultRole.getInt(2) < 1)
                {
                    propertiesAreConfiguredCorrectly = 1;
                    System.out.println("[Agent Error] You must have the '" + resultRole.getString(1) + "' system configuration property turned on.");
                }
            }

            if (propertiesAreConfiguredCorrectly != 0 ) {
                System.out.println ("[Agent Stopping]");
                // Ends the whole JVM, not just this thread.
                System.exit(1);
            }
            
            // Maps each WaitEventID to a label; filled once before the loop and read for every
            // first text row of a session.
            HashMap EventNames = new HashMap();

            String beginSample = "sp_sysmon begin_sample";
            PreparedStatement stmtSysMonBeginSample = connection.prepareStatement(beginSample);

            String endSample = "sp_sysmon end_sample";
            PreparedStatement stmtSysMonEndSample = connection.prepareStatement(endSample);

            String getStatus1 =
                    "select field_name, sum(value*1e0) from master.dbo.sysmonitors group by field_name order by 1";
            // The 1e0 factor makes the sum floating point; it is read back with getLong, which
            // truncates the fraction.
            PreparedStatement sqlStatus = connection.prepareStatement(getStatus1);

            String getEventDesc = "select WaitEventID, WaitClassID, Description from master.dbo.monWaitEventInfo";
            PreparedStatement stmtEventDesc = connection.prepareStatement(getEventDesc);
            
            // The select ... into #velvelin below fails while the temp table still exists, so each
            // pass drops it first.
            String dropTempTable = "drop table #velvelin";
            PreparedStatement stmtDropTempTable = connection.prepareStatement(dropTempTable);

            // Returns one row per SQL text fragment of every session except this one; the ordering
            // puts each SPID's fragment with LineNumber 1 and SequenceInLine 1 first, which the
            // grouping loop relies on.
            String getSessionInfo =
                    "select mpl.SPID as Id, mpl.Login as Login, mpl.Application as Program, mpl.ClientHost as Host, db_name(mp.DBID) as db, "
                            + "mp.WaitEventID as we, mp.BlockingSPID as blocker, mps.LineNumber as ln, mps.SequenceInLine as lsq, mps.SQLText as Info into #velvelin "
                            + "from master.dbo.monProcessLookup mpl, master.dbo.monProcess mp, master.dbo.monProcessSQLText mps "
                            + "where mpl.SPID = mp.SPID "
                            + "and mpl.SPID = mps.SPID "
                            + "and mpl.SPID <> @@SPID "
                            + "and mp.WaitEventID is not null "
                            + "order by mps.SPID, mps.LineNumber, mps.SequenceInLine "
                            + "select * from #velvelin" ;
            PreparedStatement stmtProcesses = connection.prepareStatement(getSessionInfo);

            // Configuration rows outside the listed parent groups, read to detect setting changes
            // between intervals.
            String getSysConfigures =
                "select name, value, value2 from master.dbo.sysconfigures " +
                "where parent not in( 0, 1, 10, 19 ) " +
                "order by 1";
            PreparedStatement stmtSysConfig = connection.prepareStatement(getSysConfigures);

            ResultSet rsetEventDesc = stmtEventDesc.executeQuery();
            while (rsetEventDesc.next()) {
                // Events with WaitClassID 1 all share the label Using CPU instead of their own
                // description.
                if (rsetEventDesc.getInt(2) == 1) {
                    EventNames.put(rsetEventDesc.getInt(1), "Using CPU");
                } 
                else {
                    EventNames.put(rsetEventDesc.getInt(1), rsetEventDesc.getString(3));
                }
            }
            rsetEventDesc.close();
            System.out.println("Cached Sybase Wait Events");

            while (true) {
                boolean passedOK;
                Vector blockers = new Vector();
                
                try{
                    // Fails when the table does not exist, as on the first pass; that exception is
                    // ignored.
                    stmtDropTempTable.executeUpdate();
                }
                catch( Exception ex ){}
                
                try {
                    passedOK = true;
                    rsetEventDesc = stmtProcesses.executeQuery();
                }
                catch (Exception e) {
                    System.out.println(e.toString());
                    passedOK = false;
                }
                
                // buffSql collects the full text per session id, buffWe its wait label, and
                // spidSql maps a SPID to its text hash for the blocker keys; all three are rebuilt
                // on each pass.
                HashMap buffSql = new HashMap();
                HashMap buffWe = new HashMap();
                HashMap spidSql = new HashMap();

                // When the session query failed, grouping is skipped, but blocker counting,
                // sampling and interval handling still run for this pass.
                if (passedOK) {
                	
                    while (rsetEventDesc.next()) {
                        HashMap newHashtable = new HashMap();
                        // Key is SPID:database, e.g. 23:pubs, so the same SPID in another database
                        // counts as another session.
                        String id = rsetEventDesc.getString("Id") + ":" + rsetEventDesc.getString("db");
                        int LineNum, SeqNum;
                        LineNum = rsetEventDesc.getInt("ln");
                        SeqNum = rsetEventDesc.getInt("lsq");
                        String Info = stringUtils.ifNull(rsetEventDesc.getString("Info"), "");
                        //first text row of a session: register it, record its wait event and blocker
                        if ((LineNum == 1) && (SeqNum == 1)) {
                            // Session details are stored only the first time a key is seen; later
                            // passes keep them.
                            if (!Global.sessions.containsKey(id)) {
                                newHashtable.put("User", rsetEventDesc.getString("Login"));
                                newHashtable.put("Host", rsetEventDesc.getString("Host"));
                                newHashtable.put("Program", rsetEventDesc.getString("Program"));
                                if ( rsetEventDesc.getString("db") != null ){
                                    newHashtable.put( "db", rsetEventDesc.getString("db") );
                                }
                                else{
                                    newHashtable.put( "db", "" );
                                }
                                Global.sessions.put(id, newHashtable);
                            }
                            buffSql.put(id, Info);
                            // Events absent from the cached descriptions are labelled N/A.
                            String we = "N/A";
                            if ( EventNames.containsKey( rsetEventDesc.getInt("we"))){
                                we = (String)EventNames.get( rsetEventDesc.getInt("we" ));
                            }

                            if ((Info != null) && (we != null)) {
                                buffWe.put(id, we);
                            }

                            // Only a non-zero BlockingSPID records a blocked and blocker pair; the
                            // empty slots carry no data.
                            if (rsetEventDesc.getInt("blocker") != 0) {
                                blockers.add(new String[]{
                                        rsetEventDesc.getString("Id"), "", rsetEventDesc.getString("blocker"), ""});

                            }
                        }
                        else {
                            // Continuation rows are appended with a newline, e.g. fragments select
                            // * and from t become select *\nfrom t.
                            String sql = (String) buffSql.get(id);
                            buffSql.put(id, sql + "\n" + Info);
                        }
                    }
                    rsetEventDesc.close();

                    Iterator it = buffSql.keySet().iterator();
                    while (it.hasNext()) {
                        HashMap hWe = new HashMap();
                        HashMap newHashtable = new HashMap();
                        Object o = it.next();
                        String sql = (String) buffSql.get(o);
                        // Text is stored once under its String hashCode, the key every other
                        // statement map uses.
                        if (!Global.sqlText.containsKey(sql.hashCode())) {
                            Global.sqlText.put(sql.hashCode(), sql);
                        }
                        HashMap hSql = (HashMap) Global.sessions.get(o);
                        // A session map created here has no User, Host, Program or db entries.
                        if (hSql == null) {
                            hSql = new HashMap();
                        }
                        // A count starts as the String 1 and becomes an Integer after its first
                        // increment; parsing through toString() handles both.
                        if (hSql.containsKey(sql.hashCode())) {
                            Integer intTemp = new Integer(hSql.get(sql.hashCode()).toString());
                            hSql.put(sql.hashCode(), intTemp + 1);
                        }
                        else {
                            hSql.put(sql.hashCode(), "1");
                        }
                        String we = (String) buffWe.get(o);
                        // sqlWaiters maps a text hash to a map of wait label to count, i.e. how
                        // many samples saw that statement in each wait.
                        if (Global.sqlWaiters.containsKey(sql.hashCode())) {
                            hWe = (HashMap) Global.sqlWaiters.get(sql.hashCode());
                            if (hWe.containsKey(we)) {
                                Integer intTemp = new Integer(hWe.get(we).toString());
                                hWe.put(we, intTemp + 1);
                                Global.sqlWaiters.put(sql.hashCode(), hWe);
                            }
                            else {
                                hWe.put(we, "1");
                                Global.sqlWaiters.put(sql.hashCode(), hWe);
                            }
                        }
                        else {
                            newHashtable.put(we, "1");
                            Global.sqlWaiters.put(sql.hashCode(), newHashtable);
                        }
                        Global.sessions.put(o, hSql);
                        // Keyed by the SPID part of the id, so the blocker loop can find the text
                        // each SPID was running.
                        spidSql.put(o.toString().split(":")[0], sql.hashCode());
                    }
                    buffSql.clear();
                }
                for (int i = 0; i < blockers.size(); i++) {
                    String blocker[];
                    blocker = (String[]) blockers.get(i);
                    // Key is blockedSPID:textHash:blockerSPID:textHash; a blocker with no text row
                    // this pass puts the string null in its hash slot.
                    String key = blocker[0] + ":" + spidSql.get(blocker[0]) + ":" + blocker[2] + ":" + spidSql.get(blocker[2]);
                    // Counts how many samples saw the same pair running the same statements.
                    if (Global.blockers.containsKey(key)) {
                        Global.blockers.put(key, Global.blockers.get(key) + 1);
                    }
                    else {
                        Global.blockers.put(key, 1);
                    }
                }

                sampleCount++;

                // First pass only: an immediate begin and end of sysmon fills the counters for the
                // baseline, then a new sample is begun for the first interval.
                if (justStarted && !cachedStats) {
                    stmtSysMonBeginSample.execute();
                    stmtSysMonEndSample.execute();
                    rsetEventDesc = sqlStatus.executeQuery();
                    while (rsetEventDesc.next()) {
                        // Field names are trimmed here and in the interval read, so the baseline
                        // and later keys match.
                        Global.lastStatusVariables.put(rsetEventDesc.getString(1).trim(), rsetEventDesc.getLong(2));
                    }

                    rsetEventDesc = stmtSysConfig.executeQuery();
                    while (rsetEventDesc.next()) {
                        // value2 is preferred when present, else value; the interval comparison
                        // makes the same choice.
                        if( rsetEventDesc.getString(3) == null ){
                            Global.lastVariables.put(rsetEventDesc.getString(1), rsetEventDesc.getString(2));
                        }
                        else{
                            Global.lastVariables.put(rsetEventDesc.getString(1), rsetEventDesc.getString(3));
                        }
                    }                    
                    
                    stmtSysMonBeginSample.execute();
                    cachedStats = true;
                }
                
                //-------------------------Adaptive Sampling---------------------------------------
                //If an aggregation interval did not collect aggInterval * 60 samples,
                //the sampling interval is rescaled accordingly.
                //---------------------------------------------------------------------------------
                sleep((int) numMillisecondsToSleep);

                // At an interval end the sleep is rescaled first; e.g. aggInterval 1 aims at 60
                // samples, so 45 samples at 1000 ms gives 45/60 * 1000 = 750 ms, and 90 samples
                // gives 1500 ms.
                if (timer.isAggInterval(aggInterval, 1)) {
                    if (Global.loggingEnabled)
                        System.out.println("Sample Count = " + sampleCount);
                    
                    // Skipped for the first interval, which started partway through.
                    if( sampleCount != (aggInterval * 60) && !justStarted){
                        numMillisecondsToSleep = ((double)sampleCount / (double)(aggInterval*60)) * numMillisecondsToSleep;
                        if( numMillisecondsToSleep < 100 ){ numMillisecondsToSleep = 100; }
                             
                        if (Global.loggingEnabled)
                            System.out.println("Sampling Interval Changed. New Interval = " + (int) numMillisecondsToSleep);
                    }
                    
                	justStarted = false;
                	sampleCount = 0;
                    // Ends the sysmon sample begun at the previous boundary or at startup, so the
                    // counters cover this interval.
                    stmtSysMonEndSample.execute();
                    
                    rsetEventDesc = sqlStatus.executeQuery();

                    while (rsetEventDesc.next()) {
                        try {
                            String key = rsetEventDesc.getString(1).trim();
                            // Only fields listed in statusVariableTypes are recorded.
                            if (Global.statusVariableTypes.containsKey(key)) {
                                if (Global.statusVariableTypes.get(key).equals("CUM")) {
                                    // CUM counters store the change since the last read, e.g. 500
                                    // then 800 gives 300; a drop such as 800 then 200 is taken as
                                    // a reset and stores 200.
                                    Long diff = rsetEventDesc.getLong(2) - Global.lastStatusVariables.get(key).longValue();
                                    if (diff < 0) {
                                        Global.statusVariables.put(key, rsetEventDesc.getLong(2));
                                    }
                                    else {
                                        Global.statusVariables.put(key, diff);
                                    }

                                }
                                else {
                                    // Other types store the reading as it is.
                                    Global.statusVariables.put(key, rsetEventDesc.getLong(2));
                                }
                                Global.lastStatusVariables.put(key, rsetEventDesc.getLong(2));
                            }
                        }
                        catch (NumberFormatException e) {
                            System.out.println("Number Format Exception In Statistics");
                        }
                    }

                    // Begins the next interval's sample right after the read, before the
                    // configuration check and archiving.
                    stmtSysMonBeginSample.execute();
                    
                    rsetEventDesc = stmtSysConfig.executeQuery();
                    while (rsetEventDesc.next()) {
                        if( rsetEventDesc.getString(3) == null ){ 
                            // A changed setting is queued as name:new:old, and the new value
                            // becomes the stored one.
                            if( !rsetEventDesc.getString(2).equals(Global.lastVariables.get(rsetEventDesc.getString(1)).toString())) {
                                Global.modifiedVariables.addElement(rsetEventDesc.getString(1) +":"+rsetEventDesc.getString(2)+ ":" +Global.lastVariables.get(rsetEventDesc.getString(1)).toString());
                            }
                            Global.lastVariables.put(rsetEventDesc.getString(1), rsetEventDesc.getString(2));
                        }
                        else{
                            if( !rsetEventDesc.getString(3).equals(Global.lastVariables.get(rsetEventDesc.getString(1)).toString())) {
                                Global.modifiedVariables.addElement(rsetEventDesc.getString(1)+":"+rsetEventDesc.getString(3)+":"+Global.lastVariables.get(rsetEventDesc.getString(1)).toString());
                            }
                            Global.lastVariables.put(rsetEventDesc.getString(1), rsetEventDesc.getString(3));
                        }
                    }
                    
                    Date CurrentTime = new Date();
                    CurrentTime.setTime(System.currentTimeMillis());
                    System.out.println("Agg Interval: " + CurrentTime.toString());
                    // Called once per interval, after all Global figures for it are updated.
                    Global.theArchiver.archive(servername);
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Error in Sybase ASE Collector");
            System.out.println("-----------------");

            System.out.println(ex.toString());
            ex.printStackTrace(System.out);
            
            try{
                // Retries only when the connection is closed or fails a five-second validity
                // check; other errors go straight to the finally block.
                if( connection.isClosed() || !connection.isValid(5) ){
                    Date CurrentTime = new Date();
                    CurrentTime.setTime(System.currentTimeMillis());
                    System.out.println(CurrentTime.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
                    sleep(60000);
                    // Starts over on the same thread, repeating the role and property checks.
                    run();
                }
            }
            catch(Exception innerEx){
                innerEx.printStackTrace();
            }
        }
        finally {
            Date CurrentTime = new Date();

            System.out.println("Stopping Collector at: " + CurrentTime.toString());
            System.out.println("------------------------------------------------------------------");

            // Every way out of run() ends the JVM with status 1.
            System.exit(1);
        }
    }
}
