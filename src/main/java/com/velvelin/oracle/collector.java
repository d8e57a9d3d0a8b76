/*
 * Samples an Oracle instance over JDBC on its own thread and folds each sample of active sessions
 * into shared maps on Global: per-session counts of SQL ids, per-SQL counts of wait states or a
 * CPU state, SQL text and command types, and blocker/blocked pairs. run first does one-time setup:
 * the CPU statistic number, data file names, the version, RAC nodes, and prepared statements
 * chosen by version. It then loops through sample, sleep, and a call to timer.isAggInterval that
 * decides whether to aggregate. The first pass caches baselines of SQL statistics, system
 * statistics and parameters. Each aggregation turns current readings into deltas against those
 * baselines, replaces the baselines and hands off to Global.theArchiver, and every aggregation
 * after the first rescales the sleep by how many samples actually fit in the interval.
 */
package com.velvelin.oracle;

import com.velvelin.utils.JDBCHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The whole collection cycle lives in run(), so an instance is started as a thread; the
 * constructor used decides whole-minute or sub-minute aggregation, and run reads those fields for
 * the rest of its life.
 */
class collector extends Thread {
    private Connection connection = null;
    private String driverName;
    private String url;
    private String username;
    private String password;
    /**
     * Delay between samples in milliseconds, kept as a double so the per-interval rescaling can
     * make fine adjustments; it is truncated to int only when passed to Thread.sleep.
     */
    private double numMillisecondsToSleep;
    /**
     * Aggregation interval in whole minutes, read only when subMinute is false.
     */
    private int aggInterval;
    /**
     * Aggregation interval as a fraction of a minute, read only when subMinute is true; 0.5 means
     * 30 seconds.
     */
    private double dAggInterval;
    /**
     * Set only by the double-interval constructor; it selects whether aggInterval or dAggInterval
     * drives the SQL time window, the timer check and the sleep rescaling.
     */
    private boolean subMinute;
    private String servername;
    /**
     * True until the first aggregation finishes; while it is set, the sample-count rescaling of
     * the sleep is skipped.
     */
    private boolean justStarted;
    /**
     * Together with justStarted, it makes the baseline capture at the top of the loop happen once
     * per call of run.
     */
    private boolean cachedStats;
    /**
     * Holds the result of the current SQL text lookup; it is closed after each lookup.
     */
    ResultSet rsSQL = null;
    Statement stmtSQL = null;
    Boolean sysdba;
    /**
     * Becomes true once the first queries on a fresh connection succeed; the error handler exits
     * the process while this is false and retries once it is true.
     */
    Boolean connected = false;
    /**
     * Text lookup by sql_id for the 10.2-and-later path; the hash_value form below serves 8i, 9i
     * and 10.1.
     */
    private PreparedStatement pstmt_sqlLookup;
    /**
     * Per-interval SQL statistics limited to statements active inside the aggregation window;
     * prepared only on the 10.2-and-later path.
     */
    private PreparedStatement pstmt_lastsqlstats;
    /**
     * Full v$sqlstats read, used once as the starting baseline on the 10.2-and-later path.
     */
    private PreparedStatement pstmt_allsqlstats;
    private PreparedStatement pstmt_10gmon;
    private PreparedStatement pstmt_sysstats;
    private PreparedStatement pstmt_parameters;
    /**
     * Session sampling query for the 8i/9i/10.1 path, which returns no blocker, file or seq# data.
     */
    private PreparedStatement pstmt_89mon;
    private PreparedStatement pstmt_sqlLookup89;
    /**
     * Full v$sql baselines: the 8i form reports 0 for CPU and elapsed time, and the 9i form (also
     * used for 10.1) sums them.
     */
    private PreparedStatement pstmt_8allsqlstats;
    private PreparedStatement pstmt_9allsqlstats;

    /**
     * Whole-minute variant: the interval is kept in minutes and also published in seconds on
     * Global.aggIntervalSecs, so 5 becomes 300.
     */
    public collector(String driverName, String url, String username, String password, double duration, int aggInt,
            String server_id, Boolean sysdba) {
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        // For example, a duration of 1000 with samplesPerSecond 2 gives a first delay of 500.
        this.numMillisecondsToSleep = (duration / Global.samplesPerSecond);
        this.aggInterval = aggInt;
        Global.aggIntervalSecs = this.aggInterval * 60;
        this.servername = server_id;
        this.sysdba = sysdba;
    }

    /**
     * Sub-minute variant: dAggInt is a fraction of a minute, and subMinute is switched on so that
     * run uses dAggInterval wherever the other constructor's aggInterval would apply.
     */
    public collector(String driverName, String url, String username, String password, double duration, double dAggInt,
            String server_id, Boolean sysdba) {
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.numMillisecondsToSleep = (duration / Global.samplesPerSecond);
        this.dAggInterval = dAggInt;
        this.servername = server_id;
        this.sysdba = sysdba;
        this.subMinute = true;
        // The cast truncates, so 0.5 gives 30 seconds and 0.1 (6.000000000000001 after the
        // multiply) gives 6.
        int iAggIntSecs = (int) (60 * this.dAggInterval);

        System.out.println("*** Using sub-minute Aggregation Interval");
        System.out.println("Collector will Aggregate every " + iAggIntSecs + " seconds.");
        Global.aggIntervalSecs = iAggIntSecs;
    }

