/*
 * Starts collection for one monitored server named on the command line. It checks the license,
 * loads the agent properties, then looks up the server's SSH and OS settings in the repository
 * database over JDBC. With those it builds the shared archiver and a collector and starts the
 * collector. The properties must load before the repository lookup because the JDBC driver, URL
 * and credentials come from them, and Global.aggIntervalSecs is set before the archiver and
 * collector are created. Setup failures print a message and end the process with status 1.
 */
package com.velvelin.eseries;

import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

public class eseries_Collector {

	public static void main(String[] args) {
		
		// Without a server id nothing can be looked up, so it prints usage and returns normally
		// rather than exiting with an error status.
		if (args.length == 0) {
			System.out.println("USAGE: java eseries_Collector SERVERID");
			return;
		}
		
		try {
		
			String svrName = args[0];
			String lic = "";
						
			Date startDate = new java.util.Date();
			System.out.println("[" + svrName + "] - Starting Server Collector at " + startDate.toString());
			String oracleSID = "";
			
			 // A second argument names the license file; with only the server id the default key
			 // file name is used.
			 if (args.length != 1) {
				lic = args[1];
			 }
			 else lic = "velvelin.key";
							 
			 // A failed license check ends the process with status 1 before any properties file or
			 // database is read.
			 if (Utils.isLicensed(svrName, lic) == false) {
				 System.out.println("License Problem... Agent exiting");
				 System.exit(1);
			 }

			Properties props = new Properties();
			
			
			// Check Agent Location
			File path = new File(".");
			String propFile = "velvelin.properties";
			
			// A third argument is an explicit properties file path, and the agent directory
			// becomes that file's parent folder; for example "conf/agent.properties" gives the
			// absolute path of "conf".
			if (args.length > 2) {
				
				try {
					props.load(new FileInputStream(args[2]));	
				}
				catch (Exception e) {
				      System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
				      System.exit(1);	
				}
				
				Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
			}
			else {
				// With no explicit path, a file named after the server in the current directory
				// wins over the default name; for server "db1", "db1.properties" is used if it
				// exists.
				File f = new File(  path.getCanonicalPath() + System.getProperty("file.separator") + svrName + ".properties");
				
				if (f.exists() == true) {
					propFile = svrName + ".properties";
				}
				
				System.out.println("Using: " + propFile + " agent properties file.");
				props.load(new FileInputStream(path.getCanonicalPath() + System.getProperty("file.separator")  + propFile));	
				Global.agentDir = path.getCanonicalPath() ;
			}
			
			String host = "";	
			String instance = "";
			String port = "";
			String _service_name = "";
			int collectOS = 0;
			
			String jdbcDriver = props.getProperty("pw-jdbc-driver");
			// Loads the driver class named in the properties so DriverManager can find it; a
			// missing or wrong class name throws and the general handler at the end exits.
			Class.forName(jdbcDriver);
			String jdbcConnection = props.getProperty("pw-jdbc-connection-string");
			String jdbcUser = props.getProperty("pw-jdbc-database-user");
			String jdbcPassword = props.getProperty("pw-jdbc-database-password");
	
			// A non-numeric sample-rate throws NumberFormatException, which the first catch below
			// reports as a properties problem.
			Double SAMPLE_RATE = new Double(props.getProperty("sample-rate")).doubleValue();
			String sshUser = "";
			String sshPassword = "";
			String sshKeyFile = "";
			String sshHostKeyFile = "";
			String hostName = "";
			int osPort = 22;
			int aggInterval = 5;
			
			double AGG_SAMPLE_RATE = 0;
			int LOGGING_ON = 0;
			
			
			// The optional _agg-interval setting is parsed as a double and sets LOGGING_ON to 1
			// when present.
			if (props.getProperty("_agg-interval") != null) {
				AGG_SAMPLE_RATE = new Double(props.getProperty("_agg-interval")).doubleValue();
				LOGGING_ON = 1;
			}
			
	
			// Look up the monitored server in the repository
			try {
			      Class.forName(jdbcDriver);
			      Connection conn = DriverManager.getConnection(jdbcConnection, jdbcUser, jdbcPassword);
	
			      ResultSet rs;
	
	
				// The password column is decrypted inside the SQL with the shared secret from
				// Utils; the server name is bound as a parameter.
				String selString = "Select servername, dbtype, username, "
					+ "AES_DECRYPT(password,'" + Utils.getSharedSecret() + "') as password, ostype, "
					+ "hostname, osport, collectos, agginterval  "
					+ "from monitoredservers "
					+ "where servername = ?";
				
			      PreparedStatement selStmt = conn.prepareStatement(selString);
			      selStmt.setString(1, svrName);
			      rs = selStmt.executeQuery();
				
				// If several rows match, the last one's values win; with no row hostName stays
				// empty and the check after close ends the process.
				while (rs.next() == true) {
					
					 sshUser = rs.getString("username");				
					 sshPassword = rs.getString("password");
					 
					 // A NULL password becomes an empty string so the collector is handed a string
					 // in every case.
					 if (sshPassword == null) sshPassword = "";
					 
					 rs.getString("collectos");
					 
					 rs.getString("ostype");
					 
					 hostName = rs.getString("hostname");
					 osPort = rs.getInt("osport");
					 
					 aggInterval = rs.getInt("agginterval");
				 }            
				conn.close();
				
				// An empty hostname means no matching row or an incomplete one, and both are
				// treated as an unknown collector.
				if (hostName.equals("") == true) {
					System.out.println("Collector Name: " + svrName + " does not exist, or not setup correctly!");
					System.exit(1);
				}
				
			} catch (Exception e) {
		    	 // Any error in the lookup, including a failed connection or query, ends the
		    	 // process with status 1.
		    	 System.out.println("Cannot connect to VelveLin repository." + e.toString());
					System.exit(1);
				
			}
	
			// The interval is stored in minutes but shared in seconds, e.g. 5 minutes gives 300.
			Global.aggIntervalSecs = aggInterval * 60;
	
			Global.theArchiver = new archiver(jdbcDriver,jdbcConnection,jdbcUser,jdbcPassword, svrName, oracleSID, host, instance, lic);
			System.out.println("Starting ESeries Collector for " + hostName + " User: " + sshUser);
	
			
			
			
			System.out.println("[AggInterval=" + aggInterval + "]");
							
			// The collector receives the interval in minutes and the SSH port read from the
			// repository, default 22 until a row sets it.
			collector theCollector = new collector(svrName, hostName, sshUser, sshPassword, aggInterval, osPort);
			theCollector.start();
		}
        catch (NumberFormatException nfe) {
            // Reached when a numeric property such as sample-rate or _agg-interval cannot be
            // parsed.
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
        	System.out.println("Exception thrown from eseries_Collector.");
            e.printStackTrace();
            System.exit(1);
        }
	}

}
