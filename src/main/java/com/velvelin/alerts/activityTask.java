/*
 * Evaluates each ACTIVITY alert due this minute by summing the host's recent wait time, comparing
 * it with the alert's threshold, and writing the outcome to alert_history. Due definitions are
 * those whose cron value divides the current minute; they are first buffered in memory. For each
 * one, the run then reads the latest stored status, sums activity.wait_time for the host over the
 * last cron minutes, and picks a status from param1. It inserts one history row holding the new
 * status, the summed value and the previous status. Each run opens its own connection and closes
 * it in the finally block.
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

/**
 * Runs the ACTIVITY alerts whose cron minute matches the current minute and
 * compares the summed wait time for the host over the last "cron" minutes
 * against the alert threshold.
 * 
 */
public class activityTask implements Runnable
{
	/**
	 * Connection settings given to the constructor; every run opens a fresh connection with them.
	 */
	private String		pwURL			= "";
	private String		pwUsername		= "";
	private String		pwPassword		= "";
	private String		pwDriverName	= "";

	public activityTask( String pwURL, String pwUsername, String pwPassword, String pwDriverName )
	{

		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;

		Date dNow = new Date( );
		System.out.println( "Starting activityTask Alert Runner [ " + dNow.toString( ) + " ]" );

	}

	public void run( )
	{

		Connection con = null;
		try
		{

			Class.forName( this.pwDriverName );
			con = DriverManager.getConnection( this.pwURL, this.pwUsername, this.pwPassword );
			Statement stmt = con.createStatement( );
			String s = "", id = "", last_executed = "";
			Date dateLast = null;
			// holds alert definition
			Vector<String[]> v1 = new Vector<String[]>( );
			Statement stmt1 = con.createStatement( );
			// rundate comes from the database clock, and actioned always starts at 0; prev_status
			// carries the last stored status so a change of state can be seen in one row.
			PreparedStatement pstmt1 =
				con.prepareStatement("insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, prev_status ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ? )");
			// Ordering by rundate descending with limit 1 yields the most recent status; with no
			// history, previousStatus stays 0.
			PreparedStatement pstmt2 = con.prepareStatement("select status from alert_history where alert_id = ? order by rundate desc limit 1");
			// The minute interval is bound to the alert's cron value, so the lookback matches its
			// period: cron 5 sums the last 5 minutes of wait_time.
			PreparedStatement pstmt3 = con.prepareStatement
			(
				"select sum( wait_time ) " +
				"from   activity " +
				"where  host=? " +
				"and    timeslice > date_add(current_timestamp(), interval -? minute)"
			);

			// FIRST, we check to see if there are activityTask alerts
			ResultSet rs = stmt1.executeQuery
			(
				"select id, hostname, cron, threshold, param1, param2, param3 " +
				"from   alert_definitions " +
				"where  alertType = 'ACTIVITY' " +
				"AND    minute(current_timestamp()) mod cron = 0"
			);
			// Definitions are copied out as strings so this result set is fully read before the
			// per-alert queries run: index 0 id, 1 hostname, 2 cron, 3 threshold, 4 param1.
			while ( rs.next( ) )
			{

				v1.add
				(
					new String[]
					{
						 rs.getString("id")
						,rs.getString("hostname")
						,rs.getString("cron")
						,rs.getString("threshold")
						,rs.getString("param1")
						,rs.getString("param2")
						,rs.getString("param3")
					}
				);

			}

			Date d1 = new Date( );
			if ( v1.size( ) != 0 )
			{

				if ( d1.getSeconds( ) == 0 )
				{

					// sleep for 5 seconds before reading the activity
					Thread.sleep( 5000 );

					Date d2 = new Date( );

				}

			}

			for ( int i = 0; i < v1.size( ); i++ )
			{

				int previousStatus = 0;
				int alertStatus = 0;
				String[] alertDetails = v1.get( i );

				// A non-numeric id throws NumberFormatException, which ends the whole run through
				// the outer catch.
				pstmt2.setInt( 1, new Integer( alertDetails[0] ) );
				ResultSet rs2 = pstmt2.executeQuery( );
				while ( rs2.next( ) )
				{

					previousStatus = rs2.getInt( 1 );

				}

				pstmt3.setString( 1, alertDetails[1] );
				pstmt3.setString( 2, alertDetails[2] );
				ResultSet rs1 = pstmt3.executeQuery( );
				// The sum aggregate returns a single row, whose value is SQL NULL when the window
				// holds no activity rows.
				while ( rs1.next( ) )
				{

					String returnValue = "";
					alertStatus = 0;

					// A NULL sum marks status -1; getDouble returns 0 for SQL NULL, so 0 is
					// recorded as the value.
					if ( rs1.getString( 1 ) == null )
					{
						alertStatus = -1;
					}

					Double threshold = new Double( alertDetails[3] );
					Double thisValue = rs1.getDouble( 1 );

					// "ASC" breaches above the threshold (threshold 100, sum 150 gives 1) and
					// "DESC" breaches below it; any other param1 leaves status 0, or -1 for a NULL
					// sum.
					if ( alertDetails[4].equals( "ASC" ) )
					{
						if ( alertStatus != -1 )
						{
							if ( thisValue > threshold )
							{
								alertStatus = 1;
							} else
							{
								alertStatus = 0;
							}
						}

					} else if ( alertDetails[4].equals( "DESC" ) )
					{
						if ( alertStatus != -1 )
						{
							if ( thisValue < threshold )
							{
								alertStatus = 1;
							} else
							{
								alertStatus = 0;
							}
						}
					}

					// alertDetails[0] is parsed again here so the history row is keyed to the same
					// alert id that was used for the status lookup.
					pstmt1.setInt( 1, new Integer( alertDetails[0] ) );
					pstmt1.setInt( 2, alertStatus );
					pstmt1.setDouble( 3, thisValue );
					// return_details is always stored as a single space.
					pstmt1.setString( 4, " " );
					pstmt1.setInt( 5, previousStatus );
					pstmt1.executeUpdate( );
				}

			}

			stmt1.close( );
		} catch ( Exception ex )
		{
			System.out.println( "Error from activityTask Alert Runner!!" );
			ex.printStackTrace( );
		} finally
		{
			// The connection is closed even when any step above throws.
			JDBCUtils.closeConnection( con );
		}
	}

}
