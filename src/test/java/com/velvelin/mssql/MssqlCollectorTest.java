/*
 * Drives the SQL Server archiver and collector against an H2 database in MSSQLServer mode. The
 * database is seeded with three sessions, one blocking another, plus their statement texts, query
 * stats, performance counters, a configuration value and file I/O counters. Settings come from the
 * agent's velvelin.properties and exclude_events.properties, read the way the agent's main reads
 * them. The test starts the collector early in a minute and waits for its first SQL statistics. It
 * then changes the counters and configuration and checks the archived activity, waits, deltas and
 * variable change once a fileio_stats row exists.
 */
package com.velvelin.mssql;

import static com.velvelin.TestRepository.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalTime;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class MssqlCollectorTest {

    static final String MSSQL = "jdbc:standin:mssql:jdbc:h2:mem:master;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    @Test
    void archivesABlockingPairWithTextsFileIoStatisticsAndChanges() throws Exception {
        String repo = TestRepository.create("mssql7");
        // The statement stays open for the whole test; DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive, and the collector's URL names the same database.
        Statement m = DriverManager.getConnection(MSSQL, "sa", "").createStatement();
        // Only session 51 has a module value, so 52 and 53 are expected with N/A; session 53's
        // request names database 99, which is expected as N/A in the db column.
        m.execute("insert into sys.dm_exec_sessions values (51, 'shop', 'web1', 'java', 'running', 0x6f7264657273), "
                + "(52, 'shop', 'web2', 'java', 'suspended', null), (53, 'shop', 'web3', 'java', 'running', null)");
        // 52 waits for the row lock that 51 holds
        m.execute("insert into sys.dm_exec_requests(session_id, status, command, sql_handle, statement_start_offset, "
                + "statement_end_offset, database_id, blocking_session_id, wait_type, last_wait_type) values "
                + "(51, 'running', 'UPDATE', 0x020000001A, 0, -1, 1, 0, null, 'WRITELOG'), "
                + "(52, 'suspended', 'SELECT', 0x020000002B, 20, 60, 1, 51, 'LCK_M_S', 'LCK_M_S'), "
                + "(53, 'running', 'SELECT', 0x020000003C, 0, -1, 99, 0, null, 'WRITELOG')"); // 99: a database db_name() does not know
        // Texts are matched by sql_handle; the archive stores the handle as hex without 0x in
        // sql_hash.
        m.execute("insert into sys.standin_sql_text values (0x020000001A, 1, null, 'update stock set qty = qty - 1'), "
                + "(0x020000002B, 1, null, 'select qty from stock where id = 7'), (0x020000003C, 99, null, 'select 3')");
        m.execute("insert into sys.dm_exec_query_stats(sql_handle, plan_handle, creation_time, last_execution_time, "
                + "execution_count, total_worker_time, total_elapsed_time, total_physical_reads, total_logical_reads, "
                + "total_logical_writes, total_clr_time) values (0x020000001A, 0x060000001A, getdate(), getdate(), "
                + "10, 8000, 9000, 1, 100, 5, 0)");
        m.execute("insert into sys.dm_os_performance_counters values "
                + "('SQLServer:SQL Statistics', 'Batch Requests/sec', '', 1000, 272696576), "
                + "('SQLServer:General Statistics', 'Transactions/sec', '_Total', 500, 272696576), "
                + "('SQLServer:Buffer Manager', 'Page life expectancy', '', 300, 65792)");
        m.execute("insert into sys.configurations values (1539, 'max degree of parallelism', 0, 0, 'maxdop')");
        m.execute("insert into sysaltfiles values (1, 1, 1, 'master', 'C:\\data\\master.mdf')");
        m.execute("insert into sys.standin_virtual_file_stats values (1, 1, 100, 409600, 10, 40960, 500)");

        // as msSQL_Collector.main does after the licence check (user and password joined to the URL)
        Properties sp = new Properties();
        sp.load(new FileInputStream("agent/velvelin.properties"));
        for (String line : Files.readAllLines(Path.of("agent/exclude_events.properties")))
            Global.excludedWaitStates.put(line, "Y");
        Global.maxSqlLength = Integer.parseInt(sp.getProperty("max-sql-length"));
        Global.MAX_ENTRIES = Integer.parseInt(sp.getProperty("max-sql-stats"));
        String url = MSSQL + ";user=sa;password=";
        Global.theArchiver = new archiver(sp.getProperty("pw-jdbc-driver"), repo, TestRepository.USER,
                TestRepository.PASSWORD, "MS7", url, "sa", "", "velvelin.key");
        while (LocalTime.now().getSecond() < 11 || LocalTime.now().getSecond() > 45)
            Thread.sleep(500); // the next boundary comes after the changes below
        new collector("com.microsoft.sqlserver.jdbc.SQLServerDriver", url, "sa", "",
                Double.parseDouble(sp.getProperty("sample-rate")), 1, "MS7").start();

        // the collector's second readings differ from its first
        while (Global.lastSqlStats.isEmpty())
            Thread.sleep(50);
        // Counters after the first reading; for these rises the assertion expects per-second rates
        // of 1 read, 2 writes and 2 KB read, and an io_wait of 2.
        m.execute("update sys.standin_virtual_file_stats set NumberReads = 160, BytesRead = 532480, NumberWrites = 130, "
                + "IoStallMS = 860");
        // Rises of 15 executions and 3000 worker time, archived as 15 and 3 in sql_stats.
        m.execute("update sys.dm_exec_query_stats set execution_count = 25, total_worker_time = 11000, last_execution_time = getdate()");
        // Batch Requests goes from 1000 to 1600 and gives 600; Transactions/sec goes from 500 to
        // 100, a reset, and gives 0; Page life expectancy goes from 300 to 250 and is archived as
        // read, 250.
        m.execute("update sys.dm_os_performance_counters set cntr_value = case cntr_value when 1000 then 1600 "
                + "when 500 then 100 else 250 end");
        // max degree of parallelism goes from 0 to 8 and becomes one variablechanges row with old
        // value 0.
        m.execute("update sys.configurations set value = 8, value_in_use = 8");

        // Waits for the first fileio_stats row, which the later assertions need.
        assertEquals(1, TestRepository.awaitCount(repo, 130, "select count(*) from fileio_stats where host='MS7'"));
        try (Connection r = TestRepository.connect(repo)) {
            assertEquals(List.of("51|shop|master|web1|java|orders|update stock set qty = qty - 1",
                    "52|shop|master|web2|java|N/A|select qty from stock where id = 7", "53|shop|N/A|web3|java|N/A|select 3"), rows(r, "select a.sessionid, a.user, "
                    + "a.db, a.client, a.program, a.module, s.sql_text from activity a join sql_statements s on s.id = a.sql_id order by 1"));
            // Session 52 is blocked by 51, so the handles of the blocked and the blocking
            // statements are paired.
            assertEquals(List.of("52|020000002B|51|020000001A"),
                    rows(r, "select sessionid, sql_hash, blocking_sessionid, blocking_sql_hash from session_wait"));
            // The request offsets 20 and 60 are expected halved, as 10 and 30.
            assertEquals(List.of("020000002B|LCK_M_S|10|30"), rows(r, "select s.sql_hash, w.wait_event, w.stmt_start, w.stmt_end "
                    + "from sql_wait w join sql_statements s on s.id = w.sql_id where w.wait_event like 'LCK%'"));
            assertEquals(List.of("C:\\data\\master.mdf|1|2|1|2|2"), rows(r, "select filename, filetype, round(io_wait), "
                    + "round(f_reads), round(f_writes), round(kbs_read) from fileio_stats"));
            // CUM counters give the rise, or 0 after a reset; ABS counters the reading
            assertEquals(List.of("Batch Requests/sec|600", "Page life expectancy|250", "Transactions/sec|0"), rows(r,
                    "select t.statistic_name, round(s.statistic_value) from statistics s join statistic_type t on t.id = s.statistic_id order by 1"));
            assertEquals(List.of("020000001A|15|3|060000001A"), rows(r, "select sql_id, executions, cpu_time, sql_plan_handle from sql_stats"));
            assertEquals(List.of("max degree of parallelism|8|0"), rows(r, "select variable_name, newvalue, oldvalue from variablechanges"));
            // cpu_count is expected to equal this JVM's processor count.
            assertEquals(List.of(String.valueOf(Runtime.getRuntime().availableProcessors())),
                    rows(r, "select value from dbproperties where hostname='MS7' and name='cpu_count'"));
        }
    }
}
