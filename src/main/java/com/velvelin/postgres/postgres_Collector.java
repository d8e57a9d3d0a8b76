/*
 * Starts the agent for one monitored server named by the first argument; an optional second
 * argument is the key file path and a third the properties file path. main loads the excluded
 * status names, runs the key check and reads repository settings from properties. It then fetches
 * the server's connection details from the repository, starts the archiver thread, waits until it
 * reports itself initialized, and starts the sampling collector. When the server row enables OS
 * collection, an archiver and collector from the server package are started as well. Startup
 * failures print a message and exit.
 */
package com.velvelin.postgres;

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

// Entry point for all Collector Threads
public class postgres_Collector {

	public static void main(String[] args) {
	
		// With no arguments only the usage line is printed and no thread starts.
		if (args.length == 0) {
			System.out.println("USAGE: java postgres_Collector SERVERID");
			return;
		}
		
		try {
			/* Read in wait states to exclude */
			String line = "";
			BufferedReader br = null;
			
			if (args.length != 1) {
				// The exclude list sits beside the key file. As many characters as the default key
				// file name has are cut from the end of args[1], leaving its directory prefix.
				// With one argument the working directory is used.
				br = new BufferedReader(new FileReader(args[1].substring(0, args[1].length()-("velvelin.key".length())) + "exclude_events.properties"));
			} else {
				br = new BufferedReader(new FileReader("exclude_events.properties"));
			}

			// Each whole line becomes one status name, for example 'Waiting'. The collector skips
			// counting samples whose status appears here.
			while ((line = br.readLine()) != null)   {
				Global.excludedWaitStates.put(line,"Y");
			}
			
			String serverId = args[0];
			System.out.println("[" + serverId + "] - Starting Postgres Collector.");

		    String url = "";
		    String username = "";
		    String password = "";
		    
		    String keyFile = "";
		    // Same argument rule as for the exclude file: a second argument, if given, is the key
		    // file.
		    if (args.length != 1) {
					keyFile = args[1];
			} else {
					keyFile = "velvelin.key";
			}
		    
		    // Perform a license check - stop immediately if problem
			if (! Utils.isLicensed(serverId,keyFile)) {
				// Exits with status 1 before any properties are loaded or threads started.
				System.out.println("License Problem... Agent exiting");
				System.exit(1);
			}
		    
		    Properties prop = new Properties();
            File dir = new File(".");
			
			// Load properties file whether by server or cmd line arg
            if (args.length > 2) {
            	
            	try {
            		// A third argument sets the properties file directly, and failure to read it
            		// exits with status 1.
            		prop.load(new FileInputStream(args[2]));
                } catch (Exception e) {
                	System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
                	System.exit(1);
                }
            	// Record location for properties file (i.e. ,server dir name)
            	Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
            	
            } else {
            	// Load properties file for specific server (e.g. SERVERID.properties), else the default one
                File cmdLine = new File(dir.getCanonicalPath() + System.getProperty("file.separator") + serverId  + ".properties");
                // Without a third argument, SERVERID.properties in the working directory is used
                // if present, otherwise the default file there. agentDir records that directory
                // either way.
                String propFile = "velvelin.properties";
                if (cmdLine.exists()) {
                	propFile = serverId + ".properties";
                }
                System.out.println("Using: " + propFile + " agent properties file.");
                prop.load(new FileInputStream(dir.getCanonicalPath() + System.getProperty("file.separator") + propFile));
                Global.agentDir = dir.getCanonicalPath();
            }
			

		    String driverName = "";

		    // Repository Driver
		    String drivername=prop.getProperty("pw-jdbc-driver");
	 	    // Loads the repository JDBC driver named in the properties. A missing property fails
	 	    // here and reaches the general catch.
	 	    Class.forName(drivername); 
			
	 	    // Repository URL
		    String RURL=prop.getProperty("pw-jdbc-connection-string");
		    
		    // Rep User
		    String RUser=prop.getProperty("pw-jdbc-database-user");
		   
		    // Rep User Password
		    String RPass=prop.getProperty("pw-jdbc-database-password");
		    
		    // Sample Interval in milliseconds
		    double NumMillisecondsToSleep=new Double(prop.getProperty("sample-rate")).doubleValue();
		    
		    // Open up repository connection and get server settings
		    Connection con = null;
		    String osuser = "";
		    String ospass = "";
		    String collect_os = "";
		    String os_type = "";
		    String os_host = "";
		    int os_port = 22;
		    // These defaults are replaced whenever a server row is found, and a null osport or
		    // agginterval then reads as 0 through getInt.
		    int aggint = 5;
		    
		    try {
		    	Class.forName(drivername);
		    	con = DriverManager.getConnection(RURL, RUser, RPass);
                
		    	// Passwords are decrypted inside the query by AES_DECRYPT with the shared secret,
		    	// while the server id is bound as a parameter.
		    	String sqlStatement = "Select servername, connectionstring, username, AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, dbtype, " + 
    	    			"drivername, hostname, loggingenabled, collectorport, osusername, AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, " + 
    	    			"collectos, ostype, oshostname, osport, agginterval " +
    	    			"from monitoredservers " +
    	    			"where servername = ?";
		    	PreparedStatement ps0 = con.prepareStatement(sqlStatement);
		    	ps0.setString(1, serverId);
		    	ResultSet rs0 = ps0.executeQuery();
		    	
		    	// If several rows match, the last row's values are kept.
		    	while (rs0.next()) {
		    		driverName = rs0.getString("drivername");
					url = rs0.getString("connectionstring");
				    username = rs0.getString("username");
				    password = rs0.getString("password");
				    // Logging is on only for the exact value '1'.
				    if (rs0.getString("loggingenabled").equals("1")) {
				    	Global.loggingEnabled = true;
				    } else {
				    	Global.loggingEnabled = false;
				    }
				    int collectorPort = new Integer(rs0.getString("collectorport")).intValue();
				    osuser = rs0.getString("osusername");
				    ospass = rs0.getString("ospassword");
				    if (ospass == null) {
				    	ospass = "";
				    }
				    collect_os = rs0.getString("collectos");
				    os_type = rs0.getString("ostype");
				    os_host = rs0.getString("oshostname");
				    os_port = rs0.getInt("osport");
				    aggint = rs0.getInt("agginterval");
		    	}
		    	con.close();
		    	
		    	// url keeps its empty starting value only when no row matched, so this detects an
		    	// unknown server id.
		    	if (url.equals("")) {
		    		System.out.println("SERVERID: " + serverId + " does not exist");
		    		System.exit(1);
		    	}
		    } catch (Exception e3) {
		    	// Any failure in this block, including a non-numeric collectorport, is reported
		    	// here as a repository problem rather than by the NumberFormatException handler
		    	// below.
		    	System.out.println("Cannot connect to VelveLin repository." + e3.toString());
		    	System.exit(1);
		    }
		    
		    ///////////////////////////////
		    // Archiving Offload Thread  //
		    ///////////////////////////////
		   	Global.theArchiver = new archiver(drivername, RURL, RUser, RPass, serverId, url, username, password, keyFile);
		   	Global.theArchiver.start();
		   	
		   	// Spins until the archiver thread signals readiness before the collector, which calls
		   	// archive on it, is started.
		   	while (! Global.theArchiver.isInitialized()) {}
		   
		    ///////////////////////////////
		    // Collector Thread          //
		    ///////////////////////////////
			Date newD = new Date();
		    System.out.println("Starting Collector with: " + url + " at " + newD.toString() + " [AggInterval=" + aggint + "]");
			// The collector gets the driver name from the server row, not the repository driver,
			// plus the sample rate and the aggregation minutes.
			new collector(driverName,url,username,password,NumMillisecondsToSleep,aggint,serverId).start();
			
			// OS collection starts only for the exact value 'Y', and it uses the same aggregation
			// interval and the agent directory.
			if (collect_os != null && collect_os.equals("Y")) {
			///////////////////////////////
			// OS Archiver   		  	 //
			///////////////////////////////
				com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(drivername, RURL, RUser, RPass, serverId, url, username, password, keyFile);
				com.velvelin.server.Global.theArchiver.start();

			///////////////////////////////
			// OS Collector Thread       //
			///////////////////////////////
				System.out.println("Starting OS Collector for " + os_host + " (" + os_type + ":" + os_port + ")" + " User:" + osuser);
				new com.velvelin.server.collector(serverId,os_host,osuser,ospass,aggint,os_type.toUpperCase(),os_port,Global.agentDir).start();
			}
			
		} catch(BindException be) {
			////////////////////////
			// BindException
			////////////////////////

			System.out.println();
			// Reached when a port bind fails during startup, and the message points at the
			// interface-port property.
			System.out.println("Error in Collector Interface");
			System.out.println("----------------------------");
			System.out.println();
			be.printStackTrace();
			System.out.println();
			System.out.println("Recommendation");
			System.out.println("--------------");
			System.out.println("Check the interface-port property in properties file.");
			System.exit(1);
			
		} catch (java.lang.NumberFormatException e) {
			////////////////////////
			// NumberFormatException
			////////////////////////

			System.out.println();
			// Mostly reached for a non-numeric sample-rate, since the repository block handles its
			// own number errors.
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
		   	// Anything else, such as a missing exclude file or properties file, ends startup with
		   	// status 1.
		   	System.out.println("Exception thrown from postgres_Collector.");
		   	e.printStackTrace();
		   	System.exit(1);
	   }
	}

}
