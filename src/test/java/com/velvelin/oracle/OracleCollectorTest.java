/*
 * Seeds an in-memory H2 database in Oracle mode with the dynamic views the Oracle collector reads.
 * It then configures Global and the archiver from agent/velvelin.properties and starts the
 * collector against that database. After the collector's first reading of SQL statistics, the test
 * moves some counters. The repository must then show both session snapshots and the differences
 * between the two readings.
 */
package com.velvelin.oracle;

import static com.velvelin.TestRepository.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class OracleCollectorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the collector
     * sees the rows seeded here; NON_KEYWORDS=VALUE lets value serve as a column name.
     */
    static final String ORA = "jdbc:standin:oracle:jdbc:h2:mem:ora6;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

    @Test
    void archivesTwoSessionsWithTheirStatementsWaitsAndDeltas() throws Exception {
        String repo = TestRepository.create("oracle6");
        Connection ora = DriverManager.getConnection(ORA, "velvelin", "orapw");
        Statement o = ora.createStatement();
        o.execute("insert into v$instance values('19.3.0.0.0')");
        o.execute("insert into v$statname values(12, 'CPU used by this session', 1), (13, 'execute count', 1)");
        o.execute("insert into v$sysstat values(12, 500), (13, 1000)");
        o.execute("insert into v$parameter values('cpu_count', '4'), ('open_cursors', '300')");
        o.execute("insert into dba_data_files values(7, '/u01/oradata/users01.dbf')");
        // Session 22 is blocked by session 21 and waits on a row lock, while session 21 waits on
        // file# 7, which dba_data_files maps to a file name.
        o.execute("insert into v$session values(21, 'SCOTT', 'SCOTT', 'app', 'web1', 'java', 'shop', null, "
                + "'db file sequential read', '1001', null, 'file#', 7, 40, 'WAITING', 'ACTIVE', 901), "
                + "(22, 'SCOTT', 'SCOTT', 'app', 'web2', 'java', 'shop', null, 'enq: TX - row lock contention', "
                + "'1002', 21, 'name|mode', 1, 41, 'WAITING', 'ACTIVE', 902)");
        o.execute("insert into v$sesstat values(21, 12, 30), (22, 12, 40)");
        // Pieces are joined in piece order, so the text for 1001 becomes 'select * from orders
        // where id = :1'.
        o.execute("insert into v$sqltext values('1001', 0, 'select * from orders ', 3), ('1001', 1, 'where id = :1', 3), "
                + "('1002', 0, 'update stock set qty = qty - 1', 6)");
        // 1002 was last active a day back and never changes, so only 1001 appears in sql_stats
        // later.
        o.execute("insert into v$sqlstats(sql_id, executions, buffer_gets, elapsed_time, parse_calls, last_active_time) "
                + "values('1001', 10, 100, 5000, 1, sysdate), ('1002', 3, 30, 9000, 1, sysdate - 1)");

        // as oracle_Collector.main does after the licence check
        Properties sp = new Properties();
        sp.load(new FileInputStream("agent/velvelin.properties"));
        // Each line of the exclude file becomes a key mapped to Y.
        for (String line : Files.readAllLines(Path.of("agent/exclude_events.properties")))
            Global.excludedWaitStates.put(line, "Y");
        Global.samplesPerSecond = Integer.parseInt(sp.getProperty("samples-per-second"));
        Global.cpuMiliSeconds = Integer.parseInt(sp.getProperty("cpu-miliseconds"));
        Global.collect11gStats = Boolean.parseBoolean(sp.getProperty("collect-11g-stats"));
        Global.MAX_ENTRIES = Integer.parseInt(sp.getProperty("max-sql-stats"));
        Global.theArchiver = new archiver(sp.getProperty("pw-jdbc-driver"), repo, TestRepository.USER,
                TestRepository.PASSWORD, "ORA6", ORA, "velvelin", "orapw", "velvelin.key");
        new collector("oracle.jdbc.OracleDriver", ORA, "velvelin", "orapw",
                Double.parseDouble(sp.getProperty("sample-rate")), 1, "ORA6", false).start();

        // a second reading of the counters after the collector's first one
        while (Global.lastSqlStats.size() < 2)
            Thread.sleep(50);
        // lastSqlStats holding both sql_ids marks the first reading. The updates below make the
        // second reading differ: executions +15, buffer_gets +60, execute count 1000 to 1250 and
        // open_cursors 300 to 500.
        o.execute("update v$sqlstats set executions = executions + 15, buffer_gets = buffer_gets + 60, "
                + "last_active_time = sysdate where sql_id = '1001'");
        o.execute("update v$sysstat set value = 1250 where statistic# = 13");
        o.execute("update v$parameter set value = '500' where name = 'open_cursors'");

        // Both seeded sessions carry a statement, so exactly two activity rows with a sql_id are
        // expected.
        assertEquals(2, TestRepository.awaitCount(repo, 130, "select count(*) from activity where host='ORA6' and sql_id<>0"));
        try (Connection r = TestRepository.connect(repo)) {
            assertEquals(List.of("21|select * from orders where id = :1", "22|update stock set qty = qty - 1"),
                    rows(r, "select a.sessionid, s.sql_text from activity a join sql_statements s on s.id = a.sql_id order by 1"));
            assertEquals(List.of("1001|db file sequential read|/u01/oradata/users01.dbf",
                    "1002|enq: TX - row lock contention|null"), rows(r, "select s.sql_id, w.wait_event, w.file_name "
                    + "from sql_wait w join sql_statements s on s.id = w.sql_id order by 1"));
            // These are deltas, not totals: 25-10=15 executions and 160-100=60 buffer gets.
            assertEquals(List.of("1001|15|60"), rows(r, "select sql_id, executions, buffer_gets from sql_stats"));
            // The execute count delta is 1250-1000=250.
            assertEquals(List.of("250"), rows(r, "select round(s.statistic_value) from statistics s "
                    + "join statistic_type t on t.id = s.statistic_id where t.statistic_name = 'execute count'"));
            assertEquals(List.of("22|1002|21"), rows(r, "select sessionid, sql_hash, blocking_sessionid from session_wait"));
            // A changed parameter is stored with both its new and its old value.
            assertEquals(List.of("open_cursors|500|300"), rows(r, "select variable_name, newvalue, oldvalue from variablechanges"));
            assertEquals(List.of("4"), rows(r, "select value from dbproperties where hostname='ORA6' and name='cpu_count'"));
        }
    }
}
