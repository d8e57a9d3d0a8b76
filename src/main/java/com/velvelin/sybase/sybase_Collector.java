/*
 * Starts a Sybase monitoring agent for one server ID. After a license check it loads the agent
 * properties file and reads the server's monitoring settings from the repository table
 * monitoredservers. It then asks the server's @@version whether the target is ASE or IQ. It
 * creates the archiver, waits until it reports initialized, and starts the matching collector
 * thread; when the row asks for it, an OS collector with its own archiver from the server package
 * starts too. Most startup failures print a message and exit with status 1.
 */
package com.velvelin.sybase;

import com.velvelin.server.collector;
import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

public class sybase_Collector {
    public sybase_Collector() {
    }

    /**
     * Arguments are positional: the server ID, then an optional key file path (default
     * velvelin.key), then an optional properties file path; with no arguments it prints usage and
     * returns without an exit status.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("USAGE: java sybase_Collector SERVERID");
            return;
        }

        try {
            String serverID = args[0];
            System.out.println("[" + serverID + "] - Starting Sybase Collector.");
            String pp = "";
            if (args.length != 1) {
                pp = args[1];
            } else {
                pp = "velvelin.key";
            }
            /** check the license for this server */
            if (!Utils.isLicensed(serverID, pp)) {
                System.out.println("License Problem... Agent exiting");
                System.exit(1);
            }

            Properties myprops = new Properties();
            File thandle = new File(".");

            // An explicit properties path wins, and agentDir becomes that file's absolute parent
            // directory, so conf/agent.properties gives the working directory's conf folder.
            if (args.length > 2) {
                try {
                    myprops.load(new FileInputStream(args[2]));
                } catch (Exception E) {
                    System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
                    System.exit(1);
                }
                Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
            } else {
                // Without a path, a per-server file in the working directory is preferred: for
                // server ID prod1, prod1.properties is used if present, else velvelin.properties;
                // agentDir is the canonical working directory.
                String propertiesFile = "velvelin.properties";
                File tfile = new File(thandle.getCanonicalPath() + System.getProperty("file.separator") + serverID + ".properties");
                if (tfile.exists()) propertiesFile = serverID + ".properties";
                System.out.println("Using: " + propertiesFile + " agent properties file.");
                myprops.load(new FileInputStream(thandle.getCanonicalPath() + System.getProperty("file.separator") + propertiesFile));
                Global.agentDir = thandle.getCanonicalPath();
            }

            String jdbcDriverClass = "";
            String connectionString = "";
            String dbUserName = "";
            String dbPassword = "";
            int loggingMethod = 0;
            int collectorPort = 0;
            int aggInterval = 5;

            String repJdbcDriverClass = myprops.getProperty("pw-jdbc-driver");
            Class.forName(repJdbcDriverClass);
            String repConnectionString = myprops.getProperty("pw-jdbc-connection-string");
            String repDBUserName = myprops.getProperty("pw-jdbc-database-user");
            String repDBPassword = myprops.getProperty("pw-jdbc-database-password");
            // A non-numeric sample-rate raises NumberFormatException, which reaches the dedicated
            // handler at the end of main rather than the inner repository catch.
            double sampleEvery = new Double(myprops.getProperty("sample-rate")).doubleValue();

            String osusername = "";
            String ospassword = "";
            String collectos = "";
            String ostype = "";
            String oshostname = "";
            // Defaults that last only until a repository row is read; once a row is found, a NULL
            // osport or agginterval becomes 0 because getInt maps SQL NULL to 0.
            int osport = 22;

