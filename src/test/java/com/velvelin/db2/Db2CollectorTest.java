/*
 * Runs the DB2 archiver and collector against an H2 database in DB2 mode, filled with two
 * applications, their statements, dynamic SQL counters, database counters and configuration
 * values. Once the collector's first pass has cached two SQL statistics, the counters and
 * configuration are changed, so the next archive shows the rises and the variable changes. A
 * second part hides a snapshot table for five seconds and then uses the H2 session list to check
 * that the collector reconnects and closes its old session.
 */
package com.velvelin.db2;

import static com.velvelin.TestRepository.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.velvelin.TestRepository;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The DB2 agent against the DB2 stand-in (stubs/standin), built as db2_Collector does after the licence check. */
class Db2CollectorTest {

    static final String DB2 = "jdbc:standin:db2:jdbc:h2:mem:db2test;MODE=DB2;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
    static final String SELECT = "select * from orders where id = 1", UPDATE = "update orders set qty = 2";

    @Test
    void archivesTwoApplicationsAtTheBoundary() throws Exception {
        TestRepository.secretHome();
        String repo = TestRepository.create("db2agent");
        try (Connection db2 = DriverManager.getConnection(DB2, "db2inst1", "pw"); Statement s = db2.createStatement()) {
            s.execute("insert into SNAP_GET_APPL_INFO (AGENT_ID, APPL_STATUS, APPL_NAME, APPL_ID, CLIENT_NNAME, DB_NAME, EXECUTION_ID) values "
                    + "(7, 'UOWEXEC', 'db2bp', '*LOCAL.a7', 'host7', 'SAMPLE', 'ALICE'), (8, 'LOCKWAIT', 'java', '*LOCAL.a8', 'host8', 'SAMPLE', 'BOB')");
            s.execute("insert into SNAP_GET_STMT (DB_NAME, AGENT_ID, STMT_OPERATION, STMT_START, STMT_TEXT) values "
                    + "('SAMPLE', 7, 'FETCH', current_timestamp, '" + SELECT + "'), ('SAMPLE', 8, 'EXECUTE', current_timestamp, '" + UPDATE + "')");
            s.execute("insert into SNAPSHOT_DYN_SQL values (100, 0, 10, 1, 500, 200, 0, '" + SELECT + "', 0), (0, 30, 3, 1, 90, 40, 0, '" + UPDATE + "', 0)");
            s.execute("insert into SNAP_GET_DB values (current_timestamp, 'SAMPLE', 1000, 900, 100, 5000, 1, 0, 3, 0)");
            s.execute("insert into SYSIBMADM.DBCFG (NAME, VALUE) values ('logbufsz', '256'), ('newlogpath', null)");

            Global.collectDB2SQLStats = true;
            Global.theArchiver = new archiver("org.mariadb.jdbc.Driver", repo, TestRepository.USER, TestRepository.PASSWORD, "db2", DB2, "db2inst1", "pw", "velvelin.key");
            // Spins until the archiver is ready, because the collector started next reports to
            // Global.theArchiver.
            while (!Global.theArchiver.isInitialized()) {
            }
            new collector("standin.StandInDriver", DB2, "db2inst1", "pw", 1000, 1, "db2").start();
            // Two cached statistics mean the first pass has read both statements, so the updates
            // below count as rises.
            while (Global.lastSqlStats.size() < 2)
                Thread.sleep(20);
            // Five more executions and 50 more time per statement: sql_stats expects 5 and 50 for
            // each, keyed by the Java hashCode of the statement text.
            s.execute("update SNAPSHOT_DYN_SQL set NUM_EXECUTIONS = NUM_EXECUTIONS + 5, TOTAL_EXEC_TIME = TOTAL_EXEC_TIME + 50");
            // COMMIT_SQL_STMTS is then expected to be archived as 40.
            s.execute("update SNAP_GET_DB set COMMIT_SQL_STMTS = 1040");
            // logbufsz moves from the cached 256 to 512; newlogpath stays null and yields no
            // variablechanges row.
            s.execute("update SYSIBMADM.DBCFG set VALUE = '512' where NAME = 'logbufsz'");
            s.execute("insert into SYSIBMADM.DBCFG (NAME, VALUE) values ('maxappls', '40')"); // not cached at start
        }
        assertEquals(2, TestRepository.awaitCount(repo, 130, "select count(*) from variablechanges where host = 'db2' having count(*) = 2"));
        assertEquals(List.of("7 ALICE " + SELECT, "8 BOB " + UPDATE), rows(repo, "select concat_ws(' ', sessionid, user, sql_text) from activity a "
                + "join sql_statements q on q.id = a.sql_id where host = 'db2' order by sessionid"));
        assertEquals(List.of("5 50 " + SELECT.hashCode(), "5 50 " + UPDATE.hashCode()), rows(repo,
                "select concat_ws(' ', executions, cpu_time, sql_id) from sql_stats where host = 'db2' order by executions, sql_id"));
        assertEquals(List.of("40"), rows(repo, "select round(statistic_value) from statistics st join statistic_type t on t.id = st.statistic_id "
                + "where host = 'db2' and statistic_name = 'COMMIT_SQL_STMTS'"));
        assertEquals(List.of("(0) logbufsz 512 256", "(0) maxappls 40 "), rows(repo,
                "select concat_ws(' ', variable_name, newvalue, oldvalue) from variablechanges order by variable_name"));

        // a failed pass (a snapshot table briefly missing) is retried after 60 s on a new connection, the old one closed
        try (Connection db2 = DriverManager.getConnection(DB2, "db2inst1", "pw"); Statement s = db2.createStatement()) {
            String others = "select count(*), max(session_id) from information_schema.sessions where session_id <> session_id()";
            // Counts the sessions other than this one and finds their highest id, as 'count|max'.
            String[] before = rows(db2, others).get(0).split("\\|");
            s.execute("alter table SNAP_GET_APPL_INFO rename to SNAP_GET_APPL_INFO_OFF");
            // The table stays away for five seconds so that a pass fails before it is restored.
            Thread.sleep(5000);
            s.execute("alter table SNAP_GET_APPL_INFO_OFF rename to SNAP_GET_APPL_INFO");
            String[] after = before;
            // Polls for up to 90 seconds until the highest other session id changes, which marks
            // the collector's new connection.
            for (int i = 0; i < 90 && after[1].equals(before[1]); i++) {
                Thread.sleep(1000);
                after = rows(db2, others).get(0).split("\\|");
            }
            assertNotEquals(before[1], after[1], "a new connection");
            // An unchanged count with a new highest id means the old session was closed when the
            // new one opened.
            assertEquals(before[0], after[0], "sessions, the old one closed");
        }
    }

}
