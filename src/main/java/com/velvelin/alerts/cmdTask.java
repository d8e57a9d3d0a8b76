/*
 * Runs the scheduled alerts of type CMD. Each run opens a JDBC connection to the monitoring
 * database and selects the CMD definitions due at the current minute, joined to the monitored
 * server's stored credentials. It runs each definition's command locally through cmd.exe or sh, or
 * remotely over SSH. It then turns the command output into a status and inserts one alert_history
 * row per definition. All definitions are first copied into a Vector of String arrays, so the
 * selecting ResultSet is fully read before any per-alert statement runs. The three execute helpers
 * return an error text instead of throwing, so a failing command becomes the result string rather
 * than ending the loop.
 */
package com.velvelin.alerts;

import com.velvelin.ssh.SSHConnection;
import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class cmdTask implements Runnable
{
    /**
     * JDBC settings for the monitoring database, kept from the constructor and used only when
     * run() opens its connection.
     */
    private String pwURL        = "";
    private String pwUsername   = "";
    private String pwPassword   = "";
    private String pwDriverName = "";
    /**
     * Stays empty until run() sets it to file.separator, so executeWindowsCommand builds a correct
     * temp path only after run() has started.
     */
    private String pathsep      = "";
    /**
     * Only stores the settings and logs the start time; no connection is opened until run().
     */
    public cmdTask( String url, String username, String password, String drivername )
    {
        this.pwURL        = url;
        this.pwUsername   = username;
        this.pwPassword   = password;
        this.pwDriverName = drivername;
        Date d = new Date();
        System.out.println( "Starting cmdTask Alert Runner [ " + d.toString() + " ]" );
    }
    private String executeWindowsCommand( String alert_id, String host, String username, String password, String cmd ) {
        String output = "";
        try {
            // For example, alert_id "db01" gives "<tmpdir><sep>db01_alert.out"; calls with the
            // same alert_id reuse and overwrite the same file.
            String tmp_file = System.getProperty( "java.io.tmpdir" ) + pathsep + alert_id + "_alert" + ".out";
            cmd = cmd
                    .replace( "@host", host )
                    .replace( "@username", username )
                    .replace( "@password", password );
            final Process process = Runtime.getRuntime().exec( "cmd.exe /c " + cmd + " > \"" + tmp_file + "\"" );
            // Waiting for the exit ensures the redirect has finished writing before the file is
            // opened.
            process.waitFor();
            BufferedReader br   = new BufferedReader( new FileReader( tmp_file ) );
            String line = "";
            while ( ( line = br.readLine() ) != null )
            {
                output += line;
            }
            br.close();
        } catch( Exception e ) {
            output = "Error in executeWindowsCommand! Details = " + e.toString();
            System.out.println( output );
        }
        return output;
    }
    private String executeLinuxLocalCommand( String cmd ) {
        String output = "";
        try {
            String[] cmds = { "sh", "-c", cmd };
            Process process = Runtime.getRuntime().exec( cmds );
            BufferedReader br = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String s = "";
            while ( ( s = br.readLine() ) != null )
            {
                output += s.trim();
            }
            br.close();
        } catch( Exception e ) {
            output = "Error in executeLinuxLocalCommand! Details = " + e.toString();
            System.out.println( output );
        }
        return output;
    }
    /**
     * Opens a new SSHConnection for each call, runs cmd, and returns whatever executeCommand
     * returns. Any exception during connect or execute becomes an error text.
     */
    private String executeLinuxRemoteCommand( String host, String username, String password, int port, String cmd ) {
        String output = "";
        try {
            SSHConnection c = new SSHConnection( host, username, password, port );
            output = c.executeCommand( cmd );
            c.closeSSHConnection();
        } catch( Exception e ) {
            output = "Error in executeLinuxRemoteCommand! Details = " + e.toString();
            System.out.println( output );
        }
        return output;
    }
    /**
     * Loads due definitions, evaluates each in list order, and writes its history row before
     * moving to the next.
     */
    public void run()
    {
        Connection con = null;
        try
        {
            // Must be set before any helper runs, because executeWindowsCommand reads this field.
            pathsep = System.getProperty( "file.separator" );
            Class.forName( pwDriverName );
            con = DriverManager.getConnection( pwURL, pwUsername, pwPassword );
            Statement stmt = con.createStatement();        
            String query = "";
            String cpu_query = null;
            
            Date date = new Date();
            Vector v = new Vector();
            Statement  alert_stmt = con.createStatement();
            // The six placeholders are, in order: alert_id, status, return_value, return_details,
            // prev_status, snmpTrapActioned; actioned is always inserted as 0.
            PreparedStatement alert_history_stmt = con.prepareStatement( "insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, prev_status, snmpTrapActioned ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ?, ?)" );
            PreparedStatement prev_stmt = con.prepareStatement( "select status from alert_history where alert_id = ? order by rundate desc limit 1" );
            
            // A definition is due when param2 equals the minutes since midnight (hour*60+minute,
            // e.g. 14:30 gives 870), or when cron is not 1440 and the current minute mod cron is
            // 0. For example, cron 15 fires at minutes 0, 15, 30 and 45. Passwords are decrypted
            // inside the query with the shared secret.
            query = "select ad.id as id, ad.hostname as hostname, ad.cron as cron, ad.threshold as threshold, "
                    + "ad.param1 as asc_desc, ad.param2 as time_in_mins, ad.param3 as return_type, ad.param4 as run_on, "
                    + "ad.param10 as cmd, "
                    + "ms.oshostname as oshostname, ms.osusername as username, AES_DECRYPT( ms.ospassword,'" + Utils.getSharedSecret() + "') as password, ms.osport as port, "
                    + "ms.dbtype as dbtype, ms.username as username2, AES_DECRYPT( ms.password,'" + Utils.getSharedSecret() + "') as password2, ms.hostname as hostname2, ifnull(ad.param6, 'normal') as alert_type, ifnull( ad.param7, '' ) as cmd_additional "
                    + "from alert_definitions ad, monitoredservers ms "
                    + "where ad.hostname = ms.servername " 
                    + "AND ad.alertType = 'CMD' "
                    + "AND ( ad.param2 = (date_format( current_timestamp, '%k' )*60) + date_format( current_timestamp, '%i' ) OR ( cron != 1440 AND minute(current_timestamp()) mod cron = 0 ) )";

            ResultSet rs = alert_stmt.executeQuery( query );
            while ( rs.next() )
            {
                String host = rs.getString( "oshostname" );
                String username = rs.getString( "username" );
                String password = rs.getString( "password" );
                // For SERVER and NETAPP servers, the database-side hostname, username and password
                // columns replace the OS ones.
                if ( rs.getString( "dbtype").equals( "SERVER" ) || rs.getString( "dbtype").equals( "NETAPP" ) )
                {
                    host = rs.getString( "hostname2" );
                    username = rs.getString( "username2" );
                    password = rs.getString( "password2" );
                }
                // The index comments give the layout the loop below reads through a[n].
                v.add( new String[] {
                    rs.getString( "id" ),           //0
                    rs.getString( "hostname" ),     //1
                    rs.getString( "cron" ),         //2
                    rs.getString( "threshold" ),    //3
                    rs.getString( "asc_desc" ),     //4
                    rs.getString( "time_in_mins" ), //5
                    rs.getString( "return_type" ), //6
                    rs.getString( "cmd" ), //7
                    username, //8
                    password, //9
                    host, //10
                    rs.getString( "run_on" ), //11
                    rs.getString( "port" ), //12
                    rs.getString( "alert_type" ), //13
                    rs.getString( "cmd_additional" ) //14
                } );
            }
            for ( int x = 0; x < v.size(); x++ )
            {
                
                String[] a = ( String[] )v.get( x );

                //We need the previous status for this alert id
                int prev_status = 0;
                // prev_status ends as the most recent history status for this alert, or stays 0
                // when the alert has never run.
                prev_stmt.setInt( 1, new Integer( a[0] ) );
                ResultSet prev_rs = prev_stmt.executeQuery();
                while ( prev_rs.next() )
                {
                    prev_status = prev_rs.getInt( 1 );
                }

                int status = 0; //status of alert -1 = error, 0 = success, 1 = alert raised
                String result = "";
                // A null or non-numeric threshold (or port, below) throws here; the outer catch
                // then ends the run for every remaining definition.
                Double threshold = new Double( a[3] );
                Double returnval = 0.0;
                String command = Utils.stripLineBreaks( a[7], " " );
                String hostname = a[1];
                String asc_desc = a[4];
                String return_type = a[6];
                String uname= a[8];
                String passwd = a[9];
                String oshost = a[10];
                String run_on = a[11];
                int    os_port = new Integer( a[12] );
                String alert_type = a[13];
                String addon_cmd = Utils.stripLineBreaks( a[14], " " );
                // "local" picks cmd.exe when os.name contains "win", otherwise sh; "SSH" runs
                // remotely. Any other run_on leaves result empty.
                if ( run_on.equals( "local" ) )
                {
                    String OS = System.getProperty("os.name").toLowerCase();
                    String platform = "UNIX";
                    if (OS.indexOf( "win" ) != -1) {
                        platform = "WIN";
                    }
                    if ( platform.equals( "WIN" ) ) {
                        result = executeWindowsCommand( hostname, oshost, uname, passwd, command );
                    } else {
                        result = executeLinuxLocalCommand( command );
                    }
                } else if ( run_on.equals( "SSH" ) ) {
                    result = executeLinuxRemoteCommand( oshost, uname, passwd, os_port, command );
                }

                // SINGLE_VALUE parses the trimmed output: ASC raises when the value is above the
                // threshold, DESC when below. For example, threshold 80 and output "85" gives 1
                // for ASC and 0 for DESC. Non-numeric or empty output, including a helper's error
                // text, gives -1. Any other asc_desc leaves status 0.
                if ( return_type.equals( "SINGLE_VALUE" ) )
                {
                    try {
                        returnval = new Double( result.trim() );

                        if ( asc_desc.equals( "ASC" ) )
                        {
                            if ( returnval > threshold ) {
                                status = 1;
                            } else {
                                status = 0;
                            }
                        }
                        else if ( asc_desc.equals( "DESC" ) )
                        {
                            if ( returnval < threshold ) {
                                status = 1;
                            } else {
                                status = 0;
                            }
                        }
                    } catch ( Exception e ) {
                        status = -1;
                    }
                }
                else if ( return_type.equals( "DIFF_RESULTS" ) ) {

                    // DIFF_RESULTS keeps the previous output in _1 and the current output in _2,
                    // named by id plus hostname (id 7, host db01 gives "7db01_1.txt").
                    String dir = System.getProperty( "catalina.home" );
                    String file1 = dir + pathsep + ".." + pathsep + "agent" + pathsep + "tmp" + pathsep + a[0] + a[1] + "_1.txt";
                    String file2 = dir + pathsep + ".." + pathsep + "agent" + pathsep + "tmp" + pathsep + a[0] + a[1] + "_2.txt";
                    try {
                        String current_result = result;

                        // result is cleared, so a run with no differences, or the first run when
                        // _1 does not exist yet, records an empty result and status 0.
                        result = "";
                        BufferedWriter out = new BufferedWriter( new FileWriter( file2 ) );
                        out.write( current_result );
                        out.close();

                        if ( new File( file1 ).exists())
                        {
                            String[] diff_result;
                            diff_result = Utils.fileDiff( file1, file2 );
                            for ( int xx = 0; xx < diff_result.length; xx++ )
                            {
                                // Any differing line sets status 1, and result becomes the diff
                                // lines, one per line.
                                status = 1;
                                result += diff_result[ xx ] + "\n";
                            }
                        }
                        // Overwriting _1 with the current output makes the next run compare
                        // against this one.
                        out = new BufferedWriter( new FileWriter( file1 ) );
                        out.write( current_result );
                        out.close();
                    } catch ( IOException io ) {
                        // An IOException is only printed; result may already have been cleared and
                        // status keeps its value.
                        io.printStackTrace();
                    }
                }
                else if ( result.trim().equals( "" ) == false )
                {
                    status = 1;
                }
                
                
                try
                {
                    // The additional command runs only for a raised alert with a non-blank
                    // cmd_additional, and its output is appended after a header. Here any run_on
                    // other than "local" goes over SSH, unlike the main command.
                    if ( status == 1 && !addon_cmd.trim().equals( "" ) )
                    {
                        result += "\n\nAdditional Information from " + addon_cmd + "\n\n";
                        if ( run_on.equals( "local" ) )
                        {
                            String OS = System.getProperty("os.name").toLowerCase();
                            String platform = "UNIX";
                            if (OS.indexOf( "win" ) != -1) {
                                platform = "WIN";
                            }
                            if ( platform.equals( "WIN" ) ) {
                                result += executeWindowsCommand( hostname, oshost, uname, passwd, addon_cmd );
                            } else {
                                result += executeLinuxLocalCommand( addon_cmd );
                            }
                        } else {
                            result += executeLinuxRemoteCommand( oshost, uname, passwd, os_port, addon_cmd );
                        }
                    }
                }
                catch ( Exception e )
                {
                    System.out.println( "Error in cmdTask Alert running additional command: " + e.toString() );
                }
                // info and info_email replace the computed status with -2 and -3, so these
                // definitions never record 1 or -1.
                if ( alert_type.equals( "info" ) )
                {
                    status = -2;
                }
                if ( alert_type.equals( "info_email" ) )
                {
                    status = -3;
                }
                    
                alert_history_stmt.setInt( 1, new Integer( a[0] ) );
                alert_history_stmt.setInt( 2, status );
                alert_history_stmt.setDouble( 3, returnval );
                alert_history_stmt.setString( 4, result );
                alert_history_stmt.setInt( 5, prev_status );
                String sendSNMPTrap = null;
                // The -2/-3 rows are marked DO_NOT_SEND for SNMP traps; all others are marked
                // NOT_SENT.
                if(status == -2 || status == -3) {
                    sendSNMPTrap = SNMP_TRAP_ACTIONED_VALUES.DO_NOT_SEND.getValue();
                } else {
                    sendSNMPTrap = SNMP_TRAP_ACTIONED_VALUES.NOT_SENT.getValue();
                }
                alert_history_stmt.setString( 6, sendSNMPTrap );
                // One row is inserted for each due definition reached; returnval stays 0.0 unless
                // SINGLE_VALUE parsed a number.
                alert_history_stmt.executeUpdate();
                
            }
            alert_stmt.close();
        }
        catch( Exception e )
        {
            // Any exception that reaches here ends the run, and definitions later in the list get
            // no history row.
            System.out.println( "Error from cmdTask Alert Runner!!" );
            e.printStackTrace();
        } 
        finally
        {
            // Runs whether run() ended normally or through the catch.
            JDBCUtils.closeConnection( con );
        }
    }
}
