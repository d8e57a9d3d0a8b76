/*
 * Writes one activity_baseline row per host, summarising that host's recent wait time, executions
 * and CPU. After a short pause, it reads the last gLastNSecs seconds from three repository queries
 * into a map of host to {wait_time, executions, cpu}. Only hosts with activity rows enter the map;
 * execution and CPU figures fill in later slots and otherwise stay "0". Each host's array is then
 * inserted with a database-stamped timeslice.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/*
 *  Aggregates the wait time, executions and CPU per host across the
 *  VelveLin Repository into the activity_baseline table.
 * 
 */
public class baselineTask implements Runnable
{
	private String		pwURL			= "";
	private String		pwUsername		= "";
	private String		pwPassword		= "";
	private String		pwDriverName	= "";
	/**
	 * The lookback in seconds; the constructor adds sleepTime, giving a window of 300 + 20 = 320
	 * seconds.
	 */
	private int 		gLastNSecs		= 300;
	private int sleepTime = 20;		// in ms

	public baselineTask( String pwURL, String pwUsername, String pwPassword, String pwDriverName )
	{

		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;

		this.gLastNSecs += this.sleepTime;

		Date dNow = new Date( );
		System.out.println( "Starting baselineTask Alert Runner [ " + dNow.toString( ) + " ] Aggregation: " + this.gLastNSecs + " secs");

	}

	public void run( )
	{

		Connection con = null;
		try
		{

			// short pause before aggregating
			Thread.sleep(this.sleepTime);
			Class.forName( this.pwDriverName );
			con = DriverManager.getConnection( this.pwURL, this.pwUsername, this.pwPassword );
			Statement stmt = con.createStatement( );
			String s = "", id = "", last_executed = "";
			Date dateLast = null;

			PreparedStatement pstmt = con.prepareStatement("insert into activity_baseline ( timeslice, host, wait_time, executions, cpu ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ? )");

			// host -> { wait_time, executions, cpu }
		    HashMap hm2 = new HashMap();
			String thisElapsed = "1";
			String thisCPU = "1";


			// get the wait times per host
			ResultSet rs6 = stmt.executeQuery("select host, sum(wait_time) as wait_time from activity where timeslice > date_add(current_timestamp(), interval -" + this.gLastNSecs + " second) " +
			"group by host");
			// The wait-time query fixes the host set, and each host starts as {wait_time, "0",
			// "0"}.
			while ( rs6.next())
			{
			    String[] statTypes = new String[] { rs6.getString("wait_time"), "0", "0" };
			    hm2.put(rs6.getString("host"),statTypes);
			}

			// Counts from every listed statistic name are added together per host, giving a single
			// execution figure per host.
			rs6 = stmt.executeQuery
			(
					  "select host, sum(s.statistic_value) as exe FROM statistics s, statistic_type st "
					+ "WHERE s.statistic_id = st.id AND s.timeslice > date_add(current_timestamp(), interval -" + this.gLastNSecs + " second) "
					+ "AND st.statistic_name in ( 'Com_insert', 'Com_update', 'Com_delete', 'Com_select', 'execute count', 'Transactions/sec', 'xacts', 'RequestsReceived', 'DYNAMIC_SQL_STMTS', 'STATIC_SQL_STMTS', 'Execute' ) group by host"
			);
			// go thru for the execute info and populate the calc stash
			while ( rs6.next())
			{
			    // Hosts with statistics but no activity rows are skipped, so they get no baseline
			    // row.
			    if ( hm2.containsKey( rs6.getString("host") ) )
			    {
			    	String[] statTypes = (String[])hm2.get(rs6.getString("host"));
			    	statTypes[1] = rs6.getString("exe");
			    	hm2.put(rs6.getString("host"),statTypes);
			    }
			}

			// get the average CPU per host
			rs6 = stmt.executeQuery("select host, avg(100-idle_cpu) as cpu from os_stats where timeslice > date_add(current_timestamp(), interval -" + this.gLastNSecs + " second) group by host");
			// go thru for the CPU info and populate the calc stash
			while ( rs6.next())
			{
			    // CPU is the average of 100 minus idle_cpu: idle readings of 70 and 90 give 30 and
			    // 10, so the average is 20.
			    if ( hm2.containsKey( rs6.getString("host") ) )
			    {
			    	String[] statTypes = (String[])hm2.get(rs6.getString("host"));
			    	statTypes[2] = rs6.getString("cpu");
			    	hm2.put(rs6.getString("host"),statTypes);
			    }
			}

			// A single insert runs per map entry, with all three figures bound as strings.
			Set set = hm2.keySet();
		    Iterator hmi = set.iterator();
		    // for all items in the hash map
		    while (hmi.hasNext())
		    {
		      Object key = hmi.next();
			  String[] statTypes = (String[])hm2.get(key);

				pstmt.setString(1,key.toString());
				pstmt.setString(2,statTypes[0]);
				pstmt.setString(3,statTypes[1]);
				pstmt.setString(4,statTypes[2]);
				pstmt.executeUpdate();

		    }

			stmt.close( );
		} catch ( Exception ex )
		{
			System.out.println( "Error from baselineTask Alert Runner!!" );
			ex.printStackTrace( );
		} finally
		{
			// The connection is closed even when a query or insert throws.
			JDBCUtils.closeConnection( con );
		}
	}

}