            try {
                /** get connection from repository now.... */
                Class.forName(repJdbcDriverClass);
                Connection con = DriverManager.getConnection(repConnectionString, repDBUserName, repDBPassword);
                /** Then lets try to open and read the monitored servers table for config **/
                String query = "Select servername, connectionstring, username, " +
                        "AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, " +
                        "dbtype, drivername, hostname, loggingenabled, collectorport, osusername, " +
                        "AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, " +
                        "collectos, ostype, oshostname, osport, agginterval " +
                        "from monitoredservers " +
                        "where servername = ?";
                // The server ID is bound as a parameter, while both password columns are decrypted
                // in SQL with the shared secret, so plain values reach the result set.
                PreparedStatement st = con.prepareStatement(query);
                st.setString(1, serverID);
                ResultSet resultSet = st.executeQuery();
                // If several rows match, the last one's values win; if none match,
                // connectionString stays empty and the check after the loop exits.
                while (resultSet.next()) {
                    jdbcDriverClass = resultSet.getString("drivername");
                    connectionString = resultSet.getString("connectionstring");
                    dbUserName = resultSet.getString("username");
                    dbPassword = resultSet.getString("password");
                    String loggen = resultSet.getString("loggingenabled");
                    // loggingenabled must be non-null; only the exact string 1 turns logging on.
                    if ((loggen.equals("1"))) {
                        Global.loggingEnabled = true;
                    } else {
                        Global.loggingEnabled = false;
                    }
                    // A non-numeric collectorport throws inside the inner try, so it is reported
                    // as a repository connection failure rather than by the NumberFormatException
                    // handler.
                    collectorPort = new Integer(resultSet.getString("collectorport")).intValue();

                    osusername = resultSet.getString("osusername");
                    ospassword = resultSet.getString("ospassword");
                    if (ospassword == null) ospassword = "";
                    collectos = resultSet.getString("collectos");
                    ostype = resultSet.getString("ostype");
                    oshostname = resultSet.getString("oshostname");
                    osport = resultSet.getInt("osport");
                    aggInterval = resultSet.getInt("agginterval");

                }
                con.close();
                if (connectionString.equals("")) {
                    System.out.println("SERVERID: " + serverID + " does not exist");
                    System.exit(1);
                }
            } catch (Exception E) {
                System.out.println("Cannot connect to VelveLin repository." + E.toString());
                System.exit(1);
            }


            // Opens a separate connection to the monitored server; sVersion is set before the
            // archiver and collectors are created.
            Global.sVersion = getSybaseType(jdbcDriverClass, connectionString, dbUserName, dbPassword);
            Global.theArchiver = new archiver(repJdbcDriverClass, repConnectionString, repDBUserName, repDBPassword, serverID,
                    connectionString, dbUserName, dbPassword, pp);
            boolean initialized = false;
            // Polls without pausing until the archiver reports it is ready, so collectors start
            // only after archiving is set up; if it never initializes, startup stays here.
            while (!initialized) {
                initialized = Global.theArchiver.isInitialized();
            }
            Date dte = new Date();
            System.out.println("Starting Collector with: " + connectionString + " at " + dte.toString() + " [AggInterval=" + aggInterval + "]");
            // getSybaseType returns only ASE or IQ, so exactly one of these two collectors is
            // started.
            if (Global.sVersion.equals("ASE")) {
                new collectorASE(jdbcDriverClass, connectionString, dbUserName, dbPassword, sampleEvery, aggInterval, serverID).start();
            }
            if (Global.sVersion.equals("IQ")) {
                new collectorIQ(jdbcDriverClass, connectionString, dbUserName, dbPassword, sampleEvery, aggInterval, serverID).start();
            }
            /** start operating system collector? */
            if (collectos != null && collectos.equals("Y")) {
                com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(repJdbcDriverClass, repConnectionString, repDBUserName, repDBPassword,
                        serverID, connectionString, dbUserName, dbPassword, pp);
                com.velvelin.server.Global.theArchiver.start();

                System.out.println("Starting OS Collector for " + oshostname + " (" + ostype + ") User:" + osusername);
                new collector(serverID, oshostname, osusername, ospassword, aggInterval, ostype.toUpperCase(), osport, Global.agentDir).start();
            }
        } catch (BindException E) {
            System.out.println();
            System.out.println("Error in Collector Interface");
            System.out.println("----------------------------");
            System.out.println();
            E.printStackTrace();
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the interface-port property in properties file.");
            System.exit(1);
        } catch (NumberFormatException E) {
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
        } catch (Exception E) {
            System.out.println("Exception thrown from sybase_Collector.");
            E.printStackTrace();
            System.exit(1);
        }
    }


    private static String getSybaseType(String driverClass, String connString, String userName, String password) throws Exception {
        Class.forName(driverClass);
        Connection con = DriverManager.getConnection(connString, userName, password);
        String sqlz = "";
        String sVers = "";
        String sType = "ASE";
        String sSQL = "select @@version";
        Statement st = con.createStatement();
        ResultSet rset = st.executeQuery(sSQL);
        while (rset.next()) {
            sVers = rset.getString(1);
        }
        if (sVers.indexOf("IQ") != -1) {
            sType = "IQ";
        }
        System.out.println("[Version: " + sType + "] " + sVers);
//Close rset,statement and connection - ensure no open stuff is hanging around!!!
        rset.close();
        st.close();
        con.close();
        return sType;
    }

}
