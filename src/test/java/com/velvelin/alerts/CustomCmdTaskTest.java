/*
 * Exercises the alert tasks end to end: catalina.home points at a temporary directory holding the
 * shared secret, a repository is created, an SSH server runs on loopback, and server srv14 gets
 * eight CUSTOM and CMD definitions. customTask runs three times through TrackedDriver, with a
 * second os_stats row added before the third run, and must leave no connection open. Then srv15,
 * whose SSH password the server rejects, gets one CMD definition, and cmdTask runs once. The
 * assertions read each definition's alert_history and rely on the definitions taking ids 1 to 9 in
 * insertion order.
 */
package com.velvelin.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvelin.TestRepository;
import com.velvelin.TestRepository.TrackedDriver;
import com.velvelin.utils.Utils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Custom SQL and command alerts, each task's run() on the definitions the test writes. */
class CustomCmdTaskTest {

    static final String DRIVER = "org.mariadb.jdbc.Driver";
    static String url;

    /**
     * Runs one statement on a fresh connection and binds params in order to the 1-based
     * placeholders; nothing is returned.
     */
    static void sql(String sql, Object... params) throws Exception {
        try (Connection c = TestRepository.connect(url); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    // CUSTOM: p1 ASC|DESC, p3 return type, p5 local|remote, param10 SQL; CMD: p1, p3, p4 local|SSH, param10 command
    static void define(String type, double threshold, String p3, String p45, String param10) throws Exception {
        // The p45 argument is bound twice, to param4 and to param5, so one value picks local or
        // remote for CUSTOM and local or SSH for CMD; cron is 1 and param1 is 'ASC' for every
        // definition.
        sql("insert into alert_definitions (hostname, alertType, cron, threshold, param1, param3, param4, param5, param10)"
                + " values ('srv14', ?, 1, ?, 'ASC', ?, ?, ?, ?)", type, threshold, p3, p45, p45, param10);
    }

    // status and return_details of each run of the n-th definition
    static String history(int id) throws Exception {
        String h = "";
        try (Connection c = TestRepository.connect(url); ResultSet rs = c.createStatement()
                .executeQuery("select status, return_details from alert_history where alert_id = " + id + " order by id")) {
            while (rs.next())
                h += rs.getInt(1) + ":" + rs.getString(2).trim() + ";";
        }
        return h;
    }

    @Test
    void customAndCommandAlertsJudgeTheirResults(@TempDir Path dir) throws Exception {
        // DIFF_RESULTS keeps its files in CATALINA_HOME/../agent/tmp
        Path home = Files.createDirectories(dir.resolve("tomcat"));
        Files.writeString(home.resolve(".shared_secret"), "0123456789abcdef0123456789abcdef01234567");
        Files.createDirectories(dir.resolve("agent/tmp"));
        System.setProperty("catalina.home", home.toString());
        url = TestRepository.create("custom_cmd14");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user velvelin with os-Pass1 can log in, so srv14's SSH definition succeeds while
        // srv15, stored with 'wrong', fails and history 9 holds the error text.
        sshd.setPasswordAuthenticator((user, pw, session) -> "velvelin".equals(user) && "os-Pass1".equals(pw));
        // Each exec request runs through /bin/sh -c, so 'echo hello; echo world' returns two
        // lines, archived as hello\nworld.
        sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
        sshd.start();
        sql("insert into monitoredservers (servername, dbtype, connectionstring, username, password, drivername, oshostname, osusername,"
                + " ospassword, osport) values ('srv14', 'MYSQL', ?, 'root', AES_ENCRYPT('', ?), ?, '127.0.0.1', 'velvelin', AES_ENCRYPT('os-Pass1', ?), ?)",
                url, Utils.getSharedSecret(), DRIVER, Utils.getSharedSecret(), sshd.getPort());
        // With one monitoredservers row, count(*) is 1: against threshold 0 the first definition
        // raises with status 1, and against threshold 1 the second records status 0.
        define("CUSTOM", 0, "SINGLE_VALUE", "local", "select count(*) from monitoredservers");
        define("CUSTOM", 1, "SINGLE_VALUE", "local", "select count(*) from monitoredservers");
        define("CUSTOM", 0, "NAME_VALUE", "remote", "select servername, dbtype from monitoredservers");
        // The result is compared from run to run: with only the 50 row the first two runs record 0
        // with no details, and after the 60 row the third records status 1 with 'New: srv14,60'.
        define("CUSTOM", 0, "DIFF_RESULTS", "local", "select host, idle_cpu from os_stats order by idle_cpu");
        // Both commands yield 7 after trimming; 7 raises against threshold 5 and not against 9.
        define("CMD", 5, "SINGLE_VALUE", "local", "echo\n7");
        define("CMD", 9, "SINGLE_VALUE", "local", "echo 7");
        define("CMD", 0, "", "SSH", "echo hello; echo world");
        // Unbalanced parenthesis: the query fails and the run records status -1 with the
        // SQLSyntaxErrorException text.
        define("CUSTOM", 0, "SINGLE_VALUE", "local", "select count(* from monitoredservers");
        sql("insert into os_stats (timeslice, host, idle_cpu) values (now(), 'srv14', 50)");

        // the repository through TrackedDriver, to count the connections left open
        TrackedDriver.open();
        customTask custom = new customTask(TrackedDriver.url(url), TestRepository.USER, TestRepository.PASSWORD, TrackedDriver.class.getName());
        // Three runs give each CUSTOM definition three history rows, so the assertions use
        // startsWith, except for DIFF_RESULTS, whose whole sequence is checked.
        custom.run();
        custom.run();
        sql("insert into os_stats (timeslice, host, idle_cpu) values (now(), 'srv14', 60)");
        custom.run();
        assertEquals(0, TrackedDriver.open());
        // a command whose SSH login fails raises the alert with the error
        sql("insert into monitoredservers (servername, dbtype, oshostname, osusername, ospassword, osport)"
                + " values ('srv15', 'MYSQL', '127.0.0.1', 'velvelin', AES_ENCRYPT('wrong', ?), ?)", Utils.getSharedSecret(), sshd.getPort());
        sql("insert into alert_definitions (hostname, alertType, cron, param3, param4, param10) values ('srv15', 'CMD', 1, '', 'SSH', 'echo hello')");
        // One run over every CMD definition, 5 to 7 and the srv15 one, which is why histories 5 to
        // 7 hold exactly one entry.
        new cmdTask(url, TestRepository.USER, TestRepository.PASSWORD, DRIVER).run();
        sshd.stop(true);

        assertTrue(history(1).startsWith("1:;"), history(1));
        assertTrue(history(2).startsWith("0:;"), history(2));
        assertTrue(history(3).startsWith("1:srv14&nbsp;MYSQL&nbsp;<br>;"), history(3));
        assertEquals("0:;0:;1:New: srv14,60;", history(4));
        assertEquals("1:7;", history(5));
        assertEquals("0:7;", history(6));
        assertEquals("1:hello\nworld;", history(7));
        assertTrue(history(8).startsWith("-1:java.sql.SQLSyntaxErrorException"), history(8));
        assertTrue(history(9).startsWith("1:Error in executeLinuxRemoteCommand!"), history(9));
    }
}
