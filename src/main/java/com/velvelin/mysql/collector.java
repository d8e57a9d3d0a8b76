/*
 * Samples the MySQL process list on a background thread and counts, for each thread state not
 * excluded, how often each query text was seen, keyed by the query's hash, in shared maps held by
 * Global. Each loop pass runs the process-list statement and then sleeps. The first pass also
 * snapshots numeric global status values and server variables as baselines. When timer reports an
 * aggregation boundary, the thread rescales its pause toward one sample per second, turns
 * cumulative status counters into deltas against the last snapshot, records changed server
 * variables and calls Global.theArchiver.archive. Any exception ends in a reconnect attempt or in
 * process exit.
 */
package com.velvelin.mysql;

import com.velvelin.utils.Utils;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

/**
 * One JDBC connection is opened per call to run() and used by every query on this thread; all
 * counters it fills are shared through Global rather than kept on the instance.
 */
class collector extends Thread {

    private Connection connection = null;
    private String driverName;
    private String url;
    private String username;
    private String password;
    /**
     * Pause between samples in milliseconds; kept as a double so repeated rescaling keeps its
     * fraction, and cast to int only when sleeping.
     */
    private double numMillisecondsToSleep;
    private int aggInterval;
    private String servername;
    /**
     * True until the first aggregation boundary has been handled; that first interval is always
     * partial, so its sample count must not drive the rescaling.
     */
    private boolean justStarted;
    /**
     * Guards the baseline snapshot so it is taken once per run() even though it sits inside the
     * sampling loop.
     */
    private boolean cachedStats;
    /**
     * Server variables whose changes are never reported; timestamp is here because its value moves
     * on every read.
     */
    private Vector<String> excludeVariables;

    public collector(String driverName, String url, String username, String password, double numMillisecondsToSleep, int aggInterval, String servername) {
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.numMillisecondsToSleep = numMillisecondsToSleep;
        this.aggInterval = aggInterval;
        this.servername = servername;
        // Converts the minute interval to seconds for other readers of Global, e.g. 5 minutes
        // gives 300.
        Global.aggIntervalSecs = aggInterval * 60;
        this.excludeVariables = new Vector();
        this.excludeVariables.add("timestamp");
    }

