/*
 * Starts an Oracle monitoring agent from the command line: it loads an exclusion list, checks the
 * license, copies agent properties into Global settings, then looks up the target server's
 * connection and OS details in the repository's monitoredservers table. It then creates the
 * archiver, waits until it reports initialized, and starts the database collector with either a
 * sub-minute or a per-minute aggregation interval. When the server row enables OS collection, it
 * also starts a server archiver and an OS collector, and records NFS mounts parsed from a mount
 * command in Global.mountpoints. Startup errors caught in main print a message and exit with
 * status 1.
 */
package com.velvelin.oracle;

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

/**
 * Entry point for the Oracle collector agent.
 * Reads the agent configuration, looks up the monitored server in the VelveLin repository
 * and starts the database collector and, if configured, the OS collector.
 */
public class oracle_Collector {

	/** Main entry point for the Oracle collector application.
	 * Parses command-line arguments, loads properties, establishes database connections,
	 * and starts the collection process.
	 * 
	 * @param args Command line arguments (server ID and optional file paths)
	 */
	public static void main(String[] args) {
		// Without a server ID nothing can be looked up, so usage is printed and main returns
		// normally rather than exiting with an error status.
		if ( args.length == 0 ) {
			System.out.println("USAGE: java oracle_Collector SERVERID");
			return;
		}
		
		try {
            String fileName = "";
            
			BufferedReader brDTT;

            // A second argument is used as a plain prefix with no separator added, e.g.
            // args[1]="conf/" gives "conf/exclude_events.properties", so it must end with a
            // separator; a missing file throws FileNotFoundException, handled by the final catch.
            if ( args.length != 1 ) {
                fileName = args[1] + "exclude_events.properties";
				brDTT = new BufferedReader(new FileReader(fileName));
            } else {
				brDTT = new BufferedReader(new FileReader("exclude_events.properties"));
            }

            String line;
            // Each whole line becomes a key in Global.excludedWaitStates with value "Y"; duplicate
            // lines overwrite the same key and a blank line adds an empty key.
            while ((line = brDTT.readLine()) != null) {
                Global.excludedWaitStates.put(line, "Y");
            }

			String licenseFile;
			String serverID = args[0];

            System.out.println("[" + serverID + "] - Starting Oracle Collector.");

			// args[1] serves two roles: above it is a prefix for the exclusion file, here it is
			// the license file path itself.
			if (args.length != 1) {
				licenseFile = args[1];
			} else {
				licenseFile = "velvelin.key";
			}
				
			Global.lic = licenseFile;
		
			// A failed license check exits with status 1 before any properties are read or the
			// repository is contacted.
			if (Utils.isLicensed(serverID, licenseFile) == false) {
				System.out.println("License Problem... Agent exiting");
				System.exit(1);
			}
			
	        Properties sp = new Properties();
	        File adir = new File(".");
	       
	        String propertiesFile = "velvelin.properties";
	        
	        // A third argument names the properties file directly and its parent directory becomes
	        // Global.agentDir; otherwise "<serverID>.properties" in the working directory is
	        // preferred over velvelin.properties when it exists.
	        if ( args.length > 2 ) {
		        try{
	        		sp.load(new FileInputStream(args[2]));
	        	} catch (Exception e) {
	        		System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
	        		System.exit(1);
	        	}
	        	Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
	        } else {      // check for an serverID specific properties file
	        	
	        	File propertiesFile2 = new File(adir.getCanonicalPath() + System.getProperty("file.separator") +  serverID + ".properties");
	        	
	        	if ( propertiesFile2.exists() ) 
	        		propertiesFile = serverID + ".properties";
	        	
	        	System.out.println("Using: " + propertiesFile + " agent properties file.");
	    	    sp.load(new FileInputStream(adir.getCanonicalPath() + System.getProperty("file.separator") + propertiesFile)); 
	    	   
	    	    Global.agentDir = adir.getCanonicalPath();
	        }
	        
	        String driverName = "";
	        String connString = "";
	        String dbUser = "";
	        String dbPassword = "";
			Boolean sysDBA = false;

            // These four repository settings are used both for the lookup below and to construct
            // both archivers.
            String pw_JDBC_Driver = sp.getProperty("pw-jdbc-driver");
            String pw_JDBC_Connection_String = sp.getProperty("pw-jdbc-connection-string");
            String pw_JDBC_Database_User = sp.getProperty("pw-jdbc-database-user");
            String pw_JDBC_Database_Password = sp.getProperty("pw-jdbc-database-password");

			double dblSampleRate = 0.0;
			// sample-rate is required: a missing value makes new Double throw NullPointerException
			// (generic handler), while a non-numeric value throws NumberFormatException and gets
			// the "Expecting numeric" message.
			dblSampleRate = new Double(sp.getProperty("sample-rate"));
			double dblLogInterval = 0.0;
			int logTheData = 0;
			
			// Only the presence of _os_agg-interval sets logTheData, but its value must still
			// parse as a number or startup fails.
			if ( sp.getProperty("_os_agg-interval") != null ) {
				Double myOSAggInterval = new Double(sp.getProperty("_os_agg-interval"));
				logTheData = 1;
			}

            if (sp.getProperty("max-sql-stats") != null) {
                Integer maxSqlStatsInt = Integer.parseInt(sp.getProperty("max-sql-stats"));
                System.out.println("[VelveLin Collector] - Max SQL Stats Cache = " + maxSqlStatsInt);
                Global.MAX_ENTRIES = maxSqlStatsInt;
            }

            if (sp.getProperty("collect-11g-stats") != null) {
                Global.collect11gStats = new Boolean(sp.getProperty("collect-11g-stats"));
                System.out.println("[VelveLin Collector] - Collecting additional 11g+ SQL Stats");
            }
            if (sp.getProperty("old-jdbc") != null) {
                Global.oldJDBC = new Boolean(sp.getProperty("old-jdbc"));
                System.out.println("[VelveLin Collector] - Trying Older JDBC Driver 1st");
            }

			boolean subMinute = false;
			// Presence of _agg-interval switches to sub-minute mode and its value, possibly
			// fractional such as 0.5, replaces the repository agginterval for the database
			// collector.
			if ( sp.getProperty("_agg-interval") != null ) {
				Double myAggInterval = new Double(sp.getProperty("_agg-interval"));
				subMinute = true;
				dblLogInterval = myAggInterval;
			}

			// Defaults of 1 sample per second and 600 CPU milliseconds apply when these properties
			// are absent.
			int samplesPerSecond = 1;
			if ( sp.getProperty("samples-per-second") != null ) {
				samplesPerSecond = new Integer(sp.getProperty("samples-per-second"));
			}
			Global.samplesPerSecond = samplesPerSecond;
			int cpuMiliseconds = 600;
			if ( sp.getProperty("cpu-miliseconds") != null ) {
				cpuMiliseconds = new Integer(sp.getProperty("cpu-miliseconds"));
			}
			Global.cpuMiliSeconds = cpuMiliseconds;
			
			// new Boolean(String) is true only for "true" in any case, so a missing or other value
			// leaves these flags off.
			Global.collectAllSQLStats = new Boolean(sp.getProperty("collect-all-sqlstats"));
			if ( Global.collectAllSQLStats == true )
				System.out.println("[VelveLin Collector] - Collecting all SQLStats");
				
			Global.useSQLCache = new Boolean(sp.getProperty("sql-cache"));
			if ( Global.useSQLCache == true )
				System.out.println("[VelveLin Collector] - Using SQL Cache");				
				
			// Thresholds are enabled only when both properties are set; either one alone is
			// ignored.
			if (( sp.getProperty("ela-threshold") != null ) && ( sp.getProperty("exe-threshold") != null )) {
				Global.elaThreshold = new Integer(sp.getProperty("ela-threshold"));
				Global.exeThreshold = new Integer(sp.getProperty("exe-threshold"));
				Global.useThresholds = true;
				System.out.println("[VelveLin Collector] - Using SQL Stats Thresholds");
			}
			
			// Follows the same Boolean rule; only when true is Global.sessionProp set to
			// CLIENT_IDENTIFIER.
			Boolean collectClientInfo = new Boolean(sp.getProperty("collect-client-info"));
			if ( collectClientInfo ) {
				System.out.println("[VelveLin Collector] - Collecting session client_identifier");
				Global.sessionProp = "CLIENT_IDENTIFIER";
			}
			
			String osUserName = "";
			String osPassword = "";
			String collectOSStats = "";
			String mc_OSType = "";
			String mc_OSHostName = "";
			int mc_OSPort = 22;
			String decryptSQL = "";
			
			// These defaults are replaced whenever a row matches, and getInt returns 0 for SQL
			// NULL, so a null osport or agginterval yields 0 rather than 22 or 5.
			int mc_aggInterval = 5;
			
	        // first we connect to the VelveLin collector repository to get the connection
	        // information for the database we are assigned to monitor
	        try {
		    	Class.forName(pw_JDBC_Driver);
				Connection con = DriverManager.getConnection(pw_JDBC_Connection_String,pw_JDBC_Database_User,pw_JDBC_Database_Password);
				
				// Both stored passwords are decrypted inside the query with the key from
				// Utils.getSharedSecret(); the server name is bound as a parameter.
				decryptSQL = "Select servername, connectionstring, username, AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, " +
							"dbtype, drivername, hostname, loggingenabled, collectorport, sysdba, osusername, " +
							"AES_DECRYPT(ospassword,'" + Utils.getSharedSecret() + "') as ospassword, " + 
							"collectos, ostype, oshostname, osport, agginterval " +
							"from monitoredservers " +
							"where servername = ?";
				
				PreparedStatement stmt = con.prepareStatement(decryptSQL);
				stmt.setString(1, serverID);
				ResultSet rs = stmt.executeQuery();
				
				// If several rows match, the last one's values win; if none match, connString
				// stays "" and the check below exits.
				while (rs.next()) {
					driverName = rs.getString("drivername");
					connString = rs.getString("connectionstring");
					dbUser = rs.getString("username");
					dbPassword = rs.getString("password");
					// loggingenabled must be non-null, since equals is called on it; a null raises
					// NullPointerException and ends in the repository error handler.
					if ( rs.getString("loggingenabled").equals("1") ) {
						Global.loggingEnabled = true;
					} else {
						Global.loggingEnabled = false;
					}
					
					// the collector port must be numeric
					new Integer(rs.getString("collectorport")).intValue();
					
					// Checking for null first means a null sysdba column leaves sysDBA false.
					if ( rs.getString("sysdba") != null )
						if ( rs.getString("sysdba").equals("1") )
							sysDBA = true;
					
					osUserName = rs.getString("osusername");
					osPassword = rs.getString("ospassword");
					// A null OS password is turned into "" before it reaches the OS collector.
					if ( osPassword == null ) osPassword = "";
					collectOSStats = rs.getString("collectos");
					mc_OSType = rs.getString("ostype");
					mc_OSHostName = rs.getString("oshostname");
					mc_OSPort = rs.getInt("osport");
					mc_aggInterval = rs.getInt("agginterval");
				}
				con.close();
				
				// An empty connString means no row matched; a null connectionstring instead throws
				// here and exits through the catch below.
				if ( connString.equals("") ) {
					System.out.println("SERVERID: " + serverID + " does not exist");
					System.exit(1);
				}
			} catch (Exception e) {
				// Driver, connection, query and column failures all arrive here, including a
				// non-numeric collectorport, so they show this repository message rather than the
				// numeric-properties one.
				System.out.println("Cannot connect to VelveLin repository." + e.toString());
				System.exit(1);
			}
			
			// start the archiver
			Global.theArchiver = new archiver(pw_JDBC_Driver,pw_JDBC_Connection_String,pw_JDBC_Database_User,pw_JDBC_Database_Password, serverID, connString, dbUser, dbPassword, licenseFile);
			// wait until the archiver has finished initializing
			while (!Global.theArchiver.isInitialized()) { }
			
			Date myDate = new Date();

            System.out.println("Starting Collector for: " + serverID + " at " + myDate.toString());

			// The constructor is chosen by mode: e.g. _agg-interval=0.25 passes the double 0.25,
			// while without it the integer agginterval from the repository row, such as 5, is
			// passed.
			collector theCollector = null;
			if (subMinute) {
				System.out.println("[Sub-minute] AggInterval=" + dblLogInterval);
                theCollector = new collector(driverName, connString, dbUser, dbPassword, dblSampleRate, dblLogInterval, serverID, sysDBA);
			} else {
				System.out.println("[AggInterval=" + mc_aggInterval + "]");
                theCollector = new collector(driverName, connString, dbUser, dbPassword, dblSampleRate, mc_aggInterval, serverID, sysDBA);
			}
			theCollector.start();
			
			// OS collection runs only when collectos is exactly "Y"; the null check guards a null
			// column.
			if ( collectOSStats != null && collectOSStats.equals("Y")) {
	        	// start an archiver for com.velvelin.server
				com.velvelin.server.Global.theArchiver = new com.velvelin.server.archiver(pw_JDBC_Driver,pw_JDBC_Connection_String,
						pw_JDBC_Database_User,pw_JDBC_Database_Password, serverID, connString, dbUser, dbPassword, licenseFile);
        	 	com.velvelin.server.Global.theArchiver.start();

	        	System.out.println("Starting OS Collector for " + mc_OSHostName + " (" + mc_OSType + ") User:" + osUserName);

				// The OS type is uppercased for the collector, but the comparisons below use the
				// exact repository values "Windows", "Linux" and "Solaris"; a null ostype would
				// throw here.
				com.velvelin.server.collector theOSCollector = new com.velvelin.server.collector(serverID, mc_OSHostName, osUserName, osPassword, mc_aggInterval, mc_OSType.toUpperCase(), mc_OSPort, Global.agentDir );
				theOSCollector.start();
				
				// collect the mount points so nfs stats can be collected

				if ( mc_OSType.equals("Windows") == false ) {  // no mount lookup on Windows
					// A mount_cmd property overrides the built-in commands; for types other than
					// Linux and Solaris without it, execString stays null when passed to
					// executeCommand.
					String execString = sp.getProperty("mount_cmd");
					
					if ( execString == null ) {
						if ( mc_OSType.equals("Linux"))
							execString = "mount | grep nfs";
						else if ( mc_OSType.equals("Solaris"))
							execString = "cat /etc/mnttab | grep nfs";
					}
					
					String[] results = theOSCollector.executeCommand(execString);
					
					if ( results != null ) {
						for (int it = 0; it < results.length; it++) {
							
							// Example: the Linux line "filer1:/vol/data01/ora on /u02 type nfs
							// (rw)" splits so token 0 yields server "filer1", the text after
							// "/vol/" is "data01/ora", cut at the next "/" to volume "data01", and
							// token 2 gives "/u02".
							String[] mountPoint = results[it].split("\\s+");
							if ( mountPoint.length >= 2 ) {
								String theMountPt = "";
								String nfsServer = "";
								String nfsVolume = "";
								
								if (mountPoint[0].contains(":")) 
									nfsServer = mountPoint[0].substring(0,mountPoint[0].indexOf(":"));
								
								if ( mountPoint[0].contains("/vol/")) 
									nfsVolume = mountPoint[0].substring(mountPoint[0].indexOf("/vol/") + 5);
								
								if (nfsVolume.contains("/")) 
									nfsVolume = nfsVolume.substring(0,nfsVolume.indexOf("/"));
								
								// The mount point column differs: Linux mount output puts it
								// third, after the device and "on", while Solaris mnttab puts it
								// second.
								if ( mountPoint.length >= 3 ) {
									if ( mc_OSType.equals("Linux"))
										theMountPt = mountPoint[2];
									
									if ( mc_OSType.equals("Solaris"))
										theMountPt = mountPoint[1];
								}
								
								// Only mounts with both a server and a "/vol/" volume are stored,
								// as {server, volume, mountpoint}; the mount point may be "" when
								// fewer than three tokens were found.
								if ( (nfsServer.equals("") == false) && (nfsVolume.equals("") == false) ) {
									if ( Global.loggingEnabled )
										System.out.println("NFS Mount Detected: " + theMountPt + " [" + nfsServer + "," + nfsVolume + "]");
									String storageMap[] = new String[3];
									storageMap[0] = nfsServer;
									storageMap[1] = nfsVolume;
									storageMap[2] = theMountPt;
									Global.mountpoints.add(storageMap);
								}
							} else {
								// Lines with fewer than two tokens, such as a blank line, are
								// printed and skipped.
								System.out.println("Mount command [" + execString + "] returned strange results.");
								System.out.println(results[it]);
							}
						}
					}
				}
			}
						
      } catch (BindException be) {
          // A BindException reaching main gets advice about the interface-port property before
          // exiting.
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
      } catch (NumberFormatException nfe) {
          // NumberFormatException from property parsing outside the repository lookup lands here,
          // e.g. a non-numeric max-sql-stats or samples-per-second.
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
			// Every other exception, including a missing properties file, is printed with its
			// stack trace before exiting with status 1.
			System.out.println("Exception thrown from oracle_Collector. " + e.toString());
			e.printStackTrace();
			System.exit(1);
		}
	}
}
