/*
 * Runs a collector end to end against an in-memory H2 database reached through the JDBC driver
 * named in the URL. The test seeds monitoring tables, start() picks and launches a collector from
 * the version string, and the assertions read what the archiver wrote into the repository. start()
 * writes static fields of Global, so each call replaces what an earlier one left. It also blocks
 * until the first sample is in, so seeding must come before it and counter changes after it.
 * IqCollectorTest reuses start().
 */
package com.velvelin.sybase;

import static com.velvelin.TestRepository.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class AseCollectorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so
     * the test's connection and the collector's connections share the seeded rows;
     * NON_KEYWORDS=VALUE lets tables use a column called value.
     */
    static final String ASE = "jdbc:standin:sybase:jdbc:h2:mem:ase9;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

    /** As sybase_Collector.main does after the licence check: @@version chooses the collector. */
    static Properties start(String repo, String url, String server) throws Exception {
        Properties sp = new Properties();
        // The path is relative, so the test must run from the project root; the file supplies
        // pw-jdbc-driver and sample-rate.
        sp.load(new FileInputStream("agent/velvelin.properties"));
        // The method is private, hence setAccessible; invoking it with a null target works only
        // because it is static.
        Method type = sybase_Collector.class.getDeclaredMethod("getSybaseType", String.class, String.class, String.class, String.class);
        type.setAccessible(true);
        Global.sVersion = (String) type.invoke(null, "standin.StandInDriver", url, "sa", "");
        // The archiver is set in Global before any collector starts, so the collector finds it on
        // its first sample.
        Global.theArchiver = new archiver(sp.getProperty("pw-jdbc-driver"), repo, TestRepository.USER,
                TestRepository.PASSWORD, server, url, "sa", "", "velvelin.key");
        // A missing sample-rate key makes parseDouble throw NullPointerException.
        double rate = Double.parseDouble(sp.getProperty("sample-rate"));
        // The comparisons are exact and case-sensitive, so at most one of the two collectors
        // starts.
        if (Global.sVersion.equals("ASE"))
            new collectorASE("standin.StandInDriver", url, "sa", "", rate, 1, server).start();
        if (Global.sVersion.equals("IQ"))
            new collectorIQ("standin.StandInDriver", url, "sa", "", rate, 1, server).start();
        // Polls every 50 ms until the collector's first sample fills lastStatusVariables, so later
        // counter updates fall between two samples and show up as differences.
        while (Global.lastStatusVariables.isEmpty())
            Thread.sleep(50);
        return sp;
    }

    @Test
    void archivesABlockedProcessWithItsBlockerWaitsAndCounters() throws Exception {
        String repo = TestRepository.create("sybase9ase");
        Statement s = DriverManager.getConnection(ASE, "sa", "").createStatement();
        s.execute("insert into master..sysdatabases values(4, 'sales')");
        s.execute("insert into master..monWaitEventInfo values(215, 1, 'waiting on run queue after sleep'), "
                + "(150, 5, 'waiting for a lock')");
        s.execute("insert into master..monProcessLookup values(11, 'app', 'isql', 'web1'), (12, 'rep', 'jdbc', 'web2')");
        // The last column gives session 12 the blocker 11, which the session_wait check reads
        // back; session 11 has 0 there and gets no session_wait row. Database id 4 maps to sales.
        s.execute("insert into master..monProcess values(11, 4, 215, 0), (12, 4, 150, 11)");
        // Session 11's text is split over two sequence rows; the expected text joins them with a
        // newline.
        s.execute("insert into master..monProcessSQLText values(11, 1, 1, 'update stock set qty = 0'), "
                + "(11, 2, 1, 'where id = 7'), (12, 1, 1, 'select * from stock holdlock')");
        // Two engines total 40 + 60 = 100 xacts; after the update below they total 45 + 65 = 110,
        // so the archived figure is 10.
        s.execute("insert into master..sysmonitors values('engine_0', 'xacts', 40), ('engine_1', 'xacts', 60)");

        start(repo, ASE, "ASE9");
        s.execute("update master..sysmonitors set value = value + 5");

        String upd = "update stock set qty = 0\nwhere id = 7", sel = "select * from stock holdlock";
        // Waits until exactly one session_wait row exists for host ASE9.
        assertEquals(1, TestRepository.awaitCount(repo, 130, "select count(*) from session_wait where host='ASE9'"));
        try (Connection r = TestRepository.connect(repo)) {
            assertEquals(List.of("11|app|sales|web1|isql|" + upd, "12|rep|sales|web2|jdbc|" + sel), rows(r,
                    "select a.sessionid, a.user, a.db, a.client, a.program, s.sql_text from activity a "
                    + "join sql_statements s on s.id = a.sql_id where a.host='ASE9' order by 1"));
            // Session 11's event 215 is archived as Using CPU rather than its description, while
            // session 12 keeps the lock-wait description.
            assertEquals(List.of("Using CPU|" + upd, "waiting for a lock|" + sel), rows(r, "select w.wait_event, "
                    + "s.sql_text from sql_wait w join sql_statements s on s.id = w.sql_id order by 1"));
            // The hashes are String.hashCode of the full SQL text, so the expected values are
            // computed rather than fixed.
            assertEquals(List.of("12|" + sel.hashCode() + "|11|" + upd.hashCode()),
                    rows(r, "select sessionid, sql_hash, blocking_sessionid, blocking_sql_hash from session_wait"));
            assertEquals(List.of("xacts|10"), rows(r, "select t.statistic_name, round(s.statistic_value) from statistics s "
                    + "join statistic_type t on t.id = s.statistic_id where s.host='ASE9'"));
        }
    }
}
