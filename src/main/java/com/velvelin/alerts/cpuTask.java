/*
 * Runs the scheduled CPU alerts. It selects the CPU definitions whose cron divides the current
 * minute, then averages busy CPU (100 minus idle_cpu) from os_stats for each definition's host
 * over the last cron minutes. Each result is inserted into alert_history with a status.
 * Definitions are buffered into a Vector before any stats query runs.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class cpuTask implements Runnable
{
    private String pwURL        = "";
    private String pwUsername   = "";
    private String pwPassword   = "";
    private String pwDriverName = "";
    public cpuTask( String url, String username, String password, String drivername )
    {
        this.pwURL        = url;
        this.pwUsername   = username;
        this.pwPassword   = password;
        this.pwDriverName = drivername;
        Date d = new Date();
        System.out.println( "Starting cpuTask Alert Runner [ " + d.toString() + " ]" );
    }
    public void run()
    {   
        Connection con = null;
        try
        {           
            Class.forName( pwDriverName );
            con = DriverManager.getConnection( pwURL, pwUsername, pwPassword );
            Statement stmt = con.createStatement();        
            String query = "";
            String cpu_query = null;
            
            Date date = new Date();
            Vector v = new Vector();
            Statement  alert_stmt = con.createStatement();
            PreparedStatement alert_history_stmt = con.prepareStatement( "insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, prev_status ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ? )" );
            PreparedStatement prev_stmt = con.prepareStatement( "select status from alert_history where alert_id = ? order by rundate desc limit 1" );
            
            // Unlike the CMD and CUSTOM tasks, only the minute-mod-cron rule applies; cron 5 fires
            // at minutes 0, 5, 10, and so on.
            query = "select id, hostname, cron, threshold from alert_definitions where alertType = 'CPU' AND minute(current_timestamp()) mod cron = 0";
            ResultSet rs = alert_stmt.executeQuery( query );
            while ( rs.next() )
            {
                v.add( new String[] { rs.getString( "id" ), rs.getString( "hostname" ), rs.getString( "cron" ), rs.getString( "threshold" ) } );
            }
            
            // Offset by 5 seconds when starting exactly on the minute
            Date now = new Date();
            // The delay applies only when at least one alert is due, and happens once for the
            // whole batch, before any os_stats query.
            if ( v.size() != 0 )
            {
                if ( now.getSeconds() == 0 )
                {
                    Thread.sleep(5000);
                    now = new Date();
                }
            }
            
            // For example, cron 10 with idle_cpu rows 70 and 50 in the last ten minutes gives
            // (30+50)/2 = 40. Without GROUP BY the aggregate always returns one row, so each alert
            // gets exactly one history row.
            cpu_query = "select avg(100-idle_cpu) as avg_cpu from os_stats where host = ? and timeslice > date_add( current_timestamp, interval -? minute )";
            PreparedStatement cpu_stmt = con.prepareStatement( cpu_query );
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

                cpu_stmt.setString( 1, a[1] );
                // The cron value sets the look-back window in minutes.
                cpu_stmt.setString( 2, a[2] );
                rs = cpu_stmt.executeQuery();
                while ( rs.next() )
                {
                    Double threshold = new Double( a[3] );
                    Double avg_cpu = rs.getDouble( "avg_cpu" );
                    int status = 0; //status of alert -1 = error, 0 = success, 1 = alert raised
                    if ( avg_cpu > threshold )
                    {
                        status = 1;
                    }
                    // With no matching stats the average is SQL NULL and getDouble returns 0.0, so
                    // this check marks the row -1 and records 0 as the value.
                    if ( rs.getString( "avg_cpu" ) == null )
                    {
                        status = -1;
                    }

                    alert_history_stmt.setInt( 1, new Integer( a[0] ) );
                    alert_history_stmt.setInt( 2, status );
                    alert_history_stmt.setDouble( 3, avg_cpu );
                    // return_details is a single space, and this insert sets no snmpTrapActioned
                    // column.
                    alert_history_stmt.setString( 4, " " );
                    alert_history_stmt.setInt( 5, prev_status );
                    alert_history_stmt.executeUpdate();

                }
            }
            alert_stmt.close();
        }
        catch( Exception e )
        {
            System.out.println( "Error from cpuTask Alert Runner!!" );
            e.printStackTrace();
        } 
        finally
        {
            JDBCUtils.closeConnection( con );
        }
    }
}
