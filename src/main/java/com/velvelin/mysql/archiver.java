/*
 * Writes one collection pass of monitored-database data to the repository. The constructor opens
 * the repository connection, warms a bounded cache from statement key to repository id, loads
 * which statistics to keep and prepares every insert, exiting the process on any failure. Each
 * archive call then drains the shared Global maps. It inserts unseen statement texts, then
 * per-session activity rows, statement wait rows, watched status values and variable changes, all
 * tagged with the host and the repository's current_timestamp(). Most row errors are printed and
 * skipped, and a wider failure drops the pass's session, text and waiter data.
 */
package com.velvelin.mysql;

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

public class archiver {
    private Connection connection = null;

    private String driverName;

    private String url;

    private String username;

    private String password;

    /**
     * Maps statistic name to its repository id, limited to MYSQL rows marked collect=1; archive
     * writes a status variable only when its name is a key here.
     */
    private HashMap statusVariableNames = new HashMap();

    /**
     * Becomes true only after every statement below is prepared; a failure in the constructor
     * exits the process instead of leaving this false.
     */
    private boolean initialized = false;

    // PreparedStatements for bulk archiving
    private PreparedStatement pstmt_sqlwait;

    private PreparedStatement pstmt_sqlstatement;

    private PreparedStatement pstmt_activity;

    private PreparedStatement pstmt_statistics;

    private PreparedStatement pstmt_dbproperties;

    private PreparedStatement pstmt_del_dbproperties;

    private PreparedStatement pstmt_variablechanges;

    private PreparedStatement pstmt_osdata;

    /**
     * Passed to the daily license check at the start of every archive pass.
     */
    private String licenseFile = "";

    // SQL Cache
    private static int MAX_ENTRIES = 100000;

    // Cache sql hashcode and repository id
    private Map sqlHash = new LinkedHashMap(MAX_ENTRIES + 1, .75F, true) {
        // With access order on, every get or put moves an entry to the young end, and this
        // override drops the least recently used entry once size passes MAX_ENTRIES; e.g. the
        // 100001st distinct key evicts the one unused for longest.
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    /**
     * The order matters: the connection must exist before cacheSQL and the prepare calls use it,
     * and initialized is set last so that true means every prepared statement is ready. SERVERID
     * is used only to pick which statements to preload.
     */
    public archiver(String pwDBDriver, String pwDBConnectionStr, String pwDBUsername,
            String pwDBPassword, String SERVERID, String targetDbConnStr, String dbUserName,
            String dbPassword, String license) {
        this.initialized = false;
        connection = null;

        this.driverName = pwDBDriver;
        this.url = pwDBConnectionStr;
        this.username = pwDBUsername;
        this.password = pwDBPassword;
        this.licenseFile = license;

        try {
            connection = DriverManager.getConnection(this.url, this.username, this.password);

            String statisticName = "";
            String statisticID = "";

            // cacheSQL catches its own errors, so a failed cache load leaves the cache empty and
            // construction carries on; missing ids are then looked up during archive.
            cacheSQL(SERVERID);

            // Populate Status Variable Hash
            // ONLY want those variables that we are collecting
            final String STATISTIC_SQL = "select id, statistic_name, statistic_type from statistic_type "
                    + "where dbtype='MYSQL' and collect=1";
            Statement stmt = connection.createStatement();
            ResultSet statisticRS = stmt.executeQuery(STATISTIC_SQL);

            while (statisticRS.next()) {
                statisticID = statisticRS.getString(1);
                statisticName = statisticRS.getString(2);
                // Repository ids are kept as strings because they are only ever bound back with
                // setString.
                statusVariableNames.put(statisticName, statisticID);
                Global.statusVariableTypes.put(statisticName, statisticRS.getString(3));
            }

            if (Global.loggingEnabled) {
                System.out.println("Cached Status Variable Names");
            }

            statisticRS.close();
            stmt.close();

            // Create our prepared statements
            pstmt_sqlwait = connection
                    .prepareStatement("insert into sql_wait( timeslice, host, wait_event, wait_time, sql_id )"
                            + " values( current_timestamp(), ?, ?, ?, ? )");

            // Column sql_hash receives the statement's key from Global.sqlText, while
            // sql_collapsed receives the hashCode of the collapsed text.
            pstmt_sqlstatement = connection
                    .prepareStatement("insert into sql_statements( sql_text, sql_collapsed, sql_hash, sql_short_desc )"
                            + " values( ?, ?, ?, ? )");

            // Rows take their timeslice from the repository server's clock through
            // current_timestamp(), so each row carries the time it was inserted rather than a time
            // sent by the agent.
            pstmt_activity = connection
                    .prepareStatement("insert into activity( timeslice, host, sessionid, user,"
                            + "\tdb,\tclient, sql_id, wait_time )" + " values( current_timestamp(), ?, ?, ?, ?, ?, ?, ? )");

            pstmt_statistics = connection
                    .prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value )"
                            + " values( current_timestamp(), ?, ?, ? )");

            pstmt_dbproperties = connection
                    .prepareStatement("insert into dbproperties( hostname, name, value ) values( ?, ?, ? )");

            // Used with pstmt_dbproperties so the host's stored properties are replaced rather
            // than added to.
            pstmt_del_dbproperties = connection
                    .prepareStatement("delete from dbproperties where hostname = ?");

            // Host is bound first here and timeslice is filled by the server, so the parameter
            // positions differ from the other inserts.
            pstmt_variablechanges = connection
                    .prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )");

