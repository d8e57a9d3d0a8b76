/*
 * Runs the alerts command-line program as a separate JVM in a temporary working folder. The folder
 * holds the shipped alerts.properties, rewritten to the test schema and GreenMail port, plus
 * default.template and an alerts.sql of named queries. Each test checks the program's "Threshold
 * Breach" line and, where relevant, mail, purge rows or replica state. start() brings up local
 * SMTP, SSH and HTTP servers, registers monitored server 'srv' with encrypted passwords, and seeds
 * its data. The tests share those rows, and the purge test deletes some of them. The last test
 * drives alertScheduler in-process against the HTTP server.
 */
package com.velvelin.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.velvelin.TestRepository;
import com.velvelin.utils.Utils;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.mail.internet.MimeMessage;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alert command line in a working folder with the shipped settings, and the URL check schedule. */
class AlertsTest {

    /**
     * One folder for the whole class; every cli run uses it as its working directory.
     */
    @TempDir static Path dir;
    static String url, page;
    /**
     * Dynamic port, written into the copied alerts.properties as smtp_port.
     */
    static GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    static SshServer sshd = SshServer.setUpDefaultServer();
    static HttpServer http;
    /**
     * Counts requests to the HTTP server; the schedule test compares it before and after.
     */
    static AtomicInteger hits = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        TestRepository.secretHome();
        url = TestRepository.create("alerts12");
        mail.start();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the user and password stored as osusername and ospassword for 'srv'.
        sshd.setPasswordAuthenticator((user, pw, session) -> "velvelin".equals(user) && "os-Pass1".equals(pw));
        // Each exec request runs through /bin/sh -c, so an sshComm argument really executes and
        // its output reaches the alert.
        sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
        sshd.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            hits.incrementAndGet();
            // Declared length 14 matches the bytes of "velvelin is ok".
            ex.sendResponseHeaders(200, 14);
            ex.getResponseBody().write("velvelin is ok".getBytes());
            ex.close();
        });
        http.start();
        page = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Rewrites the shipped settings to the test schema and to the GreenMail port.
        Files.writeString(dir.resolve("alerts.properties"), Files.readString(Path.of("agent/alerts.properties"))
                .replace("/velvelin", "/vt_alerts12").replace("smtp_port=25", "smtp_port=" + mail.getSmtp().getPort()));
        Files.copy(Path.of("agent/default.template"), dir.resolve("default.template"));
        // Two named statements the DBQUERY alert selects by stmtid; the "lines" one spans several
        // lines.
        Files.writeString(dir.resolve("alerts.sql"), "<busy>select count(*), max(wait_time) from vt_alerts12.activity where host = 'srv'</busy>\n"
                + "<lines>select count(*)\nfrom vt_alerts12.activity\nwhere host = 'srv'</lines>\n");
        // The same shared secret is passed once per placeholder, and the SSH port fills osport.
        sql("insert into monitoredservers (servername, dbtype, connectionstring, username, password, drivername, oshostname, osusername,"
                + " ospassword, osport) values ('srv', 'MYSQL', 'jdbc:mariadb://127.0.0.1:3306/?sessionVariables=default_master_connection=vt_alerts12',"
                + " 'root', AES_ENCRYPT('', ?), 'org.mariadb.jdbc.Driver', '127.0.0.1', 'velvelin', AES_ENCRYPT('os-Pass1', ?), ?)",
                Utils.getSharedSecret(), Utils.getSharedSecret(), sshd.getPort());
        // The two current rows average 30 idle, so CPU 70, above the CPU test's 60; the 10-day-old
        // rows feed the purge test.
        sql("insert into os_stats (timeslice, host, idle_cpu) values (now(), 'srv', 20), (now(), 'srv', 40),"
                + " (now() - interval 10 day, 'srv', 0), (now() - interval 10 day, 'other', 0)");
        // The cross join with 10 and 30 gives Com_select two rows; Com_insert and Questions are
        // restricted to v = 10, so they get one row each (5 and 100). Com_select's MAX 30 exceeds
        // 25; its AVG 20 does not.
        sql("insert into statistics (timeslice, host, statistic_id, statistic_value) select now(), 'srv', id, case statistic_name"
                + " when 'Com_insert' then 5 when 'Questions' then 100 else v end from statistic_type, (select 10 v union select 30) x"
                + " where dbtype = 'MYSQL' and (statistic_name = 'Com_select' or v = 10 and statistic_name in ('Com_insert', 'Questions'))");
        // The waits sum to 2 + 4 = 6, above the DBTIME threshold 5.
        sql("insert into activity (timeslice, host, sql_id, wait_time) values (now(), 'srv', 0, 2), (now(), 'srv', 0, 4)");
        // The waits total 8, above 7, and the mail lists Locked (5) before Sending data (3).
        sql("insert into sql_wait (timeslice, host, wait_event, wait_time) values (now(), 'srv', 'Sending data', 3), (now(), 'srv', 'Locked', 5)");
        // Only abc gets a text in sql_statements; def has the same counts and no text.
        sql("insert into sql_stats (timeslice, host, sql_id, executions, cpu_time, elapsed_time) values"
                + " (now(), 'srv', 'abc', 10, 500, 1000), (now(), 'srv', 'def', 10, 500, 1000), (now(), 'srv', 'ghi', 1, 10, 10)");
        sql("insert into sql_statements (sql_text, sql_id) values ('select 1', 'abc')");
    }

    @AfterAll
    static void stop() throws Exception {
        mail.stop();
        sshd.stop(true);
        http.stop(0);
    }

    static void sql(String sql, Object... params) throws Exception {
        try (Connection c = TestRepository.connect(url); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    // java -Dcatalina.home=... -cp target/classes:target/lib/* com.velvelin.alerts.alerts ARGS, in the working folder
    static String cli(int exit, String... args) throws Exception {
        // Uses the running JVM. catalina.home points at the secret home, and target/lib is added
        // with a wildcard.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dcatalina.home=" + TestRepository.secretHome(),
                "-cp", Path.of("target/classes").toAbsolutePath() + File.pathSeparator + Path.of("target/lib").toAbsolutePath() + "/*",
                "com.velvelin.alerts.alerts"));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, so the assertion message shows both.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    static void breach(boolean breach, String... args) throws Exception {
        String out = cli(0, args);
        // Looks for the program's line ending in "Threshold Breach = true" or "= false".
        assertTrue(out.contains("] Threshold Breach = " + breach), out);
    }

    @Test
    void repositoryAlertsBreachFromTheData() throws Exception {
        breach(true, "CPU", "server:srv", "interval:10", "threshold:60");
        breach(true, "DBSTATISTICS", "server:srv", "interval:10", "statName:Com_select", "functionType:MAX", "threshold:25");
        breach(false, "DBSTATISTICS", "server:srv", "interval:10", "statName:Com_select", "functionType:AVG", "threshold:25");
        breach(true, "DBEXECUTIONS", "server:srv", "interval:10", "threshold:44");
        breach(true, "DBTIME", "server:srv", "interval:10", "alertValueType:SUM", "threshold:5");
        breach(true, "MISSINGSQL", "server:srv", "interval:10", "exe:5", "cpu_exe:20", "ela_exe:50", "run:true");
        breach(true, "DBQUERY", "server:srv", "threshold:1", "stmtid:busy");
        breach(true, "DBQUERY", "server:srv", "threshold:1", "stmtid:lines");
    }

    @Test
    void waitAlertMailsTheTemplateWithTheTopEvents() throws Exception {
        breach(true, "DBWAITS", "server:srv", "interval:10", "threshold:7", "alertName:waits", "emailTo:ops@localhost");
        MimeMessage m = mail.getReceivedMessagesForDomain("ops@localhost")[0];
        assertEquals("VelveLin Alert - waits", m.getSubject());
        String body = GreenMailUtil.getBody(m);
        assertTrue(body.contains("<b>VelveLin Alert</b><br><br>Total wait time on srv over 10 minutes: 8.0<br>Top wait events:<br>"
                + "Locked&nbsp;5.0<br>Sending data&nbsp;3.0<br>"), body);
    }

    @Test
    void purgeDeletesOnlyTheHostsOldRows() throws Exception {
        // The 5-day window removes srv's 10-day-old row but not other's, leaving 4 − 1 = 3 rows.
        breach(false, "DBPURGE", "server:srv", "interval:5");
        try (Connection c = TestRepository.connect(url); ResultSet rs = c.createStatement().executeQuery("select"
                + " (select group_concat(host) from os_stats where timeslice < now() - interval 5 day),"
                + " (select rows_deleted from purge_history where table_name = 'os_stats'), (select count(*) from os_stats)")) {
            rs.next();
            assertEquals("other", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(3, rs.getInt(3));
        }
    }

    @Test
    void sshAndReplicaStatusOnTheMonitoredServer() throws Exception {
        // echo 12 prints 12, above the threshold 10; true prints nothing, so no breach.
        breach(true, "SSH", "server:srv", "sshComm:echo 12", "threshold:10");
        breach(false, "SSH", "server:srv", "sshComm:true", "threshold:10");
        // the running MariaDB as a replica (its own named connection) of an unreachable master, not started
        sql("change master 'vt_alerts12' to master_host = '127.0.0.1', master_port = 1, master_user = 'nobody'");
        try {
            // restartSlave starts the named connection: the SQL thread runs even though the master
            // cannot be reached.
            breach(true, "SLAVESTATUS", "server:srv", "restartSlave:true");
            try (Connection c = TestRepository.connect(url); ResultSet rs = c.createStatement().executeQuery("show slave 'vt_alerts12' status")) {
                rs.next();
                assertEquals("Yes", rs.getString("Slave_SQL_Running"));
            }
        } finally {
            // Stops and removes the named connection even on failure, so it does not outlive the
            // test.
            sql("stop slave 'vt_alerts12'");
            sql("reset slave 'vt_alerts12' all");
        }
    }

    @Test
    void urlCheckAndArgumentFormat() throws Exception {
        // The "/" context answers every path, so page + "x" still returns "velvelin is ok", which
        // contains "ok".
        breach(false, "URLCHECK", "url:" + page + "x", "checkString:ok");
        breach(true, "URLCHECK", "url:" + page, "checkString:down");
        // Port 1 on loopback is unreachable, which counts as a breach.
        breach(true, "URLCHECK", "url:http://127.0.0.1:1/");
        // A token without a colon makes the program exit with 1, and the message names its
        // position, 2.
        assertTrue(cli(1, "CPU", "server:srv", "threshold").contains("Alert Properties in wrong format. Expected \"Name:Value\". [2 threshold]."));
    }

    @Test
    void urlScheduleChecksTheUrlOnItsCron() throws Throwable {
        int before = hits.get();
        alertScheduler s = new alertScheduler();
        // The cron "* * * * *" fires once a minute, so the loop waits up to 65 s for a new hit.
        s.setURLAlert("page", page, "* * * * *");
        for (int i = 0; i < 65 && hits.get() == before; i++)
            Thread.sleep(1000);
        // Stops the schedule named "page" before the assertion, so it does not keep calling the
        // server.
        s.stopAlert("page");
        assertTrue(hits.get() > before);
    }
}