    /**
     * The sampling loop has no exit other than an exception; the handler then either ends the
     * process or waits and calls run again on a new connection, and the finally block ends the
     * process with status 1 once the try block or its handler completes.
     */
    public void run() {
        try {
            this.justStarted = true;
            this.cachedStats = false;

            Properties prop = new Properties();
            prop.setProperty("user", this.username);
            prop.setProperty("password", this.password);

            // The internal_logon property asks the Oracle JDBC driver for a SYSDBA session.
            if (this.sysdba) {
                prop.setProperty("internal_logon", "sysdba");
                System.out.println("Attempting to connect as sysdba....");
            }

            // Every later statement shares this one connection; it is replaced only when run
            // starts over after an error.
            this.connection = JDBCHandler.getOracleConnection(this.url, prop, Global.lic, Global.oldJDBC);

            // Stuff that needs to be cached
            String cpuUsedStatisticId = "";
            Map s_datafile = null;
            Map s_mountpoints = null;
            Map s_diskgroups = null;

            int i_sampleCount = 0;
            // Stays 9 if the version string cannot be parsed, which sends the collector down the
            // 8i/9i code path.
            int oracMajVer = 9;

            // Get Statistic# for CPU Used by this Session
            String query = "select statistic# from v$statname where name = 'CPU used by this session'";

            // If several rows match, the last value read wins; if none match, the id stays empty
            // and the process exits below, because the id is spliced into both session sampling
            // queries.
            Statement stmt = this.connection.createStatement();
            ResultSet resultList = stmt.executeQuery(query);
            while (resultList.next())
                cpuUsedStatisticId = resultList.getString(1);

            // Cache the DATA File ID's
            Map datafileHM = new HashMap();
            try {
                ResultSet rs = stmt.executeQuery("select file_id, file_name from dba_data_files");
                while (rs.next())
                    datafileHM.put(rs.getString(1), rs.getString(2));
            } catch (Exception e) {
                System.out.println("Error caching oracle file id\'s. " + e.toString());
            }

            // Set only after the first queries have worked, so an error earlier in setup makes the
            // handler exit rather than retry.
            this.connected = true;

            if (cpuUsedStatisticId.equals("")) {
                System.out.println("Cannot Find CPU Statistic#");
                System.exit(1);
            }

            // Get Oracle Major Version
            String oracVersion = "";
            query = "select version from v$instance";
            stmt = this.connection.createStatement();
            resultList = stmt.executeQuery(query);
            while (resultList.next()) {
                oracVersion = resultList.getString(1);
                try {
                    // "11.2.0.4.0" gives major 11 and minor 2; a version without a dot throws on
                    // the index, is caught, and leaves oracMajVer unchanged.
                    int oracMajVer1 = new Integer((oracVersion.split("\\."))[0]).intValue();
                    int oracMinVer1 = new Integer((oracVersion.split("\\."))[1]).intValue();

                    // After the remaps below, 10.1 runs as 9 and 11.1 runs as 10, while 11.2 and
                    // 12.x keep their own major number.
                    oracMajVer = oracMajVer1;

                    // 10.1 is handled like 9i
                    if ((oracMajVer1 == 10) && (oracMinVer1 == 1))
                        oracMajVer = 9;

                    // 11.1 is just like 10.2
                    if ((oracMajVer1 == 11) && (oracMinVer1 == 1))
                        oracMajVer = 10;

                    // Switches off the extra columns for anything mapped to 10 or below, so 10.2
                    // and 11.1 read only the base 25 columns.
                    if (oracMajVer <= 10)
                        Global.collect11gStats = false;

                } catch (Exception e) {
                    System.out.println("Problem getting Oracle version: " + e.toString());
                }
            }

            // Print out Oracle version just for awareness
            System.out.println("Full Oracle Version: " + oracVersion + " [VELVELIN_INFO:" + oracMajVer + "]");

            // Setup an RAC Flag
            Boolean isRAC = false;

            // Check if we are in a RAC Environment
            query = "select value from v$parameter where name='cluster_database'";
            resultList = stmt.executeQuery(query);
            while (resultList.next()) {
                // The comparison is with the exact upper-case string TRUE.
                if (resultList.getString("value").equals("TRUE")) {
                    isRAC = true;
                    System.out.println("[INFO] Running Oracle RAC - Active Instances");
                    Global.dbprops.put("isRAC", "true");
                }
            }

            // Get All Active Instances
            if (isRAC) {
                query = "select INST_NUMBER, INST_NAME from v$active_instances";
                resultList = stmt.executeQuery(query);
                while (resultList.next()) {
                    System.out.println(resultList.getString("INST_NUMBER") + "\t" + resultList.getString("INST_NAME"));
                    // Each active instance is published as RAC_NODE_<inst_number> mapped to the
                    // instance name, for example RAC_NODE_1.
                    Global.dbprops.put("RAC_NODE_" + resultList.getString("INST_NUMBER"),
                            resultList.getString("INST_NAME"));
                }
            }

            // Tag this session's module as AppD4DB
            if (!this.sysdba) {
                // Sets this session's module name through dbms_application_info; this step is
                // skipped for SYSDBA connections.
                String apptracesql = "call dbms_application_info.set_module( 'AppD4DB', '' )";
                CallableStatement apptrace = this.connection.prepareCall(apptracesql);
                apptrace.execute();
                apptrace.close();
            }

            // True for 10.2, 11.x and 12.x after the remapping above; 10.1 falls to the else
            // branch.
            if (oracMajVer > 9) {
                System.out.println("Preparing Statements for 10g, 11g and 12c");

                // Long statements are stored in pieces, so ordering by piece lets the sampling
                // loop rebuild the full text by concatenation.
                this.pstmt_sqlLookup = this.connection.prepareStatement(
                        "select sql_text, command_type from v$sqltext where sql_id = ? order by piece asc");

                // 10g Agent Monitoring Statement
                String str_10gmon =
                // 0 1 2 3 4 5 6 7 8 9 10 11 12 13
                "select sess.sid as Id, sess.username as username, nvl(sess.SCHEMANAME, 'N/A') as db, sess.OSUSER as osuser, sess.machine as Host, sess.PROGRAM as Program, sess.event as State, nvl(sess.sql_id,0) as Info, sess."
                        + Global.sessionProp + " as Module, "
                        + "value*10 as cpu_usage, blocking_session as blocker, decode( P1TEXT, 'file#', P1, 'file number', P1, NULL ) as file_id, "
                        + "seq#, state as sess_state "
                        + "from v$session sess, v$sesstat ss " + "where ss.SID = sess.SID "
                        + "and ss.statistic# = " + cpuUsedStatisticId + " " + "and username is not null "
                        + "and status = 'ACTIVE' " + "and sess.audsid != sys_context('userenv','SESSIONID')";

                // Returns sid, user, schema (never null because of nvl), OS user, host, program,
                // the current event as State, sql_id or "0" as Info, the session column named by
                // Global.sessionProp as Module, the CPU statistic scaled by 10, the blocking
                // session, the file number when P1 names a file, seq# and session state, for
                // ACTIVE user sessions other than this collector's own. The baseline statement
                // prepared next orders by last_active_time, so when several rows share a sql_id,
                // the put keyed by sql_id keeps the most recently active one.
                this.pstmt_10gmon = this.connection.prepareStatement(str_10gmon);

                // SQL Stats
                if (Global.collect11gStats)
                    this.pstmt_allsqlstats =
                    // 0 1 2 3 4 5 6 7 8 9 10
                    this.connection.prepareStatement(
                            "select sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, "
                                    // 11 12 13 14 15 16 17 18 19 20 21
                                    + "fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions, plsql_exec_time, application_wait_time, concurrency_wait_time, cluster_wait_time, user_io_wait_time, "
                                    // 22 23 24 25 26 27 28 29 30 31
                                    + "java_exec_time, sorts, sharable_mem, TYPECHECK_MEM, IO_CELL_OFFLOAD_ELIGIBLE_BYTES, IO_INTERCONNECT_BYTES, PHYSICAL_READ_REQUESTS, PHYSICAL_READ_BYTES, PHYSICAL_WRITE_REQUESTS, PHYSICAL_WRITE_BYTES, "
                                    // 32 33 34 35
                                    + "EXACT_MATCHING_SIGNATURE, FORCE_MATCHING_SIGNATURE, IO_CELL_UNCOMPRESSED_BYTES, IO_CELL_OFFLOAD_RETURNED_BYTES from v$sqlstats order by last_active_time asc");

                else
                    this.pstmt_allsqlstats =
                    // 0 1 2 3 4 5 6 7 8 9 10
                    this.connection.prepareStatement(
                            "select sql_id, executions, cpu_time, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, "
                                    // 11 12 13 14 15 16 17 18 19 20 21
                                    + "fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions, plsql_exec_time, application_wait_time, concurrency_wait_time, cluster_wait_time, user_io_wait_time, "
                                    // 22 23 24
                                    + "java_exec_time, sorts, sharable_mem from v$sqlstats order by last_active_time asc");

                int i_aggInterval = 0;
                String str_interval = "";
                // The window reaches m minutes back from sysdate: 1/24/(60/5) is 1/288 of a day,
                // or 5 minutes, and with 0.5 it is 1/24/120, or 30 seconds, so each aggregation
                // reads only statements active during the interval just ended.
                if (this.subMinute)
                    str_interval = "LAST_ACTIVE_TIME > sysdate-1/24/(60/" + this.dAggInterval + ")";
                else
                    str_interval = "LAST_ACTIVE_TIME > sysdate-1/24/(60/" + this.aggInterval + ")";

                // 11.2 and 12.x get the 36-column form, while 11.1, mapped to 10, gets the
                // 25-column form.
                if (oracMajVer >= 11)
                    this.pstmt_lastsqlstats =
                    // 0 1 2 3 4 5 6 7 8 9 10
                    this.connection.prepareStatement(
                            "select sql_id, executions, CPU_TIME, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, "
                                    // 11 12 13 14 15 16 17 18 19 20 21
                                    + "fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions, plsql_exec_time, application_wait_time, concurrency_wait_time, cluster_wait_time, user_io_wait_time, "
                                    // 22 23 24 25 26 27 28 29 30 31
                                    + "java_exec_time, sorts, sharable_mem, TYPECHECK_MEM, IO_CELL_OFFLOAD_ELIGIBLE_BYTES, IO_INTERCONNECT_BYTES, PHYSICAL_READ_REQUESTS, PHYSICAL_READ_BYTES, PHYSICAL_WRITE_REQUESTS, PHYSICAL_WRITE_BYTES, "
                                    // 32 33 34 35
                                    + "EXACT_MATCHING_SIGNATURE, FORCE_MATCHING_SIGNATURE, IO_CELL_UNCOMPRESSED_BYTES, IO_CELL_OFFLOAD_RETURNED_BYTES  from v$sqlstats where "
                                    + str_interval);
                else
                    this.pstmt_lastsqlstats =
                    // 0 1 2 3 4 5 6 7 8 9 10
                    this.connection.prepareStatement(
                            "select sql_id, executions, CPU_TIME, elapsed_time, rows_processed, buffer_gets, disk_reads, parse_calls, plan_hash_value, direct_writes, serializable_aborts, "
                                    // 11 12 13 14 15 16 17 18 19 20 21
                                    + "fetches, end_of_fetch_count, loads, version_count, invalidations, px_servers_executions, plsql_exec_time, application_wait_time, concurrency_wait_time, cluster_wait_time, user_io_wait_time, "
                                    // 22 23 24
                                    + "java_exec_time, sorts, sharable_mem from v$sqlstats where " + str_interval);
            }

            else {
                // Taken for 8i, 9i and 10.1 (remapped to 9), and for any version string that
                // failed to parse.
                System.out.println("Preparing Statements for 8i, 9i and 10gR1");

                // SQL Lookup
                this.pstmt_sqlLookup89 = this.connection.prepareStatement(
                        "select sql_text, command_type from v$sqltext where hash_value = ? order by piece asc");

                // 9i/8i Agent Monitoring Statement
                String str_89mon =
                // 0 1 2 3 4 5 6 7 8
                "select sess.sid as Id, sess.username as username, nvl(sess.SCHEMANAME, 'N/A') as db, sess.OSUSER as osuser, sess.machine as Host, sess.PROGRAM as Program, sw.event as State, sess.sql_hash_value as Info, sess.module as Module, "
                        // 9 10 11 12
                        + "sum(value)*10 as cpu_usage, null as blocker, null as file_id, null as seq# from v$session sess, v$session_wait sw, v$sesstat ss where sess.sid = sw.sid and ss.SID = sess.SID and ss.statistic# = "
                        + cpuUsedStatisticId + " " + "and username is not null " + "and status = 'ACTIVE' "
                        + "and sess.audsid != sys_context('userenv','SESSIONID') "
                        + "group by sess.sid, sess.username, sess.schemaname, sess.osuser, sess.machine, sess.program, sw.event, sess.sql_hash_value, sess.module, null";

                // This query takes the event from v$session_wait and returns null for blocker,
                // file_id and seq#, so the loop skips blocker tracking on this path and decides
                // CPU use from CPU counter deltas; it has no sess_state column.
                this.pstmt_89mon = this.connection.prepareStatement(str_89mon);

                // SQL Stats
                // Logical Reads (Buffer Gets) + Physical Reads (Disk Reads)
                this.pstmt_8allsqlstats = this.connection
                        .prepareStatement("select hash_value as sql_id, " + "sum(executions) as executions, "
                                + "0 as cpu_time, "
                                + "0 as elapsed_time, "
                                + "sum(rows_processed) as rows_processed, "
                                + "sum(buffer_gets) as buffer_gets, "
                                + "sum(disk_reads) as disk_reads, " + "sum(parse_calls) as parse_calls "
                                + "from v$sql group by hash_value");

                this.pstmt_9allsqlstats = this.connection
                        .prepareStatement("select hash_value as sql_id, " + "sum(executions) as executions, "
                                + "sum(CPU_TIME) as cpu_time, "
                                + "sum(ELAPSED_TIME) as elapsed_time, "
                                + "sum(rows_processed) as rows_processed, "
                                + "sum(buffer_gets) as buffer_gets, "
                                + "sum(disk_reads) as disk_reads, " + "sum(parse_calls) as parse_calls "
                                + "from v$sql group by hash_value");
            }

            // Both statements are read once for the baselines and again at every aggregation;
            // statistic names are trimmed before being used as keys.
            this.pstmt_sysstats = this.connection.prepareStatement(
                    "select n.name, s.value from v$statname n, v$sysstat s where n.statistic# = s.statistic# order by n.class, n.name");

            this.pstmt_parameters = this.connection.prepareStatement(
                    "select name, value from v$parameter");

            // Each pass takes one sample; the aggregation work after the timer check runs only on
            // passes where the interval boundary has been reached.
            while (true) {
                ResultSet rs_mon = null;
                // Sample the database
                if (oracMajVer >= 10)
                    rs_mon = this.pstmt_10gmon.executeQuery();
                else
                    rs_mon = this.pstmt_89mon.executeQuery();

                while (rs_mon.next()) {
                    // Fresh maps are built for each row; m_sess is stored only for a new session
                    // or after it is reloaded below, and m_sqls only when the SQL has no wait map
                    // yet.
                    HashMap m_sess = new HashMap(); // Session HashMap
                    HashMap m_sqls = new HashMap(); // SQL HashMap

                    // Use the session ID + DB Name to create a unique session
                    // identifier.
                    String sessmapname = rs_mon.getString("Id") + ":" + rs_mon.getString("db").trim();

                    // If a Mapping does NOT exist for this session, ID@DB then
                    // create one
                    if (!(Global.sessions.containsKey(sessmapname))) {
                        // Descriptive attributes are captured only on first sighting, with "N/A"
                        // for nulls; later samples do not refresh them.
                        if ((rs_mon.getString("username") == null))
                            m_sess.put("User", "N/A");
                        else
                            m_sess.put("User", rs_mon.getString("username"));

                        m_sess.put("Host", rs_mon.getString("Host"));

                        if ((rs_mon.getString("db") == null))
                            m_sess.put("db", "N/A");
                        else
                            m_sess.put("db", rs_mon.getString("db"));

                        if ((rs_mon.getString("Program") == null))
                            m_sess.put("Program", "N/A");
                        else
                            m_sess.put("Program", rs_mon.getString("Program"));

                        if (rs_mon.getString("Module") == null)
                            m_sess.put("Module", "N/A");
                        else
                            m_sess.put("Module", rs_mon.getString("Module"));


                        // Seeds the CPU and seq# baselines under keys such as "42" and "42seq#",
                        // so the first classification of this session compares against this same
                        // sample; a SQL NULL seq# is read as 0.
                        Global.sessionCPU.put(rs_mon.getString("Id"), rs_mon.getLong("cpu_usage"));
                        Global.sessionCPU.put(rs_mon.getString("Id") + "seq#", rs_mon.getLong("seq#"));

                        Global.sessions.put(sessmapname, m_sess);
                    }

                    // Track Blocks in the DB
                    if (rs_mon.getInt("blocker") != 0) {
                        // Counts samples per "sid:sqlid:blocker"; for example, "42:abc123:17" seen
                        // in three samples holds 3.
                        String blockerhash = rs_mon.getString("Id") + ":" + rs_mon.getString("Info") + ":"
                                + rs_mon.getString("blocker");

                        if (Global.blockers.containsKey(blockerhash))
                            Global.blockers.put(blockerhash, Global.blockers.get(blockerhash) + 1);
                        else
                            Global.blockers.put(blockerhash, 1);
                    }

                    Boolean getNewSQLText = false;

                    // Here we cache the SQL statements only if it does not
                    // exist
                    // OR the SQL does exist is the HashMap and there was no SQL
                    // text associated when it was last inserted.
                    if (!(Global.sqlText.containsKey(rs_mon.getString("Info")))
                            || (Global.sqlText.get(rs_mon.getString("Info")).equals("Statement Text Unavailable")))
                        getNewSQLText = true;

                    // Rows whose State is an excluded wait event are dropped entirely: there is no
                    // text lookup and no counting, and the session map is not written back.
                    if (!(Global.excludedWaitStates.containsKey(rs_mon.getString("State")))) {
                        // Make sure that the SQL_ID is not null before looking
                        // up its text
                        if ((rs_mon.getString("Info") != null) && getNewSQLText) {
                            int sqlLookupRows = 0;

                            if (oracMajVer > 9) {
                                this.pstmt_sqlLookup.setString(1, rs_mon.getString("Info"));
                                this.rsSQL = this.pstmt_sqlLookup.executeQuery();
                            } else {
                                this.pstmt_sqlLookup89.setString(1, rs_mon.getString("Info"));
                                this.rsSQL = this.pstmt_sqlLookup89.executeQuery();
                            }

                            String sqltextacc = "";
                            int lastcommand = 0;

                            // Pieces are appended in order, and the command type kept is that of
                            // the last piece read.
                            while (this.rsSQL.next()) {
                                sqltextacc += this.rsSQL.getString(1);
                                lastcommand = this.rsSQL.getInt(2);
                                sqlLookupRows++; // Indicate sqltext was returned
                            }

                            Global.sqlText.put(rs_mon.getString("Info"), sqltextacc);
                            Global.sqlCommandTypes.put(rs_mon.getString("Info"), lastcommand);

                            // Info "0" (no current SQL) is labelled "Redo or DDL", while any other
                            // id without text gets the placeholder so that it is retried later.
                            if (sqlLookupRows == 0) {
                                if (rs_mon.getString("Info").equals("0"))
                                    Global.sqlText.put(rs_mon.getString("Info"), "Redo or DDL");
                                else
                                    Global.sqlText.put(rs_mon.getString("Info"), "Statement Text Unavailable");

                                Global.sqlCommandTypes.put(rs_mon.getString("Info"), 0);
                            }
                            this.rsSQL.close();
                        }

                        if ((rs_mon.getString("Info") != null) && (rs_mon.getString("State") != null)) {
                            // Reloads the stored map because the local one is empty for sessions
                            // first seen in an earlier sample.
                            m_sess = Global.sessions.get(sessmapname);

                            // A count is stored as the String "1" at first and as an Integer
                            // afterwards, so the increment parses toString() to handle both: "1",
                            // then 2, then 3.
                            if (m_sess.containsKey(rs_mon.getString("Info")))
                                m_sess.put(rs_mon.getString("Info"),
                                        new Integer(m_sess.get(rs_mon.getString("Info")).toString()).intValue() + 1);
                            else
                                m_sess.put(rs_mon.getString("Info"), "1");

                            // Determine if the Session is actually Consuming
                            // CPU or Waiting
                            String waitState = rs_mon.getString("State");
                            // On the 10g path seq# is present: if it has not gone back since the
                            // last sample and the session state is not WAITING, the sample is
                            // counted as CPU instead of the event.
                            if (rs_mon.getString("seq#") != null) {
                                Long oldSeqNo = Global.sessionCPU.get(rs_mon.getString("Id") + "seq#");
                                if (rs_mon.getLong("seq#") >= oldSeqNo) {
                                    if (!rs_mon.getString("sess_state").equals("WAITING"))
                                        waitState = "USING CPU (not waiting)";
                                }
                            } else {
                                // On the 8i/9i path seq# is null, so CPU use is inferred from the
                                // CPU counter: with cpuMiliSeconds 1000 and samplesPerSecond 2 the
                                // threshold is 500, so a rise from 12000 to 12600 (600) counts as
                                // CPU.
                                if ((rs_mon.getLong("cpu_usage") - Global.sessionCPU.get(rs_mon.getString("Id"))
                                        .longValue()) > (Global.cpuMiliSeconds / Global.samplesPerSecond))
                                    waitState = "USING CPU (not waiting)";
                            }

                            // Adjust the count for SESSION based CPU with the
                            // most recent sample
                            Global.sessionCPU.put(rs_mon.getString("Id"), rs_mon.getLong("cpu_usage"));
                            // The baselines are overwritten only after the comparisons above, so
                            // each test measures against the previous sample.
                            Global.sessionCPU.put(rs_mon.getString("Id") + "seq#", rs_mon.getLong("seq#"));

                            // Appends the data file name, as in "db file sequential
                            // read::/u01/users01.dbf"; an id missing from the cache appends
                            // "null".
                            if (rs_mon.getString("file_id") != null)
                                waitState = waitState + "::" + datafileHM.get(rs_mon.getString("file_id"));

                            // Update Wait Time for each unique WAIT state
                            if (Global.sqlWaiters.containsKey(rs_mon.getString("Info"))) {
                                m_sqls = Global.sqlWaiters.get(rs_mon.getString("Info"));

                                if (m_sqls.containsKey(waitState)) {
                                    m_sqls.put(waitState, new Integer(m_sqls.get(waitState).toString()).intValue() + 1);
                                    Global.sqlWaiters.put(rs_mon.getString("Info"), m_sqls);
                                } else {
                                    m_sqls.put(waitState, 1);
                                    Global.sqlWaiters.put(rs_mon.getString("Info"), m_sqls);
                                }
                            }

                            else {
                                m_sqls.put(waitState, 1);
                                Global.sqlWaiters.put(rs_mon.getString("Info"), m_sqls);
                            }

                        }

                        // Saves the session map back under its sid:schema key.
                        Global.sessions.put(sessmapname, m_sess);
                    }
                }

                // Counts samples since the last aggregation; the count drives the sleep rescaling.
                i_sampleCount++;

                // Runs on the first pass only, so the first aggregation has baselines to diff
                // against.
                if (this.justStarted && !this.cachedStats) {
                    // The version picks the baseline statement; 10.1, mapped to 9, uses the 9i
                    // statement.
                    if (oracMajVer > 9) {
                        rs_mon = this.pstmt_allsqlstats.executeQuery();
                    }
                    if (oracMajVer == 9) {
                        rs_mon = this.pstmt_9allsqlstats.executeQuery();
                    }
                    if (oracMajVer == 8) {
                        rs_mon = this.pstmt_8allsqlstats.executeQuery();
                    }

                    // The v$sql baselines return only the first eight columns, so the version
                    // checks below keep the loop from reading columns that are not there.
                    while (rs_mon.next()) {
                        sqlStats sqlstats = new sqlStats();
                        sqlstats.executions = rs_mon.getLong("executions");
                        sqlstats.cpu_time = rs_mon.getLong("cpu_time");
                        sqlstats.elapsed_time = rs_mon.getLong("elapsed_time");
                        sqlstats.rows_processed = rs_mon.getLong("rows_processed");
                        sqlstats.buffer_gets = rs_mon.getLong("buffer_gets");
                        sqlstats.disk_reads = rs_mon.getLong("disk_reads");
                        sqlstats.parse_calls = rs_mon.getLong("parse_calls");

                        // 10gR2 and up only
                        if (oracMajVer > 9) {
                            sqlstats.plan_hash_value = rs_mon.getString("plan_hash_value");
                            sqlstats.direct_writes = rs_mon.getLong("direct_writes");
                            sqlstats.serializable_aborts = rs_mon.getLong("serializable_aborts");
                            sqlstats.fetches = rs_mon.getLong("fetches");
                            sqlstats.end_of_fetch_count = rs_mon.getLong("end_of_fetch_count");
                            sqlstats.loads = rs_mon.getLong("loads");
                            sqlstats.version_count = rs_mon.getLong("version_count");
                            sqlstats.invalidations = rs_mon.getLong("invalidations");
                            sqlstats.px_servers_executions = rs_mon.getLong("px_servers_executions");
                            sqlstats.plsql_exec_time = rs_mon.getLong("plsql_exec_time");
                            sqlstats.application_wait_time = rs_mon.getLong("application_wait_time");
                            sqlstats.concurrency_wait_time = rs_mon.getLong("concurrency_wait_time");
                            sqlstats.cluster_wait_time = rs_mon.getLong("cluster_wait_time");
                            sqlstats.user_io_wait_time = rs_mon.getLong("user_io_wait_time");
                            sqlstats.java_exec_time = rs_mon.getLong("java_exec_time");
                            sqlstats.sorts = rs_mon.getLong("sorts");
                            sqlstats.sharable_mem = rs_mon.getLong("sharable_mem");
                        }

                        // 11.2 and up only
                        if (Global.collect11gStats) {
                            sqlstats.TYPECHECK_MEM = rs_mon.getString("TYPECHECK_MEM");
                            sqlstats.IO_CELL_OFFLOAD_ELIGIBLE_BYTES = rs_mon.getLong("IO_CELL_OFFLOAD_ELIGIBLE_BYTES");
                            sqlstats.IO_INTERCONNECT_BYTES = rs_mon.getLong("IO_INTERCONNECT_BYTES");
                            sqlstats.PHYSICAL_READ_REQUESTS = rs_mon.getLong("PHYSICAL_READ_REQUESTS");
                            sqlstats.PHYSICAL_READ_BYTES = rs_mon.getLong("PHYSICAL_READ_BYTES");
                            sqlstats.PHYSICAL_WRITE_REQUESTS = rs_mon.getLong("PHYSICAL_WRITE_REQUESTS");
                            sqlstats.PHYSICAL_WRITE_BYTES = rs_mon.getLong("PHYSICAL_WRITE_BYTES");
                            sqlstats.EXACT_MATCHING_SIGNATURE = rs_mon.getString("EXACT_MATCHING_SIGNATURE");
                            sqlstats.FORCE_MATCHING_SIGNATURE = rs_mon.getString("FORCE_MATCHING_SIGNATURE");
                            sqlstats.IO_CELL_UNCOMPRESSED_BYTES = rs_mon.getLong("IO_CELL_UNCOMPRESSED_BYTES");
                            sqlstats.IO_CELL_OFFLOAD_RETURNED_BYTES = rs_mon.getLong("IO_CELL_OFFLOAD_RETURNED_BYTES");
                        }

                        // Keyed by sql_id; with the ordering of the 10.2-and-later statement, the
                        // most recently active row for a sql_id is the one kept.
                        Global.lastSqlStats.put(rs_mon.getString("sql_id"), sqlstats);
                    }

                    if (Global.loggingEnabled)
                        System.out.println("SQLStats Size = " + Global.lastSqlStats.size());

                    // Cache SYSSTAT COUNTER Metrics
                    ResultSet sysstats_rs = this.pstmt_sysstats.executeQuery();
                    // Baseline values are stored trimmed, as strings; cumulative statistics are
                    // diffed against them at each aggregation.
                    while (sysstats_rs.next())
                        Global.lastStatusVariables.put(sysstats_rs.getString(1).trim(),
                                sysstats_rs.getString(2).trim());

                    // Cache V$PARAMETERS
                    rs_mon = this.pstmt_parameters.executeQuery();
                    // NULL values are stored as the string "null", the same form the aggregation
                    // step uses before comparing.
                    while (rs_mon.next())
                        if (rs_mon.getString(2) == null)
                            Global.lastVariables.put(rs_mon.getString(1), "null");
                        else
                            Global.lastVariables.put(rs_mon.getString(1), rs_mon.getString(2));

                    this.cachedStats = true;
                }

                // The double delay is truncated to whole milliseconds here.
                Thread.sleep((int) this.numMillisecondsToSleep);

                // Check whether it is time to aggregate
                int makeSample = 0;
                // The subMinute flag picks which interval value is passed to timer.isAggInterval;
                // any result other than true means keep sampling.
                if (this.subMinute) {
                    if (timer.isAggInterval(this.dAggInterval, 1))
                        makeSample = 1;
                } else if (timer.isAggInterval(this.aggInterval, 1))
                    makeSample = 1;

                // Between boundaries the pass ends here after closing the last result set, so
                // counts keep accumulating across passes.
                if (makeSample != 1) {
                    rs_mon.close();
                    continue;
                }

                if (Global.loggingEnabled)
                    System.out.println("Sample Count = " + i_sampleCount);

                // Adjust the Sampling Delay if Needed
                if (this.subMinute) {
                    // Expected samples are interval seconds times samplesPerSecond, and the delay
                    // is scaled by actual over expected; for example, 0.5 minute at 2 per second
                    // expects 60, and 45 samples at 500 ms give 45/60 × 500 = 375 ms.
                    if ((i_sampleCount != (this.dAggInterval * 60 * Global.samplesPerSecond)) && (!this.justStarted)) {
                        this.numMillisecondsToSleep = ((i_sampleCount
                                / ((this.dAggInterval * 60) * Global.samplesPerSecond))
                                * this.numMillisecondsToSleep);

                        // Keep the wait time within bounds
                        if (this.numMillisecondsToSleep < 100) // Floor at a wait
                            // time of 100
                            // ms. 0.1
                            // sec
                            this.numMillisecondsToSleep = 100;

                        // Values above 1000 are set to 999, while exactly 1000 is kept.
                        if (this.numMillisecondsToSleep > 1000) // Cap at a
                            // wait time of
                            // 999 ms.
                            this.numMillisecondsToSleep = 999;

                        if (Global.loggingEnabled)
                            System.out.println(
                                    "Sampling Interval Changed. New Interval = " + (int) this.numMillisecondsToSleep);
                    }

                } else {
                    // The whole-minute form casts the count to double so the ratio keeps its
                    // fraction; for example, 5 minutes at 1 per second expects 300, and 240
                    // samples at 1000 ms give 800 ms. Only the 100 ms floor applies on this path.
                    if ((i_sampleCount != (this.aggInterval * 60 * Global.samplesPerSecond)) && (!this.justStarted)) {
                        this.numMillisecondsToSleep = (((double) i_sampleCount
                                / (this.aggInterval * 60 * Global.samplesPerSecond))
                                * this.numMillisecondsToSleep);

                        // Keep the wait time within bounds
                        if (this.numMillisecondsToSleep < 100) // Floor at a wait
                            // time of 100
                            // ms. 0.1
                            // sec
                            this.numMillisecondsToSleep = 100;

                        if (Global.loggingEnabled)
                            System.out.println(
                                    "Sampling Interval Changed. New Interval = " + (int) this.numMillisecondsToSleep);
                    }
                }

                // From here on, every interval's sample count feeds the rescaling; the count
                // restarts at zero.
                this.justStarted = false;
                i_sampleCount = 0;

                // Get Oracle Side Metrics

                // Oracle System Wide Stats
                ResultSet sysstats_rs = this.pstmt_sysstats.executeQuery();
                // Only statistics listed in Global.statusVariableTypes are published: CUM ones as
                // the change since the last reading (a baseline of "1000" and a reading of 1250
                // give "250"), and others as the raw value.
                while (sysstats_rs.next()) {
                    // The per-row catch keeps one bad statistic, such as one with no baseline
                    // whose Long parse fails, from stopping the rest.
                    try {
                        // Check if we're only interested in collecting certain
                        // stats.
                        if (Global.statusVariableTypes.containsKey(sysstats_rs.getString(1).trim())) {
                            if (Global.statusVariableTypes.get(sysstats_rs.getString(1).trim())
                                    .equals("CUM")) {
                                Long cumVal = new Long(sysstats_rs.getLong(2)
                                        - (new Long(Global.lastStatusVariables
                                                .get(sysstats_rs.getString(1).trim()))).longValue());
                                Global.statusVariables.put(sysstats_rs.getString(1).trim(), cumVal.toString());
                            } else
                                Global.statusVariables.put(sysstats_rs.getString(1).trim(), sysstats_rs.getString(2));

                            // The baseline is updated after publishing, for every tracked
                            // statistic.
                            Global.lastStatusVariables.put(sysstats_rs.getString(1).trim(), sysstats_rs.getString(2));

                        }
                    } catch (Exception e) {
                        if (Global.loggingEnabled) {
                            System.out.println("Exception thrown from SYSSTAT Collection....");
                            e.printStackTrace();
                        }
                    }
                }

                // Collect Oracle Parameter Information
                rs_mon = this.pstmt_parameters.executeQuery();
                // Every parameter whose value differs from the last reading is queued as
                // "name:new:old", for example "open_cursors:500:300"; a parameter not seen before
                // is queued with "null" as its old value.
                while (rs_mon.next()) {
                    String param_name = rs_mon.getString(1);
                    String param_value = rs_mon.getString(2);

                    if (param_value == null)
                        param_value = "null";

                    if (!param_value.equals(Global.lastVariables.get(param_name)))
                        Global.modifiedVariables
                                .addElement(param_name + ":" + param_value + ":" + Global.lastVariables.get(param_name));

                    // The baseline is replaced so that each change is reported once.
                    Global.lastVariables.put(param_name, param_value);
                }

                try {
                    // Find all the correlation between the Oracle Data Files
                    // and NFS Mounts
                    if (Global.mountpoints.size() > 0) {
                        if (Global.loggingEnabled)
                            System.out.println("Mapping Oracle Datafile to NetApp Volume...");

                        Map correlationMountHM = new HashMap();
                        System.out.println("Oracle Data-file --> NetApp NFS correlation");
                        query = "select name from v$datafile";

                        resultList = stmt.executeQuery(query);
                        while (resultList.next()) {
                            String datafileQuery = resultList.getString(1);

                            // Reduces each data file to its directory, so
                            // "/u02/oradata/users01.dbf" becomes "/u02/oradata"; names without a
                            // slash are kept whole. The map serves as a set of unique directories.
                            if (datafileQuery.contains("/"))
                                datafileQuery = datafileQuery.substring(0, datafileQuery.lastIndexOf("/"));

                            correlationMountHM.put(datafileQuery, "M");
                        }

                        if (Global.loggingEnabled)
                            System.out.println("Unique Data File Mounts: " + correlationMountHM);

                        // Keep the Mount Points that are associated
                        // with the Oracle Data Files
                        Set mp_keys = correlationMountHM.keySet();

                        Iterator i = mp_keys.iterator();
                        while (i.hasNext()) {
                            String rs_mp_name = (String) i.next(); // partial
                            // mountpoint

                            for (int tmp_i = 0; tmp_i < Global.mountpoints.size(); tmp_i++) {
                                String[] tmp_mountPoints = Global.mountpoints.get(tmp_i);

                                // A mount point is kept when its field at index 2 occurs within a
                                // data file directory; contains on the list compares array
                                // references, so only the same array instance counts as already
                                // saved.
                                if (rs_mp_name.contains(tmp_mountPoints[2]))
                                    if (!Global.saveMountpoints.contains(tmp_mountPoints))
                                        Global.saveMountpoints.add(tmp_mountPoints);
                            }
                        }

                        if (Global.loggingEnabled)
                            System.out.println("Discovered " + Global.saveMountpoints.size() + " NFS/NetApp mount(s)");

                        // Clearing makes later aggregations skip this block until the list is
                        // filled again.
                        Global.mountpoints.clear();
                    }
                } catch (Exception e) {
                    // A failure here is only logged, so SQL statistics and archiving still go
                    // ahead.
                    System.out.println("Error in NFS datafile --> NetApp Correlation");
                    e.printStackTrace();
                }

                // SQL Statement Stats
                if (oracMajVer > 9)
                    rs_mon = this.pstmt_lastsqlstats.executeQuery();

                // On 8i/9i there is no time filter, so statistics are read for every hash_value
                // cached in Global.sqlText: keys 111 and 222 give "111, 222", and an empty cache
                // gives "0" so that the IN list stays valid SQL.
                if (oracMajVer <= 9) {
                    String activeSQLARR = "";

                    String sqlStatsSelect = "select hash_value as sql_id, sum(executions) as executions, ";

                    Set sqlKeys = Global.sqlText.keySet();
                    Iterator i = sqlKeys.iterator();
                    while (i.hasNext())
                        activeSQLARR += (i.next().toString() + ", ");

                    if (activeSQLARR.equals(""))
                        activeSQLARR = "0";
                    else
                        activeSQLARR = activeSQLARR.substring(0, activeSQLARR.length() - 2);

                    if (oracMajVer == 8)
                        // Logical Reads (Buffer Gets) + Physical Reads (Disk
						// Reads)
                        query = sqlStatsSelect + "0 as cpu_time, " + "0 as elapsed_time, "
                                + "sum(rows_processed) as rows_processed, " + "sum(buffer_gets) as buffer_gets, "
                                + "sum(disk_reads) as disk_reads, " + "sum(parse_calls) as parse_calls "
                                + "from v$sql where hash_value in ( " + activeSQLARR + " ) group by hash_value";

                    if (oracMajVer == 9)
                        // Logical Reads (Buffer Gets) + Physical Reads (Disk
						// Reads)
                        query = sqlStatsSelect + "sum(cpu_time) as cpu_time, " + "sum(elapsed_time) as elapsed_time, "
                                + "sum(rows_processed) as rows_processed, " + "sum(buffer_gets) as buffer_gets, "
                                + "sum(disk_reads) as disk_reads, " + "sum(parse_calls) as parse_calls "
                                + "from v$sql where hash_value in ( " + activeSQLARR + " ) group by hash_value";
                    // Runs through the shared Statement created during setup.
                    rs_mon = stmt.executeQuery(query);
                }
                // Each row yields a fresh snapshot of current totals, built the same way as the
                // baseline rows.
                while (rs_mon.next()) {
                    sqlStats sqlstats = new sqlStats();

                    sqlstats.executions = rs_mon.getLong("executions");
                    sqlstats.cpu_time = rs_mon.getLong("cpu_time");
                    sqlstats.elapsed_time = rs_mon.getLong("elapsed_time");
                    sqlstats.rows_processed = rs_mon.getLong("rows_processed");
                    sqlstats.buffer_gets = rs_mon.getLong("buffer_gets");
                    sqlstats.disk_reads = rs_mon.getLong("disk_reads");
                    sqlstats.parse_calls = rs_mon.getLong("parse_calls");

                    // 10gR2 and up
                    if (oracMajVer > 9) {
                        sqlstats.plan_hash_value = rs_mon.getString("plan_hash_value");
                        sqlstats.direct_writes = rs_mon.getLong("direct_writes");
                        sqlstats.serializable_aborts = rs_mon.getLong("serializable_aborts");
                        sqlstats.fetches = rs_mon.getLong("fetches");
                        sqlstats.end_of_fetch_count = rs_mon.getLong("end_of_fetch_count");
                        sqlstats.loads = rs_mon.getLong("loads");
                        sqlstats.version_count = rs_mon.getLong("version_count");
						sqlstats.invalidations = rs_mon.getLong("invalidations");
						sqlstats.px_servers_executions = rs_mon.getLong("px_servers_executions");
						sqlstats.plsql_exec_time = rs_mon.getLong("plsql_exec_time");
						sqlstats.application_wait_time = rs_mon.getLong("application_wait_time");
						sqlstats.concurrency_wait_time = rs_mon.getLong("concurrency_wait_time");
						sqlstats.cluster_wait_time = rs_mon.getLong("cluster_wait_time");
						sqlstats.user_io_wait_time = rs_mon.getLong("user_io_wait_time");
						sqlstats.java_exec_time = rs_mon.getLong("java_exec_time");
						sqlstats.sorts = rs_mon.getLong("sorts");
						sqlstats.sharable_mem = rs_mon.getLong("sharable_mem");
					}

                    // 11.2 and up only
                    if (Global.collect11gStats) {
                        sqlstats.TYPECHECK_MEM = rs_mon.getString("TYPECHECK_MEM");
                        sqlstats.IO_CELL_OFFLOAD_ELIGIBLE_BYTES = rs_mon.getLong("IO_CELL_OFFLOAD_ELIGIBLE_BYTES");
                        sqlstats.IO_INTERCONNECT_BYTES = rs_mon.getLong("IO_INTERCONNECT_BYTES");
                        sqlstats.PHYSICAL_READ_REQUESTS = rs_mon.getLong("PHYSICAL_READ_REQUESTS");
                        sqlstats.PHYSICAL_READ_BYTES = rs_mon.getLong("PHYSICAL_READ_BYTES");
                        sqlstats.PHYSICAL_WRITE_REQUESTS = rs_mon.getLong("PHYSICAL_WRITE_REQUESTS");
                        sqlstats.PHYSICAL_WRITE_BYTES = rs_mon.getLong("PHYSICAL_WRITE_BYTES");
                        sqlstats.EXACT_MATCHING_SIGNATURE = rs_mon.getString("EXACT_MATCHING_SIGNATURE");
                        sqlstats.FORCE_MATCHING_SIGNATURE = rs_mon.getString("FORCE_MATCHING_SIGNATURE");
                        sqlstats.IO_CELL_UNCOMPRESSED_BYTES = rs_mon.getLong("IO_CELL_UNCOMPRESSED_BYTES");
                        sqlstats.IO_CELL_OFFLOAD_RETURNED_BYTES = rs_mon.getLong("IO_CELL_OFFLOAD_RETURNED_BYTES");
                    }

                    // A delta is published only for statements seen in samples (present in
                    // sqlWaiters), unless Global.collectAllSQLStats is set.
                    if ((Global.sqlWaiters.containsKey(rs_mon.getString("sql_id")))
                            || (Global.collectAllSQLStats)) {
                        // With a baseline, the published object holds deltas; a statement without
                        // one is published with its raw totals.
                        if (Global.lastSqlStats.containsKey(rs_mon.getString("sql_id"))) {
                            sqlStats lastsql = Global.lastSqlStats.get(rs_mon.getString("sql_id"));

							// If any of these four counters went down, nothing is published for
							// this id this interval, yet the baseline is still replaced below.
							if ((rs_mon.getLong("executions") - lastsql.executions >= 0)
                                    && (rs_mon.getLong("elapsed_time") - lastsql.elapsed_time >= 0)
                                    && (rs_mon.getLong("buffer_gets") - lastsql.buffer_gets >= 0)
                                    && (rs_mon.getLong("parse_calls") - lastsql.parse_calls >= 0)) {

                                // Only record non negative results.
                                lastsql.executions = diff(new Long(rs_mon.getLong("executions")), lastsql.executions);
                                // The baseline object itself is overwritten field by field with
                                // deltas (executions of 150 against 100 become 50) and then
                                // published; the fresh snapshot takes its place as baseline below.
                                lastsql.cpu_time = diff(new Long(rs_mon.getLong("cpu_time")), lastsql.cpu_time);
                                lastsql.elapsed_time = diff(new Long(rs_mon.getLong("elapsed_time")), lastsql.elapsed_time);
                                lastsql.rows_processed = diff(new Long(rs_mon.getLong("rows_processed")),lastsql.rows_processed);
                                lastsql.buffer_gets = diff(new Long(rs_mon.getLong("buffer_gets")), lastsql.buffer_gets);
                                lastsql.disk_reads = diff(new Long(rs_mon.getLong("disk_reads")), lastsql.disk_reads);
                                lastsql.parse_calls = diff(new Long(rs_mon.getLong("parse_calls")), lastsql.parse_calls);

                                // 10gR2 and up
                                if (oracMajVer > 9) {
                                    // plan_hash_value, and later sharable_mem, are copied as
                                    // current values rather than deltas.
                                    lastsql.plan_hash_value = rs_mon.getString("plan_hash_value");
                                    lastsql.direct_writes = diff(new Long(rs_mon.getLong("direct_writes")),lastsql.direct_writes);
                                    lastsql.serializable_aborts = diff(	new Long(rs_mon.getLong("serializable_aborts")),lastsql.serializable_aborts);
                                    lastsql.fetches = diff(new Long(rs_mon.getLong("fetches")),lastsql.fetches);
                                    lastsql.end_of_fetch_count = diff(new Long(rs_mon.getLong("end_of_fetch_count")),lastsql.end_of_fetch_count);
                                    lastsql.loads = diff(new Long(rs_mon.getLong("loads")),lastsql.loads);
                                    lastsql.version_count = diff(new Long(rs_mon.getLong("version_count")),lastsql.version_count);
                                    lastsql.invalidations = diff(new Long(rs_mon.getLong("invalidations")),lastsql.invalidations);
                                    lastsql.px_servers_executions = diff(new Long(rs_mon.getLong("px_servers_executions")),lastsql.px_servers_executions);
                                    lastsql.plsql_exec_time = diff(new Long(rs_mon.getLong("plsql_exec_time")),lastsql.plsql_exec_time);
                                    lastsql.application_wait_time = diff(new Long(rs_mon.getLong("application_wait_time")),lastsql.application_wait_time);
                                    lastsql.concurrency_wait_time = diff(new Long(rs_mon.getLong("concurrency_wait_time")),lastsql.concurrency_wait_time);
                                    lastsql.cluster_wait_time = diff(new Long(rs_mon.getLong("cluster_wait_time")),lastsql.cluster_wait_time);
                                    lastsql.user_io_wait_time = diff(new Long(rs_mon.getLong("user_io_wait_time")),lastsql.user_io_wait_time);
                                    lastsql.java_exec_time = diff(new Long(rs_mon.getLong("java_exec_time")),lastsql.java_exec_time);
                                    lastsql.sorts = diff(new Long(rs_mon.getLong("sorts")),lastsql.sorts);
                                    lastsql.sharable_mem = rs_mon.getLong("sharable_mem");
                                }

                                // 11.2 and up only
                                if (Global.collect11gStats) {
                                    // Signatures and TYPECHECK_MEM are copied unchanged, while
                                    // byte and request counters become deltas.
                                    lastsql.TYPECHECK_MEM = rs_mon.getString("TYPECHECK_MEM");
                                    lastsql.IO_CELL_OFFLOAD_ELIGIBLE_BYTES = diff(new Long(rs_mon.getLong("IO_CELL_OFFLOAD_ELIGIBLE_BYTES")),lastsql.IO_CELL_OFFLOAD_ELIGIBLE_BYTES);
                                    lastsql.IO_INTERCONNECT_BYTES = diff(new Long(rs_mon.getLong("IO_INTERCONNECT_BYTES")),lastsql.IO_INTERCONNECT_BYTES);
                                    lastsql.PHYSICAL_READ_REQUESTS = diff(new Long(rs_mon.getLong("PHYSICAL_READ_REQUESTS")),lastsql.PHYSICAL_READ_REQUESTS);
                                    lastsql.PHYSICAL_READ_BYTES = diff(new Long(rs_mon.getLong("PHYSICAL_READ_BYTES")),lastsql.PHYSICAL_READ_BYTES);
                                    lastsql.PHYSICAL_WRITE_REQUESTS = diff(new Long(rs_mon.getLong("PHYSICAL_WRITE_REQUESTS")),lastsql.PHYSICAL_WRITE_REQUESTS);
                                    lastsql.PHYSICAL_WRITE_BYTES = diff(new Long(rs_mon.getLong("PHYSICAL_WRITE_BYTES")),lastsql.PHYSICAL_WRITE_BYTES);
                                    lastsql.EXACT_MATCHING_SIGNATURE = rs_mon.getString("EXACT_MATCHING_SIGNATURE");
                                    lastsql.FORCE_MATCHING_SIGNATURE = rs_mon.getString("FORCE_MATCHING_SIGNATURE");
                                    lastsql.IO_CELL_UNCOMPRESSED_BYTES = diff(new Long(rs_mon.getLong("IO_CELL_UNCOMPRESSED_BYTES")),lastsql.IO_CELL_UNCOMPRESSED_BYTES);
                                    lastsql.IO_CELL_OFFLOAD_RETURNED_BYTES = diff(new Long(rs_mon.getLong("IO_CELL_OFFLOAD_RETURNED_BYTES")),lastsql.IO_CELL_OFFLOAD_RETURNED_BYTES);
                                }

                                Global.sqlStats.put(rs_mon.getString("sql_id"), lastsql);
                            }
                        }

                        else
                            Global.sqlStats.put(rs_mon.getString("sql_id"), sqlstats);
                    }

                    // Runs for every row, published or not, so the next interval diffs against
                    // this reading.
                    Global.lastSqlStats.put(rs_mon.getString("sql_id"), sqlstats);
                }

                if (Global.loggingEnabled)
                    System.out.println("SQLStats Cache Size = " + Global.lastSqlStats.size());

                Date curDate = new Date();
                curDate.setTime(System.currentTimeMillis());
                System.out.println("Agg Interval: " + curDate.toString());

                // Called once per aggregation, after the statistics, parameter and SQL maps for
                // this interval have been filled.
                Global.theArchiver.archive(servername);

                rs_mon.close();
            }
        } catch (Exception e) {
            // Any exception from setup or from the loop lands here.
            System.out.println("Error in Collector");
            System.out.println("-----------------");
            e.printStackTrace();
            System.out.println(e.toString());

            // An error before the connection was marked usable ends the process.
            if (!this.connected)
                System.exit(1);

            try {
                Date dt = new Date();
                dt.setTime(System.currentTimeMillis());
                System.out.println(dt.toString() + " - Lost Connection to " + this.servername
                        + ". Retrying after 60 seconds.......");
                // Waits 60 seconds, closes the old connection while ignoring errors, then
                // re-enters run on the same thread; this redoes all setup and recaptures
                // baselines, and run itself does not clear the Global maps.
                Thread.sleep(60000);
                try {
                    this.connection.close();
                } catch (Exception e2) {
                }
                this.run();
            } catch (Exception e1) {
                e1.printStackTrace();
                System.out.println("Unable to establish a connection.");
            }
        } finally {
            // Reached whenever the try block or its handler finishes, and ends the process with
            // status 1.
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the settings for the agent.");
            System.exit(1);
        }
    }

	/**
	 * Non-negative difference of two numeric strings: when val2 exceeds val1 the counter is taken
	 * to have restarted and val1 is returned, so diff("40","100") is "40" and diff("150","100") is
	 * "50"; non-numeric input throws NumberFormatException.
	 */
	public String diff(String val1, String val2) {
		if (Long.parseLong(val2) > Long.parseLong(val1))
			return val1;
		return String.valueOf(Long.parseLong(val1) - Long.parseLong(val2));
	}

	/**
	 * The Long form, used for every SQL delta above, follows the same rule: diff(600, 250) is 350
	 * and diff(30, 250) is 30; unboxing means a null argument throws NullPointerException.
	 */
	public Long diff(Long val1, Long val2) {
		if (val2 > val1)
			return val1;
		return val1 - val2;
	}

	/**
	 * The same restart rule, taking two numeric strings and returning a Long.
	 */
	public Long diffL(String val1, String val2) {
		if (Long.parseLong(val2) > Long.parseLong(val1))
			return Long.parseLong(val1);
		return Long.parseLong(val1) - Long.parseLong(val2);
	}
}
