/*
 * Runs once when the container deploys the application: it makes sure a random shared secret
 * exists under the Catalina home directory, then schedules the recurring alert jobs. The secret is
 * 128 random bytes reduced to a 40-character SHA-1 hex string. It is written to .shared_secret
 * only when that file is missing or empty. Job setup reads database settings from a properties
 * file and derives the purge schedule from the purge_config table. It then asks the scheduler to
 * add each named job that is not yet active, and a static flag keeps this from running twice in
 * one class loader.
 */
package com.velvelin.utils;

import com.velvelin.alerts.velvelinScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Formatter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

/**
 * loadOnStartup makes the container call init at deployment rather than on the first request.
 */
@WebServlet(name = "StartupServlet", urlPatterns = "/StartupServlet", loadOnStartup = 0)
public class StartupServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(StartupServlet.class.getName());
    private static String SHARED_KEY_FILE = ".shared_secret";
    /**
     * Set to true before the database is contacted, so a failure later in startAlertProcesses
     * still blocks any retry within this class loader.
     */
    private static boolean alertsInitialized = false;

    /**
     * The key check runs first, so an existing non-empty key skips validation, generation and
     * writing. Validation throws IllegalStateException when there is no valid Catalina home, which
     * ends init before the alert jobs are started.
     */
    public void init() {
        final String CATALINA_HOME = System.getProperty("catalina.home");
        if (!this.doesKeyExist(CATALINA_HOME)) {
           validateRuntimeEnvironment(CATALINA_HOME);
           byte[] rawBytes = seedKey(CATALINA_HOME);
           String data = SHAsum(rawBytes);
           writeToDisk(CATALINA_HOME, data);
        }
        
        System.out.println("AppDynamics Startup Servlet Called");
        startAlertProcesses();
        
    }

    /**
     * The container takes the servlet down: stop each job that init started, so that no task
     * outlives the application.
     */
    public void destroy() {
        velvelinScheduler velvelinScheduler = new velvelinScheduler();
        for (String job : new String[] {"VELVELIN_PURGE", "VELVELIN_CPU_ALERT", "VELVELIN_ALERT_ACTION", "VELVELIN_STATISTICS_ACTION",
                "VELVELIN_DAILY_REPORT_ALERT", "VELVELIN_ACTIVITY_ACTION", "VELVELIN_CUSTOM_ACTION", "VELVELIN_BASELINES",
                "VELVELIN_NETAPP_ACTION", "VELVELIN_CMD_ACTION"}) {
            try {
                if (velvelinScheduler.isJobActive(job)) {
                    velvelinScheduler.stopJob(job);
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, null, t);
            }
        }
    }

    private void startAlertProcesses() {
        if (!alertsInitialized) {
            Connection conn = null;
            try {
                String catalinaHome = System.getProperty("catalina.home");
                String fileSeparator = System.getProperty("file.separator");
                // Get properties
                Properties prop = new Properties();
                // Settings come from CATALINA_HOME/webapps/ROOT/shared/mysql.properties. A missing
                // file throws, the catch below logs it, and no job is scheduled.
                try (FileInputStream in = new FileInputStream(catalinaHome + fileSeparator + "webapps" + fileSeparator + "ROOT" + fileSeparator + "shared" + fileSeparator + "mysql.properties")) {
                    prop.load(in);
                }

                String jdbcDriver = prop.getProperty("jdbc-driver");
                String jdbcUrl = prop.getProperty("jdbc-connection-string");
                String dbUser = prop.getProperty("jdbc-database-user");
                String dbPass = prop.getProperty("jdbc-database-password");

                velvelinScheduler velvelinScheduler = new velvelinScheduler();
                velvelinScheduler.setPWUrl(jdbcUrl);
                velvelinScheduler.setPWUsername(dbUser);
                velvelinScheduler.setPWPassword(dbPass);
                velvelinScheduler.setPWDriver(jdbcDriver);

                alertsInitialized = true;
                // load the JDBC driver
                Class.forName(jdbcDriver);
                conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPass);
                // The purge job is only rebuilt when the scheduler reports it inactive, which
                // keeps repeated startups from adding it twice.
                if (!velvelinScheduler.isPurgeJobActive()) {
                    // Read the purge schedule from the purge_config table
                    String period = "";
                    String hour = "";
                    String minute = "";
                    Statement stmt = conn.createStatement();
                    ResultSet rset = stmt.executeQuery("select period, hour( start) as hour, minute( start ) as minute from purge_config");
                    // Each row overwrites the previous values, so the last row wins. With no rows,
                    // period stays empty and no purge job is set.
                    while (rset.next()) {
                        period = rset.getString("period");
                        hour = rset.getString("hour");
                        minute = rset.getString("minute");
                    }
                    conn.close();
                    // The minute field comes first and the hour second. Period HOUR with minute 15
                    // gives "15 * * * *", and DAY with hour 2 and minute 15 gives "15 2 * * *".
                    // Any other period value schedules nothing.
                    if (period.equals("HOUR")) {
                        velvelinScheduler.setPurgeJob(minute + " * * * *");
                    }
                    if (period.equals("DAY")) {
                        velvelinScheduler.setPurgeJob(minute + " " + hour + " * * *");
                    }
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_CPU_ALERT")) {

                    velvelinScheduler.setCpuAlertJob("* * * * *");
                }

                if (!velvelinScheduler.isJobActive("VELVELIN_ALERT_ACTION")) {
                    velvelinScheduler.setAlertActionJob("* * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_STATISTICS_ACTION")) {
                    velvelinScheduler.setStatisticsAlertJob("* * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_DAILY_REPORT_ALERT")) {
                    velvelinScheduler.setDailyReportAlertJob("0 6 * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_ACTIVITY_ACTION")) {
                    velvelinScheduler.setActivityAlertJob("* * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_CUSTOM_ACTION")) {
                    velvelinScheduler.setCustomAlertJob("* * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_BASELINES")) {
                    velvelinScheduler.setBaselineJob("*/5 * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_NETAPP_ACTION")) {
                    velvelinScheduler.setNetAppJob("* * * * *");
                }
                if (!velvelinScheduler.isJobActive("VELVELIN_CMD_ACTION")) {
                    velvelinScheduler.setCmdAlertJob("* * * * *");
                }
                System.out.println("Alert Processors Initialized");
            } catch (Exception e) {
                logger.log(Level.SEVERE, null, e);
            } catch (Throwable t) {
                // Errors are silently ignored
            } finally {
                JDBCUtils.closeConnection(conn); // also when the purge job is active or a step fails; closes its statement
            }

        }
    }

    /**
     * A null or empty home fails with one message, and a path that is not an existing directory
     * fails with another. Both cases log before throwing.
     */
    private void validateRuntimeEnvironment(final String CATALINA_HOME) throws IllegalStateException {
        if (CATALINA_HOME != null && !"".equals(CATALINA_HOME)) {
            File folder = new File(CATALINA_HOME);
            if(!folder.isDirectory() || !folder.exists()){
                String illegalStateString = "Catalina Home invalid set or not running inside tomcat:" + CATALINA_HOME;
                logger.severe(illegalStateString);
                throw new IllegalStateException(illegalStateString);
            }
        } else {
            logger.severe("Catalina Home not set or not running inside tomcat");
            throw new IllegalStateException("Cannot run outside of tomcat");
        }
    }

    /**
     * A zero-length file counts as missing, so an empty key file is regenerated and overwritten.
     */
    private boolean doesKeyExist(final String CATALINA_HOME) {
        File sharedSecretFile = new File(CATALINA_HOME + File.separator + SHARED_KEY_FILE);
        return sharedSecretFile.exists() && sharedSecretFile.length() > 0;
    }

    private byte[] seedKey(final String CATALINA_HOME) {
        // 128 bytes from SecureRandom feed the digest, so the stored key depends only on this
        // fresh randomness.
        byte keyBytes[] = new byte[128];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(keyBytes);
        return keyBytes;
    }

    /**
     * SHA-1 always yields 20 bytes, so the hex string written to disk is 40 characters.
     */
    private String SHAsum(byte[] keyBytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, null, e);

        }
        return byteArray2Hex(md.digest(keyBytes));
    }

    private String byteArray2Hex(byte[] bytes) {
        // %02x pads each byte to two lowercase digits, and Formatter treats a negative byte as
        // unsigned: 10 becomes 0a and -1 becomes ff.
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Creates or truncates the file at the same path doesKeyExist checks. If the file cannot be
     * opened, the error is logged and no key is written, so the next startup tries again.
     */
    private void writeToDisk(final String CATALINA_HOME, String data) {
        File sharedSecretFile = new File(CATALINA_HOME + File.separator + SHARED_KEY_FILE);
        OutputStream out = null;
        PrintWriter outPrintWriter = null;
        try {
            outPrintWriter = new PrintWriter(new FileOutputStream(sharedSecretFile));
            outPrintWriter.print(data);
        } catch (FileNotFoundException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            cleanup(out);
            // Closing the PrintWriter flushes its buffer to the file; without it the key text
            // could stay unwritten.
            cleanup(outPrintWriter);
        }
    }

    /**
     * Close failures are swallowed so that cleanup never throws from inside a finally block.
     */
    private void cleanup(final OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * PrintWriter.close throws no checked exception, so no try block is needed here.
     */
    private void cleanup(PrintWriter printWriter) {
        if (printWriter != null) {
            printWriter.close();
        }

    }

}
