/*
 * Tests the OS collector over SSH against a loopback server set up once for the class. start
 * brings the server up on a free port and stores a monitored-server row with that port and an
 * encrypted password. The ordered tests then share that server and repository. The first runs the
 * collector standalone and checks OS stats, server stats and inventory. The second gives a wrong
 * password and expects only that collector thread to end.
 */
package com.velvelin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvelin.TestRepository;
import com.velvelin.utils.Utils;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * OS agent against an Apache MINA SSH server on loopback that runs each command with /bin/sh -c; `vmstat -s`
 * is the machine's own, with the five memory lines set to figures chosen here (KB) so that other processes do not move them;
 * `/sbin/ifconfig` is the machine's own with one more Ethernet block at its end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerCollectorTest {

    static final String DRIVER = "org.mariadb.jdbc.Driver";
    /**
     * Each sed expression replaces one memory line with its chosen figure, whatever the machine
     * printed, and lines it does not match pass through unchanged.
     */
    static final String VMSTAT = "vmstat -s | sed -e 's/.* K total memory$/8000000 K total memory/'"
            + " -e 's/.* K used memory$/3800000 K used memory/' -e 's/.* K free memory$/1000000 K free memory/'"
            + " -e 's/.* K buffer memory$/200000 K buffer memory/' -e 's/.* K swap cache$/3000000 K swap cache/'";
    // the machine's interfaces, then one more Ethernet block listed last (after lo), as a second card would be
    static final String IFCONFIG = "/sbin/ifconfig; printf '%s\\n' 'wlan9: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500'"
            + " '        ether 02:00:00:00:00:09  txqueuelen 1000  (Ethernet)' '        RX packets 1000  bytes 2048000 (1.9 MiB)'"
            + " '        RX errors 0  dropped 0  overruns 0  frame 0' '        TX packets 500  bytes 1024000 (1000.0 KiB)'"
            + " '        TX errors 0  dropped 0 overruns 0  carrier 0  collisions 0'";
    static SshServer sshd;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        TestRepository.secretHome();
        url = TestRepository.create("server_collector");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 binds a free port; getPort reads the bound one after start, both for the row and
        // for the second test.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user velvelin with password os-Pass1 can log in, which the second test relies on.
        sshd.setPasswordAuthenticator((user, pw, session) -> "velvelin".equals(user) && "os-Pass1".equals(pw));
        sshd.setCommandFactory((channel, cmd) -> {
            // Commands are compared after trimming, and any other command runs unchanged.
            String run = "vmstat -s".equals(cmd.trim()) ? VMSTAT : "/sbin/ifconfig".equals(cmd.trim()) ? IFCONFIG : cmd;
            return new ProcessShellFactory(run, "/bin/sh", "-c", run).createShell(channel);
        });
        sshd.start();
        // The port and agginterval 1 go into the row that the first test reads back.
        try (Connection c = TestRepository.connect(url); PreparedStatement ps = c.prepareStatement("insert into monitoredservers"
                + " (servername, dbtype, username, password, ostype, hostname, osport, agginterval) values ('LINUX1', 'SERVER',"
                + " 'velvelin', AES_ENCRYPT('os-Pass1', ?), 'linux', '127.0.0.1', ?, 1)")) {
            ps.setString(1, Utils.getSharedSecret());
            ps.setInt(2, sshd.getPort());
            ps.executeUpdate();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // true stops the server immediately.
        sshd.stop(true);
    }

    @Test
    @Order(1)
    void standaloneArchivesOsStatsServerStatsAndInventory() throws Exception {
        // JSch must leave System.err open when a channel ends
        System.setErr(new PrintStream(new FilterOutputStream(System.err) { public void close() { } }, true));
        // as server_Collector.main after the licence check: the row, then lines 189-208
        Global.agentDir = Path.of(".").toAbsolutePath().toString();
        // The row is read back as the agent reads it: the password is decrypted with the shared
        // secret, and ostype is upper-cased when passed to the collector.
        String hostname, username, password, ostype;
        int osPort, aggInterval;
        try (Connection c = TestRepository.connect(url); PreparedStatement ps = c.prepareStatement("Select username,"
                + " AES_DECRYPT(password, ?) as password, ostype, hostname, osport, agginterval from monitoredservers where servername = ?")) {
            ps.setString(1, Utils.getSharedSecret());
            ps.setString(2, "LINUX1");
            ResultSet rs = ps.executeQuery();
            rs.next();
            username = rs.getString("username");
            password = rs.getString("password");
            ostype = rs.getString("ostype");
            hostname = rs.getString("hostname");
            osPort = rs.getInt("osport");
            aggInterval = rs.getInt("agginterval");
        }
        // LINUX1 serves both as the archiver's server id and as the row's servername.
        Global.theArchiver = new archiver(DRIVER, url, TestRepository.USER, TestRepository.PASSWORD, "LINUX1", "", "", "", "velvelin.key");
        Global.theArchiver.start();
        new collector("LINUX1", hostname, username, password, aggInterval, ostype.toUpperCase(), osPort, Global.agentDir).start();

        // synchronous writes while waiting, so the interval has disk I/O to count
        Path io = Files.createTempFile(Path.of("target"), "io", ".dat");
        // Loops until an exception, rewriting the 8 KB file every half second; as a daemon thread
        // it ends with the JVM.
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    Files.write(io, new byte[8192], StandardOpenOption.SYNC);
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
        });
        writer.setDaemon(true);
        writer.start();

        // the inventory is stored last in archive()
        assertTrue(TestRepository.awaitCount(url, 130, "select count(*) from dbproperties where hostname = ? and name = 'HOSTNAME'"
                + " and type = 'SERVER'", "LINUX1") > 0);
        // The SSH server runs on this machine, so the archived HOSTNAME must match the output of
        // the local hostname command.
        String localHost = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
        Map<String, Double> stats = new HashMap<>();
        try (Connection c = TestRepository.connect(url)) {
            ResultSet rs = c.createStatement().executeQuery("select value from dbproperties where hostname = 'LINUX1' and name = 'HOSTNAME'");
            rs.next();
            assertEquals(localHost, rs.getString(1).trim());
            rs = c.createStatement().executeQuery("select user_cpu, system_cpu, io_wait, idle_cpu from os_stats where host = 'LINUX1'");
            assertTrue(rs.next());
            double idle = rs.getDouble("idle_cpu");
            assertTrue(idle > 0 && idle < 100, "idle_cpu " + idle);
            // User, system and I/O-wait CPU plus idle must add up to 100 within 0.5, and idle must
            // lie strictly between 0 and 100.
            assertEquals(100, rs.getDouble(1) + rs.getDouble(2) + rs.getDouble(3) + idle, 0.5);
            rs = c.createStatement().executeQuery("select stat_name, stat_value from server_stats where host = 'LINUX1'");
            while (rs.next())
                stats.put(rs.getString(1), rs.getDouble(2));
        }
        assertTrue(stats.containsKey("TotalCPU") && stats.containsKey("ReadOPS"), stats.toString());
        assertTrue(stats.containsKey("NetRecvKBS") && stats.containsKey("NetSendKBS"), stats.toString());
        // WriteOPS above zero depends on the writer thread's synchronous writes.
        assertTrue(stats.get("WriteOPS") > 0, stats.toString());
        // used memory is total - free - buffers - swap cache (the used memory line less those two would give 600000)
        assertEquals(8000000 - 1000000 - 200000 - 3000000, stats.get("UsedMemory"), 0.5, stats.toString());
        System.err.println("System.err still open");
        // checkError stays false only if the print above succeeded, so no channel has closed
        // System.err.
        assertFalse(System.err.checkError());
    }

    @Test
    @Order(2)
    void besideDatabaseAgentWrongPasswordEndsOnlyTheOsThread() throws Exception {
        Global.agentDir = null; // a database agent's JVM never sets the server agent's folder
        // as mySQL_Collector.java:205-209 for a row with collectos='Y'
        Global.theArchiver = new archiver(DRIVER, url, TestRepository.USER, TestRepository.PASSWORD, "DB1", "", "", "", "velvelin.key");
        Global.theArchiver.start();
        // Same host and port as the first test but with a wrong password, which the authenticator
        // rejects; the folder argument is '.'.
        collector os = new collector("DB1", "127.0.0.1", "velvelin", "wrong", 1, "linux".toUpperCase(), sshd.getPort(), ".");
        os.start();
        // Waits at most 60 seconds; the collector thread must have ended by then while the test
        // itself goes on.
        os.join(60000);
        assertFalse(os.isAlive());
        // No dbproperties rows may exist for DB1, so the failed login left no inventory.
        assertEquals(0, TestRepository.awaitCount(url, 1, "select count(*) from dbproperties where hostname = ?", "DB1"));
    }
}
