package com.velvelin.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvelin.TestRepository;
import com.velvelin.utils.Utils;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The PostgreSQL agent against the local PostgreSQL 15, with the repository on the local MariaDB. */
class PostgresAgentTest {

    static final String SERVERID = "PG_LOCAL";
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The alias makes the statement's text unique, so the archived rows can be matched by it.
     */
    static final String SLEEP_SQL = "SELECT pg_sleep(25) AS vt_pg_agent";

    @Test
    void archivesActiveSessionsAndDatabaseStats() throws Exception {
        TestRepository.secretHome();
        String repo = TestRepository.create("pg_agent");
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
            // with (force) ends other sessions on the old database so the drop can go through, and
            // each run starts from a new vt_pg_agent.
            c.createStatement().execute("drop database if exists vt_pg_agent with (force)");
            c.createStatement().execute("create database vt_pg_agent");
        }
        // The monitoredservers row as the README adds it (trust: the password is AES_ENCRYPT('', secret))
        try (Connection c = TestRepository.connect(repo)) {
            // The password is stored AES-encrypted under the shared secret, and the select below
            // decrypts it with the same secret; agginterval 1 is read back as aggint.
            c.createStatement().execute("insert into monitoredservers (servername, dbtype, connectionstring, username, password,"
                    + " drivername, loggingenabled, collectorport, agginterval) values ('" + SERVERID + "', 'POSTGRES', '" + PG
                    + "postgres', 'postgres', AES_ENCRYPT('', '" + Utils.getSharedSecret() + "'), 'org.postgresql.Driver', '1', 0, 1)");
        }
        Properties prop = new Properties();
        prop.load(new FileInputStream("agent/velvelin.properties"));
        String url, username, password, driverName;
        int aggint;
        try (Connection c = TestRepository.connect(repo);
             ResultSet rs = c.createStatement().executeQuery("select connectionstring, username, AES_DECRYPT(password,'"
                     + Utils.getSharedSecret() + "') as password, drivername, agginterval from monitoredservers"
                     + " where servername = '" + SERVERID + "'")) {
            assertTrue(rs.next());
            url = rs.getString(1);
            username = rs.getString(2);
            password = rs.getString(3);
            driverName = rs.getString(4);
            aggint = rs.getInt(5);
        }
        // As postgres_Collector.java:166-176 after the licence check
        Global.theArchiver = new archiver(prop.getProperty("pw-jdbc-driver"), repo, prop.getProperty("pw-jdbc-database-user"),
                prop.getProperty("pw-jdbc-database-password"), SERVERID, url, username, password, "velvelin.key");
        Global.theArchiver.start();
        // The loop spins without sleeping until the archiver reports it is initialized, so the
        // collector never starts before it.
        while (!Global.theArchiver.isInitialized()) {}
        new collector(driverName, url, username, password, new Double(prop.getProperty("sample-rate")), aggint, SERVERID).start();

        Thread sleeper = new Thread(() -> {
            try (Connection c = DriverManager.getConnection(PG + "vt_pg_agent", "postgres", "")) {
                c.createStatement().execute(SLEEP_SQL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Marked daemon so the pending 25-second sleep cannot keep the JVM alive after the test.
        sleeper.setDaemon(true);
        sleeper.start();

        // The first check gets the longest wait; once sql_stats has the row keyed vt_pg_agent, the
        // shorter waits below expect the other tables to be filled already.
        assertTrue(TestRepository.awaitCount(repo, 130, "select count(*) from sql_stats where host = ? and sql_id = 'vt_pg_agent'",
                SERVERID) > 0);
        assertTrue(TestRepository.awaitCount(repo, 5, "select count(*) from activity a join sql_statements s on s.id = a.sql_id"
                + " where a.host = ? and a.db = 'vt_pg_agent' and s.sql_text = ?", SERVERID, SLEEP_SQL) > 0);
        // The sleeping session is sampled while active, so its wait rows carry 'Active'.
        assertTrue(TestRepository.awaitCount(repo, 5, "select count(*) from sql_wait w join sql_statements s on s.id = w.sql_id"
                + " where w.host = ? and s.sql_text = ? and w.wait_event = 'Active'", SERVERID, SLEEP_SQL) > 0);
        assertTrue(TestRepository.awaitCount(repo, 5, "select count(*) from statistics s join statistic_type t on t.id = s.statistic_id"
                + " where s.host = ? and t.statistic_name = 'Execute' and t.dbtype = 'POSTGRES'", SERVERID) > 0);
        // The sleeping session must never be stored as 'Waiting'.
        assertEquals(0, TestRepository.awaitCount(repo, 1, "select count(*) from sql_wait where host = ? and wait_event = 'Waiting'",
                SERVERID));
        // value + 0 makes MariaDB read the stored version text as a number, which must be 15.
        assertEquals(15, TestRepository.awaitCount(repo, 5, "select value + 0 from dbproperties where hostname = ?"
                + " and name = 'postgres_version'", SERVERID));
    }
}
