/*
 * Tests the alert action job against a repository database, using real mail and SNMP endpoints on
 * loopback. setUp creates the repository, writes the shared mysql.properties that the trap code
 * reads, and starts a GreenMail SMTP server on a free port. Each test rewrites alert_config and
 * snmp_config, inserts definitions and raised history rows through the alert and history helpers,
 * and calls run(). It then checks the received mails or trap PDUs, and the actioned and
 * snmpTrapActioned columns. The repository and the SMTP server are shared statics, so
 * received-mail counts accumulate across the runs within a test.
 */
package com.velvelin.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velvelin.TestRepository;

/** VELVELIN_ALERT_ACTION: mails through a GreenMail SMTP server, traps to an snmp4j receiver, both on loopback. */
class ActionTaskTest {

    /**
     * JDBC URL of this class's repository; sql and value open a fresh connection to it on every
     * call.
     */
    static String url;
    static GreenMail smtp;
    /**
     * Free port found by binding an ephemeral ServerSocket and closing it; it is reused for
     * GreenMail and written into alert_config.smtpport.
     */
    static int smtpPort;
    /**
     * Prefix of the trap variable-binding OIDs; bindings() appends a field number after the
     * trailing dot, so field 10 becomes this prefix plus "10".
     */
    static final String ALERT_OID = "1.3.6.1.4.1.40684.1.2.1.1.";

