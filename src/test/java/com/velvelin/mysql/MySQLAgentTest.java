/*
 * Starts the MySQL archiver and collector once for all tests against the local MariaDB, which is
 * registered as MARIADB_LOCAL with agginterval 1 and with the server_audit plugin uninstalled.
 * After the first variable snapshot the plugin is installed. Background threads then run a long
 * SLEEP and a GET_LOCK wait, so sessions in the 'User sleep' and 'User lock' states exist while
 * samples are taken. Each test polls the repository for what the shared agent archived. The plugin
 * is removed after all tests, and the init_slave test restores the variable it sets.
 */
package com.velvelin.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvelin.TestRepository;
import com.velvelin.utils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MySQL agent against the local MariaDB, which is both the repository and the monitored server. */
class MySQLAgentTest {

    static final String SERVERID = "MARIADB_LOCAL";
    static final String SLEEP_SQL = "SELECT SLEEP(25) AS vt_mysql_agent";
    static final String LOCK_SQL = "SELECT GET_LOCK('vt_mysql_agent', 25)";
    static String repo;

    /**
     * Runs the statements in order on one connection in a daemon thread, so a blocking SLEEP or
     * GET_LOCK neither holds up the caller nor keeps the JVM alive; failures are only printed.
     */
    static void runAsync(String... sqls) {
        Thread t = new Thread(() -> {
            try (Connection c = TestRepository.connect(TestRepository.SERVER)) {
                for (String sql : sqls)
                    c.createStatement().execute(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @BeforeAll
    static void startAgent() throws Exception {
        TestRepository.secretHome();
        repo = TestRepository.create("mysql_agent");
        // The monitoredservers row as the README adds it (root has no password: AES_ENCRYPT('', secret))
        try (Connection c = TestRepository.connect(repo)) {
            c.createStatement().execute("insert into monitoredservers (servername, dbtype, connectionstring, username, password,"
                    + " drivername, loggingenabled, collectorport, agginterval) values ('" + SERVERID + "', 'MYSQL',"
                    + " 'jdbc:mariadb://127.0.0.1:3306/', 'root', AES_ENCRYPT('', '" + Utils.getSharedSecret() + "'),"
                    + " 'org.mariadb.jdbc.Driver', '1', 0, 1)");
            // Registers the plugin's counter as a CUM statistic type before the agent starts, so
            // its values can be archived once the plugin is loaded.
            c.createStatement().execute("insert into statistic_type (statistic_name, statistic_type, dbtype) values ('Server_audit_writes_failed', 'CUM', 'MYSQL')");
            // Removed so the first snapshot lacks the plugin's variables and counter.
            c.createStatement().execute("UNINSTALL SONAME IF EXISTS 'server_audit'");
        }
        // exclude_events.properties as the main reads it: the shipped states plus "User lock"
        BufferedReader in = new BufferedReader(new StringReader(
                Files.readString(Path.of("agent/exclude_events.properties")) + "User lock\n"));
        String line;
        // 'User lock' is appended as its own line, so it becomes an excluded state alongside the
        // shipped ones.
        while ((line = in.readLine()) != null)
            Global.excludedWaitStates.put(line, "Y");

        Properties prop = new Properties();
        prop.load(new FileInputStream("agent/velvelin.properties"));
        // Only the repository URL is replaced; the archiver's driver and credentials come from the
        // shipped properties.
        prop.setProperty("pw-jdbc-connection-string", repo);
        String url, username, password;
        int aggInterval;
        try (Connection c = TestRepository.connect(repo);
             ResultSet rs = c.createStatement().executeQuery("select connectionstring, username, AES_DECRYPT(password,'"
                     + Utils.getSharedSecret() + "') as password, agginterval from monitoredservers where servername = '" + SERVERID + "'")) {
            assertTrue(rs.next());
            url = rs.getString(1);
            username = rs.getString(2);
            password = rs.getString(3);
            aggInterval = rs.getInt(4);
        }
        // As mySQL_Collector.java:189-201 after the licence check
        Global.theArchiver = new archiver(prop.getProperty("pw-jdbc-driver"), repo, prop.getProperty("pw-jdbc-database-user"),
                prop.getProperty("pw-jdbc-database-password"), SERVERID, url, username, password, "velvelin.key");
        while (!Global.theArchiver.isInitialized()) ;
        new collector("org.mariadb.jdbc.Driver", url, username, password, new Double(prop.getProperty("sample-rate")), aggInterval, SERVERID).start();
        // a plugin installed after the first snapshot: variables and a counter the snapshot does not hold
        while (Global.lastVariables.isEmpty())
            Thread.sleep(50);
        try (Connection c = TestRepository.connect(TestRepository.SERVER)) {
            c.createStatement().execute("INSTALL SONAME 'server_audit'");
        }

        runAsync(SLEEP_SQL);
        // Takes the named lock at once and keeps its session alive for 27 s, longer than
        // LOCK_SQL's 25 s wait.
        runAsync("SELECT GET_LOCK('vt_mysql_agent', 0)", "SELECT SLEEP(27)");
        // Half a second lets the second thread take the lock before LOCK_SQL asks for it, so
        // LOCK_SQL waits in 'User lock'.
        Thread.sleep(500);
        runAsync(LOCK_SQL);
        // Returns once statistics rows exist for the server, so every test starts after at least
        // one archive.
        assertTrue(TestRepository.awaitCount(repo, 130, "select count(*) from statistics where host = ?", SERVERID) > 0);
    }

    @Test
    void archivesActivityWaitsStatisticsAndProperties() throws Exception {
        assertTrue(TestRepository.awaitCount(repo, 5, "select count(*) from activity a join sql_statements s on s.id = a.sql_id"
                + " where a.host = ? and s.sql_text = ?", SERVERID, SLEEP_SQL) > 0);
        // SLEEP_SQL must appear in sql_wait under 'User sleep', which is not an excluded state.
        assertTrue(TestRepository.awaitCount(repo, 5, "select count(*) from sql_wait w join sql_statements s on s.id = w.sql_id"
                + " where w.host = ? and s.sql_text = ? and w.wait_event = 'User sleep'", SERVERID, SLEEP_SQL) > 0);
        // Every MYSQL statistic type, the plugin counter included, needs a statistics row for the
        // server.
        assertEquals(0, TestRepository.awaitCount(repo, 1, "select count(*) from statistic_type t where t.dbtype = 'MYSQL'"
                + " and not exists (select 1 from statistics s where s.statistic_id = t.id and s.host = ?)", SERVERID));
        // agginterval 1 in monitoredservers is expected as agg_interval_secs 60.
        assertEquals(60, TestRepository.awaitCount(repo, 5, "select value from dbproperties where hostname = ?"
                + " and name = 'agg_interval_secs'", SERVERID));
    }

    @AfterAll
    static void uninstallPlugin() throws Exception {
        try (Connection c = TestRepository.connect(TestRepository.SERVER)) {
            c.createStatement().execute("UNINSTALL SONAME IF EXISTS 'server_audit'");
        }
    }

    @Test
    void archivesTheVariablesAndCounterOfAPluginInstalledAfterStart() throws Exception {
        // The plugin's variables arrived after the first snapshot, so server_audit_logging shows
        // as a change from '' to OFF.
        assertEquals(1, TestRepository.awaitCount(repo, 5, "select count(*) from variablechanges where host = ?"
                + " and variable_name = 'server_audit_logging' and newvalue = 'OFF' and oldvalue = ''", SERVERID));
        // The plugin counter, absent at start, is archived as 0.
        assertEquals(List.of("0"), TestRepository.rows(repo, "select round(s.statistic_value) from statistics s join statistic_type t"
                + " on t.id = s.statistic_id where t.statistic_name = 'Server_audit_writes_failed' limit 1"));
    }

    @Test
    void archivesAVariableChangedFromAnEmptyValue() throws Exception {
        try (Connection c = TestRepository.connect(TestRepository.SERVER)) {
            c.createStatement().execute("SET GLOBAL init_slave = 'vt'");
            try {
                // An empty init_slave set to 'vt' must appear as a change with an empty old value.
                assertEquals(1, TestRepository.awaitCount(repo, 130, "select count(*) from variablechanges where host = ?"
                        + " and variable_name = 'init_slave' and newvalue = 'vt' and oldvalue = ''", SERVERID));
            } finally {
                // Reset in finally so the server gets its empty value back whatever the assertion
                // does.
                c.createStatement().execute("SET GLOBAL init_slave = ''");
            }
        }
    }

    @Test
    void leavesExcludedStatesOutOfSqlWait() throws Exception {
        // LOCK_SQL waits in an excluded state, so neither a sql_wait row nor its statement text is
        // archived.
        assertEquals(0, TestRepository.awaitCount(repo, 1, "select count(*) from sql_wait where host = ?"
                + " and wait_event = 'User lock'", SERVERID));
        assertEquals(0, TestRepository.awaitCount(repo, 1, "select count(*) from sql_statements where sql_text = ?", LOCK_SQL));
    }
}