    @Override
    public void run() {
        try {

            justStarted = true;
            cachedStats = false;
            // Opened inside run() rather than the constructor, so the reconnect path that calls
            // run() again gets a fresh connection.
            connection = DriverManager.getConnection(url, username, password);

            String archiveSQL = "";
            Statement st = connection.createStatement();
            PreparedStatement ps = null;
            ResultSet rs;
            int numSamples = 0;
            long sampleTime = 0;
            long connectionID = 0;
            // Stays 5.0 if the version query fails, which selects the older SHOW FULL PROCESSLIST
            // path.
            Double mySQLVersion = 5.0;

            try {
                rs = st.executeQuery("select version()");
                while (rs.next()) {
                    // Keeps only the first two dot-separated parts, e.g. "5.7.33-log" becomes 5.7.
                    String[] Version = rs.getString(1).split("\\.");

                    mySQLVersion = new Double(Version[0] + "." + Version[1]);
                }
                rs = st.executeQuery("select connection_id()");
                while (rs.next()) {
                    connectionID = rs.getLong(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From 5.5 on, the list comes from information_schema, leaving out sleeping threads
            // and this collector's own connection; the fallback returns every thread, this one
            // included.
            if (mySQLVersion >= 5.5) {
                System.out.println("Monitoring MySQL Server Version " + mySQLVersion + " from connection_id " + connectionID);
                ps = connection.prepareStatement("select Id, User, Host, db, Command, State, LEFT( Info, 32767 ) as Info from information_schema.processlist where command != 'Sleep' and id != " + connectionID);
            } else {
                ps = connection.prepareStatement("SHOW FULL PROCESSLIST");
            }

            while (true) {
                long startTime = System.currentTimeMillis();

                rs = ps.executeQuery();

                while (rs.next()) {

                    // Both maps are new for every row but are stored only when their key is not
                    // yet present, so most of them are discarded.
                    HashMap session = new HashMap();
                    HashMap sqlWaitEvents = new HashMap();
                    String state = rs.getString("State");
                    String query = rs.getString("Info");
                    int queryHash = 0;
                    if (query != null) {
                        queryHash = query.hashCode();
                    }
                    // The key joins thread id and default database, so a thread that switches
                    // database counts as a new session, and a null db yields a key ending in
                    // ":null".
                    String sessionID = rs.getString("Id") + ":" + rs.getString("db");

                    // The per-session map first holds User, Host and db, then gains query-hash
                    // counters, so it mixes String and Integer keys.
                    if (!Global.sessions.containsKey(sessionID)) {
                        // Add Session Detail
                        session.put("User", rs.getString("User"));
                        session.put("Host", rs.getString("Host"));
                        if (rs.getString("db") != null) {
                            session.put("db", rs.getString("db"));
                        } else {
                            session.put("db", "");
                        }
                        Global.sessions.put(sessionID, session);
                    }

                    // Rows whose state is listed in exclude_events.properties add nothing beyond
                    // the session entry above.
                    if (!Global.excludedWaitStates.containsKey(state)) {
                        // Text is stored once per hash, so later queries with the same hash keep
                        // the first text seen.
                        if (query != null && (!Global.sqlText.containsKey(queryHash))) {
                            Global.sqlText.put(queryHash, Utils.truncText(query, 32767));
                        }

                        if (query != null && state != null) {
                            HashMap activitiesInSession = (HashMap) Global.sessions.get(sessionID);
                            // Counters start as the String "1" and become Integers after the first
                            // increment, which is why they are read back through toString, e.g.
                            // "1" becomes 2.
                            if (activitiesInSession.containsKey(queryHash)) {
                                Integer currentValue = new Integer(activitiesInSession.get(queryHash).toString());
                                activitiesInSession.put(queryHash, (currentValue + 1));
                            } else {
                                activitiesInSession.put(queryHash, "1");
                            }
                            // sqlWaiters maps each query hash to its own map of state to sample
                            // count.
                            if (Global.sqlWaiters.containsKey(queryHash)) {
                                HashMap sqlHash = (HashMap) Global.sqlWaiters.get(queryHash);

                                if (sqlHash.containsKey(state)) {
                                    sqlHash.put(state, (new Integer(sqlHash.get(state).toString()) + 1));
                                    Global.sqlWaiters.put(queryHash, sqlHash);

                                } else {
                                    sqlHash.put(state, "1");
                                    Global.sqlWaiters.put(queryHash, sqlHash);
                                }
                            } else {
                                // A hash seen for the first time gets this row's fresh map with
                                // its single state.
                                sqlWaitEvents.put(state, "1");
                                Global.sqlWaiters.put(queryHash, sqlWaitEvents);
                            }
                            Global.sessions.put(sessionID, activitiesInSession);
                        }


                    }
                } // end while

                long endTime = System.currentTimeMillis();
                // Adds only the time taken by the process-list read, not the sleep, so the logged
                // average is the cost of one sample.
                sampleTime += (endTime - startTime);
                numSamples++;
                // Takes the baselines on the first pass; only numeric status values are kept,
                // since they are later subtracted as BigIntegers.
                if (justStarted && (!cachedStats)) {
                    rs = st.executeQuery("SHOW /*!50002 GLOBAL */ STATUS");
                    while (rs.next()) {
                        if (Utils.isNumeric(rs.getString(2))) {
                            Global.lastStatusVariables.put(rs.getString(1), rs.getString(2));
                        }
                    }
                    rs = st.executeQuery("SHOW VARIABLES");
                    while (rs.next()) {

                        Global.lastVariables.put(rs.getString(1), rs.getString(2));
                    }
                    cachedStats = true;
                }
                sleep((int) this.numMillisecondsToSleep);

                // Uses slot 1 of timer.lastLogged, so this fires at most once per boundary minute.
                if (timer.isAggInterval(this.aggInterval, 1)) {

                    if (Global.loggingEnabled) {
                        System.out.println("Sample Count: " + numSamples + " Sample Time: " + sampleTime + " / " + Utils.toTwoDP((double) sampleTime / numSamples));
                    }

                    // Aims for aggInterval*60 samples, one per second: with 5 minutes the target
                    // is 300, and 240 samples at 1000 ms gives 1000*240/300 = 800 ms.
                    if (numSamples != (this.aggInterval * 60) && (!justStarted)) {
                        this.numMillisecondsToSleep = this.numMillisecondsToSleep * ((double) numSamples / (this.aggInterval * 60));
                        if (numMillisecondsToSleep < 100.0) {
                            numMillisecondsToSleep = 100; // Do Not Pound Server
                        }
                        if (Global.loggingEnabled) {
                            System.out.println("Sampling Interval Changed. New Interval = " + (int) numMillisecondsToSleep);
                        }
                    }
                    // Counters restart so each interval's rescaling uses only its own samples.
                    justStarted = false;
                    numSamples = 0;
                    sampleTime = 0;

                    // Archive Status Variables;

                    rs = st.executeQuery("SHOW /*!50002 GLOBAL */ STATUS");

                    // Only names listed in statusVariableTypes are recorded; "CUM" values become
                    // the change since the last snapshot, e.g. 1250 now against 1000 before gives
                    // 250.
                    while (rs.next()) {
                        try {
                            if (Global.statusVariableTypes.containsKey(rs.getString(1))) {
                                if (Global.statusVariableTypes.get(rs.getString(1)).equals("CUM")) {
                                    BigInteger bi1 = new BigInteger("0");
                                    // A non-numeric value, or one without a numeric baseline,
                                    // leaves the delta at 0.
                                    if (Utils.isNumeric(rs.getString(2)) && Utils.isNumeric(Global.lastStatusVariables.get(rs.getString(1)))) {
                                        bi1 = (new BigInteger(rs.getString(2))).subtract(new BigInteger(Global.lastStatusVariables.get(rs.getString(1))));
                                    }
                                    // A negative delta, as after a counter reset, stores the raw
                                    // current value instead.
                                    if (bi1.longValue() < 0) {
                                        Global.statusVariables.put(rs.getString(1), rs.getString(2));
                                    } else {
                                        Global.statusVariables.put(rs.getString(1), bi1.toString());
                                    }
                                } else {
                                    Global.statusVariables.put(rs.getString(1), rs.getString(2));
                                }
                                // Becomes the baseline for the next interval whatever the type.
                                Global.lastStatusVariables.put(rs.getString(1), rs.getString(2));
                            }
                        } catch (NumberFormatException nfe) {
                            System.out.println("Number Format Exception In Statistics");
                        }
                    } // end while

                    rs = st.executeQuery("SHOW VARIABLES");
                    while (rs.next()) {
                        // Each changed value is queued as "name:new:old", and the snapshot is then
                        // updated so a change is reported once; a variable new since the snapshot
                        // has an empty old value.
                        if (!Objects.equals(rs.getString(2), Global.lastVariables.get(rs.getString(1)))) {
                            // Ignore changes to excluded variables such as timestamp
                            if (!excludeVariables.contains(rs.getString(1))) {
                                Global.modifiedVariables.addElement(rs.getString(1) + ":" + rs.getString(2) + ":" + Objects.toString(Global.lastVariables.get(rs.getString(1)), ""));
                            }
                        }
                        Global.lastVariables.put(rs.getString(1), rs.getString(2));
                    }

                    Date now = new Date();
                    now.setTime(System.currentTimeMillis());
                    System.out.println("Agg Interval: " + now.toString());
                    // Sampling resumes only after archive returns, so a slow archive shortens the
                    // next interval's sample count and lowers the pause.
                    Global.theArchiver.archive(this.servername);
                }

                // rs here is whichever query ran last in this pass: the process list, or SHOW
                // VARIABLES on a boundary pass.
                rs.close();
            } // End While

        } catch (Exception e) {
            System.out.println("SQL Error in Collector");
            System.out.println("-----------------");
            e.printStackTrace();
            try {
                // Waits up to 5 seconds for the check; a still-valid connection skips the retry,
                // and the finally block ends the process.
                if (!connection.isValid(5)) {
                    // Probably Lost Connection to server - keep retrying every 60 seconds.
                    Date now = new Date();
                    now.setTime(System.currentTimeMillis());
                    System.out.println(now.toString() + " - Lost Connection to " + this.servername + ". Retrying after 60 seconds.......");
                    Thread.sleep(60000);
                    // The nested run() resets all loop state and reconnects; this frame's finally
                    // runs only when that call returns.
                    this.run(); // Restart

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }



        } finally {
            Date now = new Date();
            System.out.println("Stopping Collector at: " + now.toString());
            // Every way out of run() exits the JVM with -1, which also stops any OS collector
            // threads started alongside.
            System.exit(-1);
        }


    }
}