    @BeforeAll
    static void setUp() throws Exception {
        url = TestRepository.create("issue15_actions");
        // AlertTrapUtils reads the repository settings of the deployed app
        Path shared = Files.createDirectories(TestRepository.secretHome().resolve("webapps/ROOT/shared"));
        // Points the shared settings at this test repository, with the MariaDB driver, user root
        // and an empty password.
        Files.writeString(shared.resolve("mysql.properties"), "jdbc-driver=org.mariadb.jdbc.Driver\njdbc-connection-string=" + url
                + "\njdbc-database-user=root\njdbc-database-password=\n");
        try (ServerSocket s = new ServerSocket(0)) {
            smtpPort = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterAll
    static void tearDown() {
        smtp.stop();
    }

    /**
     * Runs the statements in order on one connection; a failing statement throws and the rest are
     * not run.
     */
    static void sql(String... sqls) throws Exception {
        try (Connection c = TestRepository.connect(url); Statement s = c.createStatement()) {
            for (String q : sqls)
                s.execute(q);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no row.
     */
    static String value(String sql) throws Exception {
        try (Connection c = TestRepository.connect(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // a definition as the README inserts it, without custom_email
    static int alert(String host, String name, String email) throws Exception {
        // Values are spliced into the SQL text, so they must not contain quotes; the definition
        // gets type CPU, cron 5 and threshold 80, which the mail body reports as "alert at 80".
        sql("insert into alert_definitions (hostname, name, description, alertType, cron, threshold, email) values ('"
                + host + "', '" + name + "', 'desc of " + name + "', 'CPU', 5, 80, '" + email + "')");
        // The id is read back as max(id), on the premise that the row just inserted has the
        // highest id.
        return Integer.parseInt(value("select max(id) from alert_definitions"));
    }

    static void history(int id, int secondsAgo, int status, int prev, double value) throws Exception {
        // rundate is now minus secondsAgo, so a smaller secondsAgo makes a newer row; each row
        // starts with actioned 0 and carries the given previous status.
        sql("insert into alert_history (rundate, alert_id, status, return_value, return_details, actioned, prev_status) values (now() - interval "
                + secondsAgo + " second, " + id + ", " + status + ", " + value + ", ' ', 0, " + prev + ")");
    }

    static void run() {
        // Runs the job synchronously on the test thread, so its mails and traps are sent once
        // run() returns.
        new actionTask(url, "root", "", "org.mariadb.jdbc.Driver").run();
    }

    @Test
    void mailsRaisedAlertsToTheirRecipientsOnce() throws Exception {
        // repeat_alert 'N' and snmpTrapEnabled 'N', so this test sees mails only.
        sql("delete from alert_config", "delete from snmp_config",
            "insert into alert_config (smtpserver, smtpport, from_email, default_email, repeat_alert, alert_enabled) values ('127.0.0.1', '"
                + smtpPort + "', 'velvelin@localhost', 'ops@z', 'N', 'Y')",
            "insert into snmp_config (snmpTrapOID, snmpTrapEnabled) values ('1.3.6.1.4.1.40684.1.2', 'N')");
        // The first definition lists two recipients separated by ';'; the second says "default",
        // which resolves to default_email ops@z as the assertion below shows.
        int listed = alert("db1", "CPU high db1", "a@x;b@y"), byDefault = alert("db2", "CPU high db2", "default");
        history(listed, 20, 1, 0, 93.5);
        history(byDefault, 10, 1, 0, 88);
        run();
        List<String> got = new ArrayList<>();
        for (MimeMessage m : smtp.getReceivedMessages()) {
            String body = (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
            // Only the first recipient is recorded, so the three expected entries show that each
            // listed address gets its own message.
            got.add(m.getAllRecipients()[0] + " " + m.getSubject());
            assertTrue(body.contains("The value monitored was <b>" + (m.getSubject().contains("db1") ? "93.5" : "88") + "</b>")
                    && body.contains("alert at 80<") && body.endsWith("</p><br>"), body);
        }
        // Sorted because the arrival order of the messages is not fixed.
        got.sort(null);
        assertEquals(List.of("a@x AppD4DB Alert [ CPU high db1 ] db1", "b@y AppD4DB Alert [ CPU high db1 ] db1",
                "ops@z AppD4DB Alert [ CPU high db2 ] db2"), got);
        // Both history rows are marked actioned (sum 2), and the trap column holds one distinct
        // value for them.
        assertEquals("2 NOT_SENT_TRAPS_DISABLED", value("select concat(sum(actioned), ' ', group_concat(distinct snmpTrapActioned))"
                + " from alert_history where alert_id in (" + listed + ", " + byDefault + ")"));

        // still raised: not mailed again unless repeat_alert
        history(listed, 5, 1, 1, 95);
        // The new row has prev_status 1, so the alert is still raised rather than newly raised,
        // and no mail goes out: the count stays 3.
        run();
        assertEquals(3, smtp.getReceivedMessages().length);
        sql("update alert_config set repeat_alert = 'Y'");
        history(listed, 0, 1, 1, 96);
        run();
        // With repeat_alert 'Y', the same still-raised case mails both listed recipients again: 3
        // + 2 = 5.
        assertEquals(5, smtp.getReceivedMessages().length);
    }

    @Test
    void sendsV2cAndV3AuthPrivTraps() throws Exception {
        // the receiver: v2c any community; v3 user trapuser with SHA + 3DES, in its own USM and protocol set
        SecurityProtocols protocols = new SecurityProtocols() {}.addDefaultProtocols();
        // The receiver must know 3DES to decrypt the privacy part of the v3 trap.
        protocols.addPrivacyProtocol(new Priv3DES());
        USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
        usm.addUser(new OctetString("trapuser"), new UsmUser(new OctetString("trapuser"), AuthSHA.ID, new OctetString("auth-pass-1"),
                Priv3DES.ID, new OctetString("priv-pass-1")));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // Port 0 lets the system choose; the actual port is read back from getListenAddress() and
        // stored as snmpReceiverPort.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp receiver = new Snmp(dispatcher, transport);
        LinkedBlockingQueue<PDU> traps = new LinkedBlockingQueue<>();
        // Every incoming PDU is queued; the test then polls the queue for up to 20 seconds per
        // trap.
        receiver.addCommandResponder(e -> traps.add(e.getPDU()));
        receiver.listen();
        try {
            // The job stores the passwords aes_encrypt-ed with the shared secret, so the insert
            // encrypts them with that same secret.
            String secret = "'" + com.velvelin.utils.Utils.getSharedSecret() + "'";
            sql("delete from alert_config", "delete from snmp_config",
                "insert into snmp_config (snmpVersion, snmpTrapOID, snmpReceiverIPAddress, snmpReceiverPort, snmpSenderIPAddress, snmpCommunity,"
                    + " snmpTrapEnabled, snmpUsername, snmpSecurityLevel, authProtocol, privacyProtocol, snmpPassword, privacyProtocolPassword)"
                    + " values ('v2', '1.3.6.1.4.1.40684.1.2', '127.0.0.1', '" + transport.getListenAddress().getPort() + "', '127.0.0.1', 'public',"
                    + " 'Y', 'trapuser', 'AUTH_PRIV', 'SHA', '3DES', aes_encrypt('auth-pass-1', " + secret + "), aes_encrypt('priv-pass-1', " + secret + "))");
            int v2 = alert("db3", "Waits db3", "default");
            history(v2, 0, 1, 0, 42);
            run();
            PDU trap = traps.poll(20, TimeUnit.SECONDS);
            assertNotNull(trap);
            // Fields 1, 2, 3, 10 and 8 carry host, name, description, value 42 and status 1, in
            // that order.
            assertEquals("db3 Waits db3 desc of Waits db3 42 1", bindings(trap, 1, 2, 3, 10, 8));
            assertTrue(trap.getVariable(SnmpConstants.sysUpTime) instanceof TimeTicks);
            assertEquals("SENT", value("select snmpTrapActioned from alert_history where alert_id = " + v2));

            sql("update snmp_config set snmpVersion = 'v3'");
            int v3 = alert("db4", "Waits db4", "default");
            history(v3, 0, 1, 0, 7);
            run();
            trap = traps.poll(20, TimeUnit.SECONDS);
            // A v3 trap reaches the receiver as a ScopedPDU.
            assertTrue(trap instanceof ScopedPDU);
            // For v3, field 4 carries the alert type, CPU.
            assertEquals("db4 Waits db4 CPU 7", bindings(trap, 1, 2, 4, 10));
            assertEquals("SENT", value("select snmpTrapActioned from alert_history where alert_id = " + v3));
            // a trap that cannot be made (a security level written wrong) leaves no sending socket listening
            sql("update snmp_config set snmpSecurityLevel = 'AUTHPRIV'");
            history(alert("db5", "Waits db5", "default"), 0, 1, 0, 7);
            run();
            // Waits up to 50 × 100 ms = 5 s for the sending transports' threads to end.
            for (int i = 0; i < 50 && senders() > 0; i++)
                Thread.sleep(100);
            assertEquals(0, senders());
            // no repository connection is left open by the traps: only the one asking
            String open = "select count(*) from information_schema.processlist where db = database()";
            // Waits up to 5 s until the only connection to this schema is the one running the
            // count itself.
            for (int i = 0; i < 50 && !"1".equals(value(open)); i++)
                Thread.sleep(100);
            assertEquals("1", value(open));
        } finally {
            // The receiver is closed even when an assertion fails, so its socket and listener
            // thread do not outlive the test.
            receiver.close();
        }
    }

    // listener threads of the traps' own transports (bound to any address; the receiver's is on 127.0.0.1)
    static long senders() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("DefaultUDPTransportMapping_0.0.0.0")).count();
    }

    /**
     * Joins the values of the given fields with single spaces, in argument order; an absent field
     * appends "null".
     */
    static String bindings(PDU pdu, int... fields) {
        StringBuilder sb = new StringBuilder();
        for (int f : fields)
            sb.append(sb.length() > 0 ? " " : "").append(pdu.getVariable(new OID(ALERT_OID + f)));
        return sb.toString();
    }
}
