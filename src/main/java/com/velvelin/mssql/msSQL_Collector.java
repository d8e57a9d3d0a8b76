/*
 * Starts a collector agent for the one monitored server named by the first argument. It loads
 * wait-state exclusions, checks the license and reads the agent properties into shared Global
 * settings. It then looks up the server's monitoredservers row in the repository to get the target
 * connection and OS settings. With those it builds the archiver, waits until it reports
 * initialized, and starts the database collector thread. When the row's collectos is Y it also
 * builds the server-package archiver and starts an OS collector, and any startup failure prints
 * advice and exits with status 1.
 */
package com.velvelin.mssql;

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

public class msSQL_Collector {

  /**
   * Arguments: args[0] is the server id. With more than one argument, args[1] is both the prefix
   * of the exclusion file and the license value, and args[2], when given, is the path of the
   * properties file. Every file not given comes from the working directory.
   */
  public static void main(String[] args) {

    if (args.length == 0) {
      System.out.println("USAGE: java msSQL_Collector SERVERID");
      return;
    }

    try {

      String classpath = "";

      // Load session wait state exclusions
      String excludedWaitState = "";
      BufferedReader br = null;

      if (args.length != 1) {
        // The prefix is joined with no separator, so "/opt/agent/" gives
        // "/opt/agent/exclude_events.properties"; a missing file throws FileNotFoundException and
        // ends in the generic handler below.
        br = new BufferedReader(new FileReader(args[1] + "exclude_events.properties"));
      }
      else {
        br = new BufferedReader(new FileReader("exclude_events.properties"));
      }

      // Every whole line becomes a key mapped to "Y"; the file is not parsed as properties, so a
      // "key=value" line is stored as one key, and a blank line becomes an empty key.
      while ((excludedWaitState = br.readLine()) != null) {
        Global.excludedWaitStates.put(excludedWaitState, "Y");
      }

      // End Load session wait state exclusions

      String serverName;

      serverName = args[0];
      System.out.println("[" + serverName + "] - Starting SQL Server Collector.");

      String license = "";

      if (args.length != 1) {
        license = args[1];
      }
      else {
        license = "velvelin.key";
      }

      Global.lic = license;

      // Exit if the license check fails
      if (!Utils.isLicensed(serverName, license)) {
        System.out.println("License Problem... Agent exiting");
        System.exit(1);
      }

      Properties properties = new Properties();
      File dir1 = new File(".");

      // read in properties
      if (args.length <= 2) {
        // A file named after the server is preferred, e.g. server prod1 uses prod1.properties from
        // the working directory when it exists, otherwise the default properties file name.
        File propFile = new File(dir1.getCanonicalPath() + System.getProperty("file.separator") + serverName + ".properties");

        String propFileName = "velvelin.properties";

        if (propFile.exists()) {
          propFileName = serverName + ".properties";
        }

        System.out.println("Using: " + propFileName + " agent properties file.");
        properties.load(new FileInputStream(dir1.getCanonicalPath() + System.getProperty("file.separator") + propFileName));
        // The agent directory is the canonical working directory whenever no properties file is
        // given.
        Global.agentDir = dir1.getCanonicalPath();
      }
      else {
        try {
          properties.load(new FileInputStream(args[2]));
        }
        catch (Exception e) {
          System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
          System.exit(1);
        }

        // The directory is the folder of the properties file, e.g.
        // "/opt/agent/agent.properties" gives "/opt/agent", and a bare file name the working
        // directory.
        Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
      }

      String targetDbDriver = "";
      String targetDbConnStr = "";
      String dbUserName = "";
      String dbPassword = "";
      int port = 0;

      String pwDBDriver = properties.getProperty("pw-jdbc-driver");
      String pwDBConnectionStr = properties.getProperty("pw-jdbc-connection-string");
      String pwDBUsername = properties.getProperty("pw-jdbc-database-user");
      String pwDBPassword = properties.getProperty("pw-jdbc-database-password");
      // sample-rate is required: a non-numeric value reaches the NumberFormatException handler,
      // and a missing one throws from new Double(null) and reaches the generic handler.
      double sampleRate = new Double(properties.getProperty("sample-rate")).doubleValue();

      if (properties.getProperty("max-sql-length") != null) {
        Global.maxSqlLength = new Integer(properties.getProperty("max-sql-length")).intValue();
        System.out.println("[VelveLin Collector] - Using non-default max-sql-length ( " + Global.maxSqlLength + " )");
      }

      // new Boolean is true only for "true" in any letter case, so an absent or misspelled key
      // leaves all-statement collection off.
      Global.collectAllSQLStats = (new Boolean(properties.getProperty("collect-all-sqlstats"))).booleanValue();

      if (Global.collectAllSQLStats) {
        System.out.println("[VelveLin Collector] - Collecting all SQLStats");
      }

      if (properties.getProperty("max-sql-stats") != null) {
        // A non-numeric max-sql-stats value throws NumberFormatException and stops startup with
        // the numeric-entry advice.
        Integer lMax = Integer.parseInt(properties.getProperty("max-sql-stats"));
        System.out.println("[VelveLin Collector] - Max SQL Stats Cache = " + lMax);
        Global.MAX_ENTRIES = lMax.intValue();
      }

      if (properties.getProperty("old-jdbc") != null) {
        Global.oldJDBC = (new Boolean(properties.getProperty("old-jdbc"))).booleanValue();
        System.out.println("[VelveLin Collector] - Trying Older JDBC Driver 1st");
      }

      String osUsername = "";
      String ospassword = "";
      String collectOSString = "";
      String osType = "";
      String osHostName = "";
      int osPort = 22;
      int aggInterval = 5;

      // Retrieve VelveLin Repository Settings
      try {
        // Loading the driver class by name registers it so the DriverManager call below can find
        // it.
        Class.forName(pwDBDriver);

        Connection velvelinConn = DriverManager.getConnection(pwDBConnectionStr, pwDBUsername, pwDBPassword);

        // Both password columns are decrypted inside the query with the shared secret, and the
        // server id is bound as a parameter.
        String query = "Select servername, connectionstring, username, AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, "
            + "dbtype, drivername, hostname, loggingenabled, collectorport, osusername, "
            + "AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, "
            + "collectos, ostype, oshostname, osport, agginterval  "
            + "from monitoredservers "
            + "where servername = ?";

        PreparedStatement stmt = velvelinConn.prepareStatement(query);
        stmt.setString(1, serverName);
        ResultSet rs2 = stmt.executeQuery();

        // If several rows match, the last one read wins. Any exception while reading a row, such
        // as a non-numeric collectorport or a null loggingenabled, lands in the handler below and
        // is reported as a repository connection failure.
        while (rs2.next()) {
          targetDbDriver = rs2.getString("drivername");
          dbUserName = rs2.getString("username");
          dbPassword = rs2.getString("password");
          targetDbConnStr = rs2.getString("connectionstring");

          if (!(dbUserName.equals("") && dbPassword.equals(""))) {
            targetDbConnStr += ";user=" + dbUserName + ";password=" + dbPassword;
          }

          // Only the exact string "1" turns logging on; any other value turns it off.
          if (rs2.getString("loggingenabled").equals("1")) {
            Global.loggingEnabled = true;
          }
          else {
            Global.loggingEnabled = false;
          }

          // Collect data for OS tab
          port = new Integer(rs2.getString("collectorport")).intValue();

          osUsername = rs2.getString("osusername");
          ospassword = rs2.getString("ospassword");

          // A null OS password becomes an empty string, so the OS collector always receives a
          // non-null value.
          if (ospassword == null) {
            ospassword = "";
          }

          collectOSString = rs2.getString("collectos");
          osType = rs2.getString("ostype");
          osHostName = rs2.getString("oshostname");
          osPort = rs2.getInt("osport");
          // END Collect data for OS tab

          aggInterval = rs2.getInt("agginterval");
        }
        velvelinConn.close();

        // With no matching row the connection string keeps its empty starting value, which is how
        // an unknown server id is detected.
        if (targetDbConnStr.equals("")) {
          System.out.println("SERVERID: " + serverName + " does not exist");
          System.exit(1);
        }
      }
      catch (Exception e) {
        System.out.println("Cannot connect to VelveLin repository." + e.toString());
        System.exit(1);
      }

      // The archiver receives both the repository settings and the target server's credentials,
      // plus the license.
      Global.theArchiver = new archiver(pwDBDriver, pwDBConnectionStr, pwDBUsername, pwDBPassword, serverName, targetDbConnStr,dbUserName, dbPassword, license);
      // Busy-waits with no sleep or timeout until the archiver reports that it is initialized; the
      // collector thread is started only after that.
      while (!Global.theArchiver.isInitialized()) {}
      // First Get a Datetime
      Date theDate = new Date();

      // Start the collector thread
      System.out.println("Starting Collector for: " + serverName + " at " + theDate.toString() + " [AggInterval=" + aggInterval + "]");
      (new collector(targetDbDriver, targetDbConnStr, dbUserName, dbPassword, sampleRate, aggInterval, serverName)).start();

      // The null check comes first because collectos may be null; only the exact value "Y" starts
      // OS collection.
      if (collectOSString != null && collectOSString.equals("Y")) {
        // Set a new theArchiver for server stats
        com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(pwDBDriver, pwDBConnectionStr, pwDBUsername, pwDBPassword, serverName,
            targetDbConnStr, dbUserName, dbPassword, license);
        System.out.println("Starting OS Collector for " + osHostName + " (" + osType + ") User:" + osUsername);

        // Create and run the collector
        (new com.velvelin.server.collector(serverName, osHostName, osUsername, ospassword, aggInterval, osType.toUpperCase(), osPort, Global.agentDir)).start();
      }
    }
    catch (BindException e) {
      // A port bind failure at startup is reported with advice to check the interface-port
      // property.
      System.out.println();
      System.out.println("Error in Collector Interface");
      System.out.println("----------------------------");
      System.out.println();
      e.printStackTrace();
      System.out.println();
      System.out.println("Recommendation");
      System.out.println("--------------");
      System.out.println("Check the interface-port property in properties file.");
      System.exit(1);
    }
    catch (NumberFormatException e) {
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
    }
    catch (Exception e) {
      System.out.println("Exception thrown from mySQL_Collector.");
      e.printStackTrace();
      System.exit(1);
    }
  }
}
