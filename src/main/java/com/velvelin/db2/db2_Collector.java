/*
 * Entry point of the DB2 agent. It checks a license for the server id, loads agent properties and
 * reads the monitored server's connection and OS settings from the repository database. It then
 * starts the archiver, the DB2 collector thread and, when enabled, the OS collector. Arguments are
 * SERVERID, an optional license file (default velvelin.key) and an optional properties path, and
 * startup failures print guidance and exit with status 1.
 */
package com.velvelin.db2;

import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

public class db2_Collector {

    public static void main(String[] args) {

        int i;

	if (args.length == 0)
	  {
	    System.out.println("USAGE: java db2_Collector SERVERID");
	    return;
	  }

        try {

	  String myserver = args[0]; // server to collect
	  String thelicense = "";
	  // Any argument count other than one means a license file name was given in the second
	  // position.
	  if (args.length != 1) 
	    thelicense = args[1];
	  else
	    thelicense = "velvelin.key";

	  if ( !  Utils.isLicensed(myserver, thelicense))
	    {
	      System.out.println("License Problem... Agent exiting");
	      System.exit(1);
	    }

         Properties properties = new Properties();
         File filePath = new File(".");
         String liveset = "";

	  // A third argument names the properties file, and its parent directory becomes
	  // Global.agentDir. Otherwise SERVERID.properties in the working directory is preferred over
	  // velvelin.properties, e.g. server prod1 uses prod1.properties if it exists.
	  if (args.length > 2)
	  {
	    try
	      {
               properties.load(new FileInputStream(args[2]));
	      }
	    catch (Exception e)
	      {
		System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
		System.exit(1);
	      }
		
               Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();

	  }
	  else
	  {
	      File serverFile = new File(filePath.getCanonicalPath() + System.getProperty("file.separator") + myserver + ".properties");
	      String fileName = "velvelin.properties";
	      if (serverFile.exists())
		{
		  fileName = myserver + ".properties";
		}
	      System.out.println("Using: " + fileName + " agent properties file.");
               properties.load(new FileInputStream(filePath.getCanonicalPath() + System.getProperty("file.separator") + fileName));
               Global.agentDir = filePath.getCanonicalPath();
        
	  }
         
           String driver, cstring, uname, upass;
           int sleepTime = 0; // millisec
           driver = "";
           cstring = "";
           uname = "";
           upass = "";


         String repoDriver = properties.getProperty("pw-jdbc-driver");
         Class.forName(repoDriver);
         String repoCstring = properties.getProperty("pw-jdbc-connection-string");
         String user = properties.getProperty("pw-jdbc-database-user");
         String password = properties.getProperty("pw-jdbc-database-password");
         // sample-rate is the milliseconds slept between samples and agg-interval is minutes;
         // non-numeric values reach the NumberFormatException handler below.
         double sleep = new Double(properties.getProperty("sample-rate")).doubleValue();

         int aggInterval = new Integer(properties.getProperty("agg-interval")).intValue();
	 Global.purgeInterval = new Integer(properties.getProperty("pw-purge-interval")).intValue();

	 // collect detailed SQL stats
	 String collectSQL = properties.getProperty("collect-db2-sqlstats");

	 // A missing property enables collection; otherwise Boolean parsing enables it only for "true"
	 // in any case. This line never sets the flag to false.
	 if ( collectSQL == null || ( collectSQL != null && new Boolean(collectSQL).booleanValue()))
	   Global.collectDB2SQLStats = true;

	 if (Global.collectDB2SQLStats) 
	   System.out.println("[VelveLin Collector] - Collecting DB2 SQL Statistics");
	 else
	   System.out.println("[VelveLin Collector] - NOT Collecting DB2 SQL Statistics");
	   


	String sqlStatement = "";
	ResultSet rs = null;

	// read the monitored server settings from the repository
	sqlStatement = "Select servername, connectionstring, username, AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, " + 
                        "dbtype, drivername, hostname, loggingenabled, collectorport, osusername, " +
                       "AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, collectos, ostype, oshostname, osport  " +
			"from monitoredservers " +
			"where servername = ?";

        String osusername = "";
        String ospassword = "";
	String collectOS = "";
	String osType = "";
	String osHostName = "";
	// Defaults that stay in place if no repository row is read; a row with a null osport sets the
	// port to 0.
	int osPort = 22;

	try
	  {
	    Class.forName(repoDriver);
	    Connection connection2 = DriverManager.getConnection(repoCstring, user, password);
	    PreparedStatement stmt = connection2.prepareStatement(sqlStatement);
	    stmt.setString(1, myserver);
	    rs = stmt.executeQuery();
	    // If several rows match, the last one wins. If none match, cstring stays "" and the agent
	    // exits saying the server does not exist. loggingenabled must be non-null, and "1" turns
	    // logging on.
	    while (rs.next())
	      {
		driver = rs.getString("drivername");
		Class.forName(driver);
		cstring = rs.getString("connectionstring");
		uname = rs.getString("username");
                upass = rs.getString("password");
		if (rs.getString("loggingenabled").equals("1"))
		  Global.loggingEnabled = true;
		else
		  Global.loggingEnabled = false;
		int agentport = new Integer(rs.getString("collectorport")).intValue();
                osusername = rs.getString("osusername");
                ospassword = rs.getString("ospassword");
		if (ospassword == null)
		  ospassword = "";

		collectOS = rs.getString("collectos");
                osType = rs.getString("ostype");
                osHostName = rs.getString("oshostname");
                osPort = rs.getInt("osport");
	      }
	    connection2.close();
	    if (cstring.equals(""))
	      {
		System.out.println("SERVERID: " + myserver + " does not exist"); 
		System.exit(1);
	      }
		    
	    
	  }
	catch (Exception e)
	  {
	     System.out.println("Cannot connect to VelveLin repository." + e.toString());
	     System.exit(1);	    
	  }



	// The archiver receives both repository and monitored-database credentials. The empty loop
	// spins without sleeping until isInitialized returns true, so the collector starts only after
	// that.
	Global.theArchiver = new archiver(repoDriver, repoCstring, user, password, myserver, cstring, uname, upass, thelicense);
	while (! Global.theArchiver.isInitialized())
	  {
	  }

         Date date = new Date();
         date.setTime(System.currentTimeMillis());
         System.out.println("Starting Collector with: " + cstring + " at " + date.toString());

         // The collector also sets Global.aggIntervalSecs from aggInterval.
         collector c = new collector(driver, cstring, uname, upass, sleep, aggInterval, myserver);
         c.start();

	// start up OS Collector if enabled
	if ( collectOS != null && collectOS.equals("Y"))
	  {
	    com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(repoDriver, repoCstring,  user, password, myserver, cstring, uname, upass, thelicense);
            com.velvelin.server.Global.theArchiver.start();
            System.out.println("Starting OS Collector for " + osHostName + " (" + osType + ":" + osPort + ") User:" + osusername);
            com.velvelin.server.collector coll = new com.velvelin.server.collector(myserver, osHostName, osusername, ospassword, aggInterval, osType.toUpperCase(), osPort, Global.agentDir);
            coll.start();
	  }


      } //end try
        catch (BindException be) {
            System.out.println();
            System.out.println("Error in Collector Interface");
            System.out.println("----------------------------");
            System.out.println();
            be.printStackTrace();
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the interface-port property in properties file.");
            System.exit(1);
        } catch(NumberFormatException e) {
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
        } catch(Exception e) {
          System.out.println("Exception thrown from db2_Collector.");
          e.printStackTrace();
          System.exit(1);
        }


    }
}
