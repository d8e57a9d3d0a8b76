/*
 * Starts the agent for one monitored server named on the command line. It checks the license, then
 * loads a properties file for the repository JDBC settings and optional overrides. Next it reads
 * that server's connection details from the monitoredservers table. With those details it creates
 * and starts the shared archiver in Global and a collector, using either the per-server
 * aggregation interval or a sub-minute one. Setup failures print a message and end the process
 * with status 1.
 */
package com.velvelin.server;

import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

/**
The main part of the server collector workflow for Velvelin
*/

public class server_Collector
{


    /**
     * Arguments are SERVERID, then an optional license file, then an optional properties file
     * path.
     */
    public static void main( String args[] )
    {

        if( args.length == 0 )
        {
            System.out.println("USAGE: java server_Collector SERVERID");
            return;
        }

        try
        {
            String SERVERID = args[0];
            Date now = new Date();
            System.out.println("[" + SERVERID + "] - Starting Server Collector at " + now.toString() );

            String licenseFile = "";
            
            // Any second argument is used as the license file. With only SERVERID, the default
            // name is used, resolved against the working directory.
            if( args.length != 1 )
                licenseFile = args[1];
            else
                licenseFile = "velvelin.key";
            
            if( !Utils.isLicensed( SERVERID, licenseFile ))
            {
                System.out.println("License Problem... Agent exiting");
                System.exit(1);
            }



            Properties props = new Properties();


            File f  = new File(".");
            // An explicit properties path also sets agentDir to that file's directory; otherwise
            // the working directory is used.
            if( args.length > 2 )
            {
                try
                {
                    props.load( new FileInputStream( args[2] ) );
                }
                catch( Exception e )
                {
                    System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
                    System.exit(1);
                }
                Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
            }
            else
            {
                String velvelinProperties = "velvelin.properties";
                // Without an explicit path, a per-server file named SERVERID.properties in the
                // working directory takes precedence over velvelin.properties; e.g. SERVERID db01
                // looks for db01.properties first.
                File f1 = new File( f.getCanonicalPath() + System.getProperty("file.separator") + SERVERID + ".properties");
                if( f1.exists() )
                    velvelinProperties = SERVERID + ".properties";

                System.out.println("Using: " + velvelinProperties + " agent properties file.");
                props.load( new FileInputStream( f.getCanonicalPath() + System.getProperty("file.separator") + velvelinProperties ));
                Global.agentDir = f.getCanonicalPath();
            }


            String  spare1      =   "";
            String  spare2      =   "";
            String  spare3      =   "";
            String  spare4      =   "";
            int     i           =   0;



            String pw_jdbc_driver  = props.getProperty("pw-jdbc-driver");
            Class.forName( pw_jdbc_driver );
            String pw_url  = props.getProperty("pw-jdbc-connection-string");
            String pw_uid  = props.getProperty("pw-jdbc-database-user");
            String pw_pwd  = props.getProperty("pw-jdbc-database-password");

            // A non-numeric sample-rate throws NumberFormatException, which the dedicated handler
            // at the bottom reports.
            double rate = (new Double( props.getProperty("sample-rate") )).doubleValue();



            //Get Server Information
            String username             = "";
            String password             = "";
            String collos               = "";
            String ostype               = "";
            String hostname             = "";
            int osPort                  = 22;
            int aggInterval             = 5;
            double subMinuteInterval    = 0;
            String aggIntervalString    = "";
            // subMinute acts as a flag: it is set to 1 when _agg-interval is present, and that
            // value then overrides the agginterval read from the database.
            int subMinute               = 0;

            //If _agg-interval is in the properties file then use the
            //sub-minute aggregation test and cast as double.
            if( props.getProperty("_agg-interval") != null )
            {
                aggIntervalString = props.getProperty("_agg-interval");
                // Parsed as a double, so fractional values such as 0.5 are accepted. A bad value
                // reaches the NumberFormatException handler.
                subMinuteInterval = (new Double( aggIntervalString )).doubleValue();
                subMinute = 1;
            }

            //Get command syntax if set in the properties file
            if( props.getProperty("linux-df") != null )
            {
                Global.linuxDF = props.getProperty("linux-df");
                if( Global.loggingEnabled )
                    System.out.println("Using Modified Linux df command: " + Global.linuxDF );
            }

            if( props.getProperty("solaris-df") != null )
            {
                Global.solarisDF = props.getProperty("solaris-df");
                if( Global.loggingEnabled )
                    System.out.println("Using Modified Solaris df command: " + Global.solarisDF );
            }

            try
            {
                Class.forName(pw_jdbc_driver);
                Connection con = DriverManager.getConnection( pw_url, pw_uid, pw_pwd );

                PreparedStatement stmt;

                String SQL = "";
                ResultSet rs;

                SQL = "Select servername, dbtype, username, ";
                // MySQL AES_DECRYPT, keyed with the shared secret bound as the first parameter,
                // returns the stored password in plain form.
                SQL = SQL + "AES_DECRYPT(password, ?) as password, ostype, ";
                SQL = SQL + "hostname, osport, collectos, agginterval, loggingenabled ";
                SQL = SQL + "from monitoredservers ";
                SQL = SQL + "where servername = ?";

                stmt = con.prepareStatement( SQL );
                stmt.setString( 1, Utils.getSharedSecret() );
                stmt.setString( 2, args[0] );

                rs = stmt.executeQuery();

                // If several rows match, the last row's values win. If none match, hostname stays
                // empty and the check below exits.
                while (rs.next())
                {
                    // A null loggingenabled column throws here and ends in the
                    // repository-connection message below.
                    if( rs.getString("loggingenabled").equals("1"))
                        Global.loggingEnabled = true;
                    else
                        Global.loggingEnabled = false;

                    username    = rs.getString("username");
                    password    = rs.getString("password");
                    // AES_DECRYPT yields NULL when the stored value is NULL or cannot be
                    // decrypted, so fall back to an empty password.
                    if( password == null )
                        password = "";
                    collos      = rs.getString("collectos");
                    ostype      = rs.getString("ostype");
                    hostname    = rs.getString("hostname");
                    osPort      = rs.getInt("osport");
                    aggInterval = rs.getInt("agginterval");
                }
                con.close();

                // An empty hostname means no usable row was found. A NULL hostname column would
                // instead throw and be reported as a connection failure.
                if( hostname.equals("") )
                {
                    System.out.println("SERVERID: " + SERVERID + " does not exist, or not setup correctly!");
                    System.exit(1);
                }
            }
            catch( Exception exception)
            {
                System.out.println("Cannot connect to VelveLin repository." + exception.toString());
                System.exit(1);
            }


            // The archiver opens its own repository connection and exits the process if it cannot.
            Global.theArchiver = new archiver( pw_jdbc_driver, pw_url, pw_uid, pw_pwd, SERVERID, spare2, spare3, spare4, licenseFile );

            Global.theArchiver.start();

            System.out.println("Starting OS Collector for " + hostname + " (" + ostype + ":" + osPort + ") User:" +  username );
            
            collector osCollection = null;

            if( subMinute != 0 )
            {
                System.out.println("[Sub-minute] AggInterval=" + subMinuteInterval );
                // ostype is upper-cased before being passed on; a NULL ostype column throws here
                // and reaches the general handler.
                osCollection = new collector(SERVERID, hostname, username, password, subMinuteInterval , ostype.toUpperCase(), osPort, Global.agentDir );
            }
            else
            {
                System.out.println("[AggInterval=" + aggInterval + "]" );
                osCollection = new collector(SERVERID, hostname, username, password, aggInterval , ostype.toUpperCase(), osPort, Global.agentDir );
            }
            
            osCollection.start();
        }
        catch( java.lang.NumberFormatException e )
        {
            System.out.println("");
            System.out.println("Error Starting Up");
            System.out.println("-----------------");
            System.out.println("");
            System.out.println("Missing or invalid entry in properties file. Expecting numeric.");
            System.out.println("");

            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the properties file.");

            
            System.exit(1);
        }
        catch( Exception e )
        {
            System.out.println("Exception thrown from server_Collector.");
            e.printStackTrace();
            System.exit(1);
        }


    }
}
