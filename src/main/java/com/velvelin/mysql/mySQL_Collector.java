/*
 * Starts monitoring of the server named by the first argument. It loads the excluded thread
 * states, checks the license key and loads agent properties, then reads the server's connection,
 * logging and operating-system settings from the repository database. It builds the MySQL
 * archiver, spins until that archiver reports it is initialized, and only then starts the
 * collector thread that calls it. When the repository row enables OS collection, a separate
 * archiver and collector from com.velvelin.server are started too. Startup failures print a message
 * and exit with status 1.
 */
package com.velvelin.mysql;

import com.velvelin.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.BindException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

public class mySQL_Collector {

    /**
     * With only SERVERID, every file is read from the working directory; with more arguments,
     * args[1] is the key file path and args[2], when given, the properties file path.
     */
    @SuppressWarnings("empty-statement")
    public static void main(String[] args) {


        // Check Passed Variables
        if (args.length == 0) {
            System.out.println("USAGE: java mySQL_Collector SERVERID");
            return;
        }

        try {
            String aSQL = "";
            // Open excludedEventsFile

            BufferedReader in;
            // The exclude file is looked for beside the key file, found by dropping the last ten
            // characters, the length of "velvelin.key", e.g. "/opt/agent/velvelin.key" gives
            // "/opt/agent/exclude_events.properties".
            if (!(args.length == 1)) {
                in = new BufferedReader(new FileReader(args[1].substring(0, args[1].length() - new String("velvelin.key").length()) + "exclude_events.properties"));
            } else {
                in = new BufferedReader(new FileReader("exclude_events.properties"));
            }
            String inputLine;
            // Each whole line, spaces included, is taken as a state name, so it must match the
            // processlist State text exactly.
            while ((inputLine = in.readLine()) != null) {
                Global.excludedWaitStates.put(inputLine, "Y");
            }

            String SERVERID = args[0];
            System.out.println("[" + SERVERID + "] - Starting MySQL Collector.");
            String options = "";

            String keyFileName;
            if (!(args.length == 1)) {
                keyFileName = args[1];
            } else {
                keyFileName = "velvelin.key";
            }
            // Exits with status 1 before any database work when the key does not license this
            // SERVERID.
            if (!Utils.isLicensed(SERVERID, keyFileName)) {
                System.out.println("License Problem... Agent exiting");
                System.exit(1);
            }

            // Get Credentials for PW Repository
            Properties prop = new Properties();

            File jarPath = new File(".");
            File propFileTest;
            String propFileName;
            if (args.length > 2) {
                try {
                    // Attempt to read the file passed as argument.
                    prop.load(new FileInputStream(args[2]));
                } catch (Exception e) {
                    System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
                    System.exit(1);
                }
                // agentDir is the folder of the properties file, and is later handed to the OS
                // collector.
                Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
            } else {
                // Prefers SERVERID.properties in the working directory and falls back to
                // velvelin.properties, so several agents can share a directory.
                propFileTest = new File(jarPath.getCanonicalPath() + System.getProperty("file.separator") + SERVERID + ".properties");
                propFileName = "velvelin.properties"; // Default assuming SERVERID.properties doesn't exist
                if (propFileTest.exists()) {
                    propFileName = SERVERID + ".properties";
                } // Found a serverid properties File
                System.out.println("Using: " + propFileName + " agent properties file.");
                prop.load(new FileInputStream(jarPath.getCanonicalPath() + System.getProperty("file.separator") + propFileName));
                Global.agentDir = jarPath.getCanonicalPath();
            }

            String driver = "";
            String url = "";
            String username = "";
            String password = "";
            int port = 0;

            String pwDriver = prop.getProperty("pw-jdbc-driver");
            // Loads the repository driver class; a missing property fails here and is reported by
            // the general handler.
            Class.forName(pwDriver);
            String pwConnectionString = prop.getProperty("pw-jdbc-connection-string");
            String pwUserName = prop.getProperty("pw-jdbc-database-user");
            String pwPassword = prop.getProperty("pw-jdbc-database-password");
            // Initial pause between samples in milliseconds; a non-numeric value is reported by
            // the NumberFormatException handler.
            double sampleRate = new Double(prop.getProperty("sample-rate"));

            // Operating System Stuff;


            String osUserName = "";
            String osPassword = "";
            String osIncluded = "";
            String osType = "";
            String osHostName = "";
            int osPort = 22;

            // Minutes between aggregations; this default stands only until a repository row
            // overwrites it.
            int aggInterval = 5;

            // Read VelveLin Repository to get server details
            try {
                Class.forName(pwDriver);
                Connection conn = DriverManager.getConnection(pwConnectionString, pwUserName, pwPassword);
                // Passwords are decrypted in the query by MySQL's AES_DECRYPT with the key from
                // Utils.getSharedSecret, and the server name is bound as a parameter.
                String q = "Select servername, connectionstring, username, AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, "
                        + "dbtype, drivername, hostname, loggingenabled, collectorport, osusername, AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, "
                        + "collectos, ostype, oshostname, osport, agginterval  "
                        + "from monitoredservers "
                        + "where servername = ?";
                PreparedStatement theStatement = conn.prepareStatement(q);
                theStatement.setString(1, SERVERID);
                ResultSet rs = theStatement.executeQuery();
                // With several matching rows the last one wins; with none, url stays empty.
                while (rs.next()) {
                    driver = rs.getString("drivername");
                    url = rs.getString("connectionstring");
                    username = rs.getString("username");
                    password = rs.getString("password");
                    if (rs.getString("loggingenabled").equals("1")) {
                        Global.loggingEnabled = true;
                    } else {
                        Global.loggingEnabled = false;
                    }
                    port = (new Integer(rs.getString("collectorport"))).intValue();
                    osUserName = rs.getString("osusername");
                    osPassword = rs.getString("ospassword");
                    if (osPassword == null) {
                        osPassword = "";
                    }
                    osIncluded = rs.getString("collectos");
                    osType = rs.getString("ostype");
                    osHostName = rs.getString("oshostname");
                    osPort = rs.getInt("osport");
                    aggInterval = rs.getInt("agginterval");
                }
                conn.close();
                // An empty url means no row matched SERVERID.
                if (url.equals("")) {
                    System.out.println("SERVERID: " + SERVERID + " does not exist");
                    System.exit(1);
                }
            } catch (Exception e) {
                System.out.println("Cannot connect to VelveLin repository." + e.toString());
                System.exit(1);
            }

            // The archiver receives both repository and monitored-server credentials plus the key
            // file path.
            Global.theArchiver = new archiver(pwDriver, pwConnectionString, pwUserName, pwPassword, SERVERID, url, username, password, keyFileName);

            // Wait until the archiver is ready
            while (!Global.theArchiver.isInitialized()) {
                ;
            }

            Date now = new Date();
            // After starting the threads main returns, and the JVM keeps running on them.
            System.out.println("Starting Collector with: " + url + " at " + now.toString() + " [AggInterval=" + aggInterval + "]");
            // Start The MonitorThread

            new collector(driver, url, username, password, sampleRate, aggInterval, SERVERID).start();

            // Operating system collection
            if ((osIncluded != null) && (osIncluded.equals("Y"))) {
                com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(pwDriver, pwConnectionString, pwUserName, pwPassword, SERVERID, url, username, password, keyFileName);
                com.velvelin.server.Global.theArchiver.start();
                // Start The OSCollector Thread
                System.out.println("Starting OS Collector for " + osHostName + " (" + osType + ":" + osPort + ") User:" + osUserName);
                new com.velvelin.server.collector(SERVERID, osHostName, osUserName, osPassword, aggInterval, osType.toUpperCase(), osPort, Global.agentDir).start();
            }


        } catch (BindException bex) {
            System.out.println();
            System.out.println("Error in Collector Interface");
            System.out.println("----------------------------");
            System.out.println();
            bex.printStackTrace();
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the interface-port property in properties file.");
            System.exit(1);
        } catch (NumberFormatException nfe) {
            System.out.println();
            System.out.println("Error Starting Up");
            System.out.println("-----------------");
            System.out.println();
            System.out.println("Missing or invalid entry in properties file. Expecting numeric.");
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the properties file.");
            System.exit(1);
        } catch (Exception e) {
            System.out.println("Exception thrown from mySQL_Collector.");
            e.printStackTrace();
            System.exit(1);
        }
    } // end main
}