            pstmt_osdata = connection
                    .prepareStatement("insert into os_stats( timeslice, host, user_cpu, system_cpu, io_wait, idle_cpu )"
                            + " values( current_timestamp(), ?, ?, ?, ?, ? )");

            this.initialized = true;
        }
        catch (Exception e) {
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

    // Caches sql hashcode, id
    private void cacheSQL(String host) {
        // Loads ids of statements this host ran during the last seven days, ordered by newest
        // activity and capped at MAX_ENTRIES rows, keyed by the Integer value of sql_hash.
        try {
            // Cleared first so each call rebuilds the cache from the repository alone.
            sqlHash.clear();

            String sql = "";

            int i = 0;

            sql = "select distinct sql_statements.id, sql_statements.sql_hash from sql_statements, activity "
                    + "where activity.sql_id = sql_statements.id and activity.host = ? "
                    + "and activity.timeslice > date_add( current_timestamp(), interval -7 day ) "
                    + "order by activity.timeslice desc " + "limit " + MAX_ENTRIES;

            PreparedStatement cacheSQLStmt = connection.prepareStatement(sql);
            cacheSQLStmt.setString(1, host);
            ResultSet rst = cacheSQLStmt.executeQuery();

            while (rst.next()) {
                sqlHash.put(new Integer(rst.getInt(2)), rst.getString(1));
                i++;
            }

            if (Global.loggingEnabled) {
                System.out.println("Cached " + sqlHash.size() + " statements in SQL Cache.");
            }

            rst.close();
            cacheSQLStmt.close();

        }
        catch (Exception e) {
            // Errors are only printed, leaving whatever entries were loaded before the failure.
            System.out.println("[VelveLin Error] Error in cacheSQL ");
            e.printStackTrace();
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Inserts one OS sample row per call; any error is printed and that sample is dropped.
     */
    public void archiveOSData(String host, double userCpu, double systemCpu, double ioWait, double idleCpu) {
        try {
            pstmt_osdata.setString(1, host);
            pstmt_osdata.setDouble(2, userCpu);
            pstmt_osdata.setDouble(3, systemCpu);
            pstmt_osdata.setDouble(4, ioWait);
            pstmt_osdata.setDouble(5, idleCpu);
            pstmt_osdata.executeUpdate();
        }
        catch (Exception e) {
            System.out.println("Error in archiveOSData: " + e.toString());
        }
    }

    /**
     * Works through the Global maps in a fixed order: statements must be inserted and cached
     * before the activity and wait rows that refer to their ids. Session, text and waiter maps are
     * emptied at the end of a pass, or in the outer handler if it fails, while status variables
     * are left in place between passes.
     */
    public void archive(String host) {
        Statement archiveStmt = null;
        try {

            Object stmtObject;

            String collapsedSQLStmt = "";
            String fullSQLStatement = "";

            // Daily license check
            Utils.dailyLicenseCheck(host, licenseFile, Global.loggingEnabled);

            archiveStmt = this.connection.createStatement();

            // Write Database Properties Once
            // Use this proc to track over time settings for db parameters
            // in our case it will be the aggInterval
            if (Global.storedDBParams == false) {
                // Remove Old Values
                pstmt_del_dbproperties.setString(1, host);
                // Happens once per process: the delete then insert leaves exactly one
                // agg_interval_secs row for the host, and storedDBParams stops it repeating.
                pstmt_del_dbproperties.executeUpdate();

                pstmt_dbproperties.setString(1, host);
                pstmt_dbproperties.setString(2, "agg_interval_secs");
                pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
                pstmt_dbproperties.executeUpdate();

                Global.storedDBParams = true;
            }

            // Check each statement to see if we have it in cache
            for (Object obj : Global.sqlText.keySet()) {
                // Only keys missing from the cache are inserted; a key already cached is skipped
                // even if its text differs.
                if (!sqlHash.containsKey(obj)) {
                    try {
                        fullSQLStatement = Global.sqlText.get(obj).toString();

                        // Text is cut to 32767 characters, e.g. 40000 becomes 32767, and the
                        // collapsed form and its hash are computed from the cut text.
                        if (fullSQLStatement.length() > 32767) {
                            fullSQLStatement = fullSQLStatement.substring(0, 32767);
                        }

                        collapsedSQLStmt = Utils.collapseStatement(fullSQLStatement);

                        pstmt_sqlstatement.setString(1, fullSQLStatement);

                        pstmt_sqlstatement.setInt(2, collapsedSQLStmt.hashCode());
                        pstmt_sqlstatement.setString(3, obj.toString());

                        // The short description is capped at 120 characters only after the hash
                        // has been taken, so the hash reflects the whole collapsed text.
                        if (collapsedSQLStmt.length() > 120) {
                            collapsedSQLStmt = collapsedSQLStmt.substring(0, 120);
                        }

                        pstmt_sqlstatement.setString(4, collapsedSQLStmt);

                        pstmt_sqlstatement.executeUpdate();

                        // Look up the repository id of the statement just inserted
                        ResultSet rst = archiveStmt
                                .executeQuery("select max(id) from sql_statements where sql_hash = '"
                                        + obj + "'");

                        // max(id) picks the newest row when the same key was inserted before, and
                        // that id is cached for the activity and wait rows below.
                        while (rst.next()) {
                            sqlHash.put(obj, rst.getString(1));
                        }

                        rst.close();
                    } // end inner try
                    catch (Exception insertError) {
                        // A failure affects only this statement; the loop moves on, and later rows
                        // that need its id look it up again or fail on their own.
                        System.out.println("[VelveLin Error] Error on SQL Archive. "
                                + insertError.toString() + " [Length] "
                                + Global.sqlText.get(obj).toString().length());
                        insertError.printStackTrace();
                    }
                } // sql not in cache
            }

            // Now for the ASH Data
            Iterator it = Global.sessions.keySet().iterator();
            Iterator it2;
            HashMap waits = new HashMap();

            Object db;
            Object obj;
            Object session;
            HashMap currSession;
            String clientHost = "";

            Long sessionID;

            int activityCount = 0; // If its zero, then we need to insert null record as
            // child of time slice

            while (it.hasNext()) {
                session = it.next();
                currSession = (HashMap) Global.sessions.get(session);
                // Session keys start with a numeric id before the first colon, e.g. "42:x" gives
                // 42; a non-numeric id throws outside the inner try, so the whole pass goes to the
                // outer handler.
                sessionID = new Long(session.toString().split(":")[0]);

                obj = currSession.get("User");
                db = currSession.get("db");
                clientHost = currSession.get("Host").toString().split(":")[0];

                it2 = currSession.keySet().iterator();
                while (it2.hasNext()) {
                    try {
                        stmtObject = it2.next();

                        // Apart from User, db and Host, every key in a session map is a statement
                        // key whose value is that statement's wait time for the session.
                        if (!stmtObject.equals("User") && !stmtObject.equals("db")
                                && !stmtObject.equals("Host")) {
                            // A cache miss falls back to a repository lookup; if no row matches,
                            // the entry stays null and the exception thrown when binding sql_id
                            // skips just this activity row.
                            if (sqlHash.get(stmtObject) == null) {
                                System.out.println("SQL not in cache! " + stmtObject);
                                ResultSet rst = archiveStmt
                                        .executeQuery("select id from sql_statements where sql_hash = '"
                                                + stmtObject + "'");

                                while (rst.next()) {
                                    sqlHash.put(stmtObject, rst.getString(1));
                                }

                                rst.close();
                            }

                            pstmt_activity.setString(1, host);
                            pstmt_activity.setLong(2, sessionID.longValue());
                            pstmt_activity.setString(3, obj.toString());
                            pstmt_activity.setString(4, db.toString());
                            pstmt_activity.setString(5, clientHost);
                            pstmt_activity.setString(6, sqlHash.get(stmtObject).toString());
                            pstmt_activity.setString(7, currSession.get(stmtObject).toString());

                            pstmt_activity.executeUpdate();
                            // Counts only rows actually written, which decides below whether a
                            // placeholder row is needed.
                            activityCount += 1;
                        }
                    }
                    catch (Exception activityErr) {
                        System.out.println("[VelveLin Error] Error on Activity Archive. "
                                + activityErr.toString());
                        activityErr.printStackTrace();
                    }
                } // inner while
            }

            // store the sql waiters
            it = Global.sqlWaiters.keySet().iterator();

            // Each waiter entry maps a statement key to a map of wait event to wait time, giving
            // one sql_wait row per event; a statement missing from the cache makes only that row
            // fail.
            while (it.hasNext()) {
                obj = it.next();
                waits = (HashMap) Global.sqlWaiters.get(obj);

                it2 = waits.keySet().iterator();

                while (it2.hasNext()) {
                    try {
                        Object waitEvent = it2.next();
                        pstmt_sqlwait.setString(1, host);
                        pstmt_sqlwait.setString(2, waitEvent.toString());
                        pstmt_sqlwait.setString(3, waits.get(waitEvent).toString());
                        pstmt_sqlwait.setString(4, sqlHash.get(obj).toString());

                        pstmt_sqlwait.executeUpdate();
                    }
                    catch (Exception sqlWaitErr) {
                        System.out.println("[VelveLin Error] Error on SQL_WAIT Archive. "
                                + sqlWaitErr.toString());
                        sqlWaitErr.printStackTrace();
                    }
                }
            }

            // Emptied once every waiter row has been tried, whether or not each one succeeded.
            Global.sqlWaiters.clear();

            // Null record so we at least get a time slice if there is no ASH data
            if (activityCount == 0) {
                // Writes a placeholder with session 0 and sql_id 0, leaving client unset, so the
                // time slice still appears when no session activity was recorded.
                PreparedStatement nullActivityStmt = connection
                        .prepareStatement("insert into activity( timeslice, host, sessionid, user,"
                                + "\tdb,\tsql_id, wait_time )"
                                + " values( current_timestamp(), ?, 0,"
                                + " 'null', 'null', 0, 0 )");
                nullActivityStmt.setString(1, host);
                nullActivityStmt.executeUpdate();
                nullActivityStmt.close();
            }

            // clear all of the archived sessions:
            Global.sessions.clear();
            // Emptied here, before statistics are written, so a later error cannot cause this
            // pass's sessions and statement texts to be archived again.
            Global.sqlText.clear();

            Long value;

            for (Object key : Global.statusVariables.keySet()) {

                // Now test if this is in our watch list
                if (statusVariableNames.containsKey(key)) {
                    // Only names in the watch list are written, and each value must parse as a
                    // long. A non-numeric value ends the pass in the outer handler, skipping the
                    // remaining statistics and the variable changes.
                    pstmt_statistics.setString(1, statusVariableNames.get(key).toString());
                    pstmt_statistics.setString(2, host);
                    value = new Long(Global.statusVariables.get(key));
                    pstmt_statistics.setLong(3, value.longValue());
                    pstmt_statistics.executeUpdate();
                }
            }

            String[] vals;
            String variableName = "";
            String newValue = "";
            String oldValue = "";

            // Save any variable changes
            for (int i = 0; i < Global.modifiedVariables.size(); i++) {
                // Each entry is name:new:old, e.g. max_connections:200:151 gives name
                // max_connections, new value 200 and old value 151; either value may be empty.
                vals = Global.modifiedVariables.get(i).toString().split(":", -1);
                variableName = vals[0];
                newValue = vals[1];
                oldValue = vals[2];

                pstmt_variablechanges.setString(1, host);
                pstmt_variablechanges.setString(2, variableName);
                pstmt_variablechanges.setString(3, newValue);
                pstmt_variablechanges.setString(4, oldValue);

                pstmt_variablechanges.executeUpdate();
            }

            // Emptied only when every change was written; the outer handler leaves this list
            // alone, so its entries are written again on the next pass.
            Global.modifiedVariables.clear();

            archiveStmt.close();
        }
        catch (Exception e) {
            System.out.println("[VelveLin Error] - Archiver Error! " + e.toString());
            e.printStackTrace();
            // Drops the failed pass's session, text and waiter data so the next pass starts from
            // fresh samples; status variables and variable changes are kept.
            Global.sessions.clear();
            Global.sqlText.clear();
            Global.sqlWaiters.clear();
        }
        finally {
            try { archiveStmt.close(); } catch (Exception e) { }
        }
    }

}
