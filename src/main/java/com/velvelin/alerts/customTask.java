/*
 * Runs the scheduled CUSTOM alerts. Each due definition's stored SQL (param10) runs either against
 * the monitoring database itself or against a monitored server's database. For a monitored server
 * it uses that server's connection string, driver and decrypted credentials. The rows are turned
 * into a status according to the return type in param3, and one alert_history row is inserted per
 * definition. Definitions are buffered into a Vector first. The per-definition connection is
 * closed after each query, while the main connection serves only the history reads and inserts.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class customTask implements Runnable
{
    /**
     * Monitoring-database settings, used for the main connection and again for any definition
     * whose database is "local".
     */
    private String pwURL        = "";
    private String pwUsername   = "";
    private String pwPassword   = "";
    private String pwDriverName = "";
    public customTask( String url, String username, String password, String drivername )
    {
        this.pwURL        = url;
        this.pwUsername   = username;
        this.pwPassword   = password;
        this.pwDriverName = drivername;
        Date d = new Date();
        System.out.println( "Starting customTask Alert Runner [ " + d.toString() + " ]" );
    }
    public void run()
    {   
        // Reset to false for each definition in the loop, so a previous definition's setting never
        // carries over.
        Boolean alert_onfail = false;
        Connection con = null;
        try
        {
            Class.forName( pwDriverName );
            con = DriverManager.getConnection( pwURL, pwUsername, pwPassword );
            Statement stmt = con.createStatement();
            String query = "";
            String tasktype = "";
            Vector v = new Vector();
            Statement  alert_stmt = con.createStatement();
            PreparedStatement alert_history_stmt = con.prepareStatement( "insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, prev_status, snmpTrapActioned) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ?, ? )" );
            PreparedStatement prev_stmt = con.prepareStatement( "select status from alert_history where alert_id = ? order by rundate desc limit 1" );
            
            // Uses the same due rule as CMD alerts: param2 equal to the minutes since midnight
            // (09:05 gives 545), or the current minute mod cron when cron is not 1440. The LEFT
            // JOIN keeps definitions with no matching server; their connection, driver and
            // credentials come back null.
            query = "select ad.id as id, ad.hostname as hostname, ad.cron as cron, ad.threshold as threshold, "
                    + "ad.param1 as param1, ad.param2 as param2, ad.param3 as param3, ad.param10 as param10, "
                    + "ms.connectionstring as conn, ms.username as username, AES_DECRYPT( ms.password,'" + Utils.getSharedSecret() + "') as password, ms.drivername as driver, "
                    + "ad.param4 as alert_fail, "
                    + "ifnull(ad.param5, 'remote') as local_remote, ifnull(ad.param6, 'normal') as alert_type "
                    + "FROM alert_definitions ad LEFT JOIN monitoredservers ms ON ( ad.hostname = ms.servername ) "
                    + "WHERE ad.alertType = 'CUSTOM' "
                    + "AND ( ad.param2 = (date_format( current_timestamp, '%k' )*60) + date_format( current_timestamp, '%i' ) OR ( cron != 1440 AND minute(current_timestamp()) mod cron = 0 ) )";
             
            ResultSet rs = alert_stmt.executeQuery( query );
            while ( rs.next() )
            {
                v.add( new String[] { 
                    rs.getString( "id" ), //0 
                    rs.getString( "hostname" ), //1 
                    rs.getString( "cron" ), //2
                    rs.getString( "threshold" ), //3
                    rs.getString( "param1" ), //4
                    rs.getString( "param2" ), //5
                    rs.getString( "param3" ), //6
                    rs.getString( "param10" ), //7  -  sql
                    rs.getString( "conn" ), //8  -  remote connection string
                    rs.getString( "username" ), //9  -  remote username
                    rs.getString( "password" ), //10 -  remote password
                    rs.getString( "driver" ), //11 -  remote driver
                    rs.getString( "alert_fail" ), //12 - fail alert?
                    rs.getString( "local_remote" ), //13 - database (local|remote)
                    rs.getString( "alert_type" )  //14 - alert_type (normal|info)
                } );
            }

            for ( int x = 0; x < v.size(); x++ )
            {
                
                String[] a = ( String[] )v.get( x );

                //We need the previous status for this alert id
                int prev_status = 0;
                prev_stmt.setInt( 1, new Integer( a[0] ) );
                ResultSet prev_rs = prev_stmt.executeQuery();
                while ( prev_rs.next() )
                {
                    prev_status = prev_rs.getInt( 1 );
                }

                int status = 0; //status of alert -1 = error, 0 = success, 1 = alert raised
                String result = "";
                Double threshold = new Double( a[3] );
                Double returnval = new Double( 0 );
                String sql = a[7];
                // Only param4 exactly "Y" turns a query failure into a raised alert; null or any
                // other value counts as an error.
                String alert_onfail_var = a[12];
                alert_onfail = false;
                if ( alert_onfail_var != null )
                {
                    if ( alert_onfail_var.equals( "Y" ) )
                    {
                        alert_onfail = true;
                    }
                }
                String alert_type = a[14];
                
                
                Connection rem_conn = null;
                Statement rem_stmt = null;
                try
                {
                    // local_remote defaults to "remote" in the query. "local" opens a second
                    // connection with the monitoring settings. Otherwise the server's driver is
                    // loaded and its connection string used; null values there throw and are
                    // handled by the catch below.
                    if ( a[13].equals( "local" ) ) {
                        rem_conn = DriverManager.getConnection( pwURL, pwUsername, pwPassword );
                    } else {
                        Class.forName( a[11] );
                        rem_conn = DriverManager.getConnection( a[8], a[9], a[10] );
                    }
                    rem_stmt = rem_conn.createStatement();
                    ResultSet rem_rs = rem_stmt.executeQuery( sql );

                    ResultSetMetaData rsmd = rem_rs.getMetaData();
                    int columnsNumber = rsmd.getColumnCount();

                    while ( rem_rs.next() )
                    {
                        // SINGLE_VALUE reads only the first column of the first row, then breaks.
                        // ASC raises above the threshold and DESC below it; threshold 100 and
                        // value 120 gives 1 for ASC. No rows leaves status 0 and returnval 0. A
                        // SQL NULL reads as 0.0.
                        if ( a[6].equals( "SINGLE_VALUE" ) )
                        {
                            returnval = rem_rs.getDouble( 1 );

                            if ( a[4].equals( "ASC" ) )
                            {
                                if ( returnval > threshold ) {
                                    status = 1;
                                } else {
                                    status = 0;
                                }
                            }
                            else if ( a[4].equals( "DESC" ) )
                            {
                                if ( returnval < threshold ) {
                                    status = 1;
                                } else {
                                    status = 0;
                                }
                            }
                            break;
                        } else if ( a[6].equals( "NAME_VALUE" ) ) {

                            status = 1;
                            returnval++;

                            for ( int z = 1; z < columnsNumber+1; z++ )
                            {
                                result += rem_rs.getString( z ) + "&nbsp;";
                            }
                            result += "<br>";
                        } else if ( a[6].equals( "DIFF_RESULTS" ) ) {
                            for ( int z = 1; z < columnsNumber+1; z++ )
                            {
                                result += rem_rs.getString( z ) + ",";
                            }
                            result = Utils.removeTrailComma( result );
                            result += "\n";
                        }
                    }

                    rem_rs.close();
                    rem_stmt.close();
                } catch ( Exception e ) {
                    // A failure while connecting, querying or reading gives status 1 when
                    // alert_onfail is set and -1 otherwise. result becomes the exception text,
                    // discarding rows already read, while returnval keeps any value already set.
                    if ( alert_onfail ) {
                        status = 1;
                    } else {
                        status = -1;
                    }
                    result = e.toString();
                } finally {
                    // Closes the per-definition connection on every path, including the second
                    // connection opened for "local".
                    JDBCUtils.closeConnection( rem_conn );
                }
                
                // Stores the current text in _1/_2 files named by id plus hostname and diffs them
                // as the CMD task does: the first run or an unchanged result records empty text.
                // After a query failure the exception text is the text stored and compared.
                if ( a[6].equals( "DIFF_RESULTS" ) )
                {
                    String pathsep = System.getProperty("file.separator");
                    String dir = System.getProperty( "catalina.home" );
                    String file1 = dir + pathsep + ".." + pathsep + "agent" + pathsep + "tmp" + pathsep + a[0] + a[1] + "_1.txt";
                    String file2 = dir + pathsep + ".." + pathsep + "agent" + pathsep + "tmp" + pathsep + a[0] + a[1] + "_2.txt";
                    try {
                        String current_result = result;
                        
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
                                status = 1;
                                result += diff_result[ xx ] + "\n";
                            }
                        }
                        out = new BufferedWriter( new FileWriter( file1 ) );
                        out.write( current_result );
                        out.close();
                    } catch ( IOException io ) {
                        io.printStackTrace();
                    }
                }
                
                // info and info_email override every computed status, including failure statuses,
                // with -2 and -3.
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
                // Rows with -2/-3 are marked DO_NOT_SEND for SNMP traps; all others are marked
                // NOT_SENT.
                if(status == -2 || status == -3) {
                    sendSNMPTrap = SNMP_TRAP_ACTIONED_VALUES.DO_NOT_SEND.getValue();
                } else {
                    sendSNMPTrap = SNMP_TRAP_ACTIONED_VALUES.NOT_SENT.getValue();
                }
                alert_history_stmt.setString( 6, sendSNMPTrap );
                // returnval holds the single value, the row count for NAME_VALUE, or 0.
                alert_history_stmt.executeUpdate();
                
            }
            alert_stmt.close();
        }
        catch( Exception e )
        {
            // An exception here, for example a non-numeric threshold or alert id, ends the run for
            // all remaining definitions.
            System.out.println( "Error from customTask Alert Runner!! [" + e.toString() + "]" );
            e.printStackTrace();
        } 
        finally
        {
            // Closes the main connection whether run() finished or failed.
            JDBCUtils.closeConnection( con );
        }
    }
}
