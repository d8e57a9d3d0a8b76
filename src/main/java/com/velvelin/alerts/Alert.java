/*
 * Runs the alert checks: each opens its own connection to the repository named in Global, runs one
 * query or command for a server, and returns an alertReturn holding a breach flag and the text for
 * the message. Most checks aggregate rows whose timeslice lies within the last interval minutes
 * and flag a breach when the value is strictly above the threshold. Some checks also connect to
 * the monitored server with the login stored in monitoredservers, whose password is decrypted in
 * SQL with the shared secret. Other checks run an SSH command, purge old rows while logging each
 * table's count, or fetch a URL.
 */
package com.velvelin.alerts;

import com.velvelin.ssh.SSHConnection;
import com.velvelin.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

/**
 * The alerts of the alert command line (alerts.java). Each reads the repository set in Global
 * and returns whether its threshold is breached and the text shown in the e-mail.
 */
public class Alert
{
	// functionType / alertValueType words, in the order the aggregate queries select them
	private static final List<String> FUNCTIONS = Arrays.asList( "AVG", "MIN", "MAX", "SUM" );

	/**
	 * Loads the driver class named in Global, then opens a new connection; every caller closes it
	 * in a try-with-resources block.
	 */
	private static Connection repository( ) throws Exception
	{
		Class.forName( Global.pwDriverName );
		return DriverManager.getConnection( Global.pwUrl, Global.pwUsername, Global.pwPassword );
	}

	// the monitored server's own connection, with its monitoredservers login (as customTask's remote alerts)
	private static Connection monitored( Connection con, String server ) throws Exception
	{
		// With no matching server row, rs.next() is false and the getString calls that follow
		// throw an SQLException.
		ResultSet rs = query( con, "select connectionstring, username, AES_DECRYPT( password, ? ) as password, drivername from monitoredservers where servername = ?", Utils.getSharedSecret( ), server );
		rs.next( );
		// The driver class comes from the server's own row, so the monitored database can use a
		// different driver from the repository.
		Class.forName( rs.getString( "drivername" ) );
		return DriverManager.getConnection( rs.getString( "connectionstring" ), rs.getString( "username" ), rs.getString( "password" ) );
	}

	/**
	 * Binds the parameters in order to placeholders 1..n; setObject takes both the String and int
	 * values the callers pass.
	 */
	private static ResultSet query( Connection con, String sql, Object... params ) throws Exception
	{
		PreparedStatement ps = con.prepareStatement( sql );
		for ( int i = 0; i < params.length; i++ )
		{
			ps.setObject( i + 1, params[i] );
		}
		return ps.executeQuery( );
	}

	// one aggregate row; the value in column is compared with the threshold
	private static alertReturn overThreshold( String text, double threshold, int column, String sql, Object... params ) throws Exception
	{
		// Only the first row is read, which is enough because every query passed here aggregates
		// without GROUP BY and so returns exactly one row.
		alertReturn ar = new alertReturn( );
		try ( Connection con = repository( ) )
		{
			ResultSet rs = query( con, sql, params );
			rs.next( );
			// The comparison is strict: with threshold 80, a value of 85.5 breaches and a value of
			// 80 does not. An empty window gives a SQL NULL, which getDouble reads as 0.
			ar.breach = rs.getDouble( column ) > threshold;
			ar.returnValue = text + rs.getDouble( column );
		}
		return ar;
	}

	public static alertReturn velvelinCPU( String server, int interval, double threshold ) throws Exception
	{
		// Busy CPU is 100 minus idle_cpu. Interval 15 is bound into "interval -? minute", keeping
		// timeslices from the last 15 minutes.
		return overThreshold( "Average CPU busy (%) of " + server + " over " + interval + " minutes: ", threshold, 1,
				"select avg(100-idle_cpu) from os_stats where host = ? and timeslice > date_add( current_timestamp, interval -? minute )", server, interval );
	}

	public static alertReturn velvelinStatisticAlert( String server, int interval, String statName, String functionType, double threshold ) throws Exception
	{
		// The column follows FUNCTIONS: MIN has index 1, so column 2, which is
		// min(s.statistic_value). The word must be one of the four.
		return overThreshold( functionType + " of " + statName + " on " + server + " over " + interval + " minutes: ", threshold, FUNCTIONS.indexOf( functionType ) + 1,
				"select avg(s.statistic_value), min(s.statistic_value), max(s.statistic_value), sum(s.statistic_value) from statistics s, statistic_type st "
				+ "where s.statistic_id = st.id and st.statistic_name = ? and s.host = ? and s.timeslice > date_add( current_timestamp(), interval -? minute )", statName, server, interval );
	}

	/**
	 * Sums every matching row of the listed statistic names together, with no per-name split.
	 */
	public static alertReturn velvelinExecuteCountAlert( String server, int interval, double threshold ) throws Exception
	{
		// the execution statistics baselineTask counts
		return overThreshold( "Executions on " + server + " over " + interval + " minutes: ", threshold, 1,
				"select sum(s.statistic_value) from statistics s, statistic_type st where s.statistic_id = st.id and s.host = ? and s.timeslice > date_add( current_timestamp(), interval -? minute ) "
				+ "and st.statistic_name in ( 'Com_insert', 'Com_update', 'Com_delete', 'Com_select', 'execute count', 'Transactions/sec', 'xacts', 'RequestsReceived', 'DYNAMIC_SQL_STMTS', 'STATIC_SQL_STMTS', 'Execute' )", server, interval );
	}

	public static alertReturn velvelinTimeAlert( String server, int interval, double threshold, String alertValueType ) throws Exception
	{
		// Uses the same AVG/MIN/MAX/SUM column mapping as velvelinStatisticAlert, applied to
		// activity.wait_time.
		return overThreshold( alertValueType + " of database time on " + server + " over " + interval + " minutes: ", threshold, FUNCTIONS.indexOf( alertValueType ) + 1,
				"select avg(wait_time), min(wait_time), max(wait_time), sum(wait_time) from activity where host = ? and timeslice > date_add( current_timestamp(), interval -? minute )", server, interval );
	}

	public static alertReturn velvelinWaitTimeAlert( String server, int interval, double threshold ) throws Exception
	{
		alertReturn ar = new alertReturn( );
		double total = 0;
		String top = "";
		try ( Connection con = repository( ) )
		{
			// Rows come sorted by summed wait, largest first, so the first rows read are the
			// heaviest events.
			ResultSet rs = query( con, "select wait_event, sum(wait_time) from sql_wait where host = ? and timeslice > date_add( current_timestamp(), interval -? minute ) group by wait_event order by 2 desc", server, interval );
			for ( int i = 0; rs.next( ); i++ )
			{
				// The total adds up every event, not only the ones listed. With 7 events the total
				// covers all 7 and the text shows 5.
				total += rs.getDouble( 2 );
				// Only rows 0 through 4 go into the top list.
				if ( i < 5 )
				{
					top += rs.getString( 1 ) + Global.sep + rs.getDouble( 2 ) + Global.lineBreak;
				}
			}
		}
		// With no rows the total stays 0 and the top list stays empty.
		ar.breach = total > threshold;
		ar.returnValue = "Total wait time on " + server + " over " + interval + " minutes: " + total + Global.lineBreak + "Top wait events:" + Global.lineBreak + top;
		return ar;
	}

	/**
	 * Groups by sql_id and keeps a statement only when all three minimums hold. For example, 250
	 * executions with cpu_time 5000 gives cpu/exe 20, which passes only if cpuExe is 20 or less.
	 * The result is sorted by cpu per execution, highest first.
	 */
	public static alertReturn velvelinMissingSQL( String server, int interval, int exe, int cpuExe, int elaExe, boolean run ) throws Exception
	{
		// run: only the statements whose text the agent never captured (missing from sql_statements)
		alertReturn ar = new alertReturn( );
		try ( Connection con = repository( ) )
		{
			// The run clause has no placeholder, so the bind order server, interval, exe, cpuExe,
			// elaExe is the same with or without it.
			ResultSet rs = query( con, "select sql_id, sum(executions), sum(cpu_time)/sum(executions), sum(elapsed_time)/sum(executions) from sql_stats "
					+ "where host = ? and timeslice > date_add( current_timestamp(), interval -? minute ) "
					+ ( run ? "and sql_id not in ( select sql_id from sql_statements where sql_id is not null ) " : "" )
					+ "group by sql_id having sum(executions) >= ? and sum(cpu_time)/sum(executions) >= ? and sum(elapsed_time)/sum(executions) >= ? order by 3 desc",
					server, interval, exe, cpuExe, elaExe );
			// The header line is always written, even when no statement qualifies.
			ar.returnValue = "sql_id" + Global.sep + "executions" + Global.sep + "cpu/exe" + Global.sep + "elapsed/exe" + Global.lineBreak;
			while ( rs.next( ) )
			{
				// A breach is set as soon as one statement qualifies.
				ar.breach = true;
				ar.returnValue += rs.getString( 1 ) + Global.sep + rs.getLong( 2 ) + Global.sep + rs.getDouble( 3 ) + Global.sep + rs.getDouble( 4 ) + Global.lineBreak;
			}
		}
		return ar;
	}

	/**
	 * This method never sets the breach flag; its text lists each table with the number of rows
	 * deleted.
	 */
	public static alertReturn velvelinPurge( String server, int interval ) throws Exception
	{
		// the host's rows of the tables purgeTask purges, older than interval days
		alertReturn ar = new alertReturn( );
		// All twelve tables are purged in this order, each with the same host, age and keep=0
		// filter.
		String[] tables = { "activity", "statistics", "sql_wait", "os_stats", "sql_stats", "session_wait", "fileio_stats", "storage_stats", "interface_stats", "aggr_stats", "vfiler_stats", "server_stats" };
		try ( Connection con = repository( ) )
		{
			PreparedStatement history = con.prepareStatement( "insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), ?, ? )" );
			for ( String table : tables )
			{
				// The table name is concatenated because a placeholder cannot name a table; the
				// names come only from the fixed array.
				PreparedStatement ps = con.prepareStatement( "delete from " + table + " where host = ? and timeslice < date_add( current_timestamp(), interval -? day ) and keep=0" );
				ps.setString( 1, server );
				ps.setInt( 2, interval );
				// One purge_history row is written per table, including tables where the count is
				// 0.
				int rc = ps.executeUpdate( );
				history.setString( 1, table );
				history.setInt( 2, rc );
				history.executeUpdate( );
				ar.returnValue += table + Global.sep + rc + Global.lineBreak;
			}
		}
		return ar;
	}

	/**
	 * The query's two AES_DECRYPT placeholders each need the shared secret, so it is bound twice
	 * before the server name.
	 */
	public static alertReturn runSimpleSSH( String server, String sshComm, double threshold ) throws Exception
	{
		alertReturn ar = new alertReturn( );
		try ( Connection con = repository( ) )
		{
			// the login cmdTask uses: the device login for SERVER and NETAPP, the OS login otherwise
			ResultSet rs = query( con, "select dbtype, hostname, username, AES_DECRYPT( password, ? ) as password, oshostname, osusername, AES_DECRYPT( ospassword, ? ) as ospassword, osport "
					+ "from monitoredservers where servername = ?", Utils.getSharedSecret( ), Utils.getSharedSecret( ), server );
			rs.next( );
			// The prefix picks either hostname/username/password or
			// oshostname/osusername/ospassword; the port is always osport.
			String os = rs.getString( "dbtype" ).equals( "SERVER" ) || rs.getString( "dbtype" ).equals( "NETAPP" ) ? "" : "os";
			SSHConnection c = new SSHConnection( rs.getString( os + "hostname" ), rs.getString( os + "username" ), rs.getString( os + "password" ), rs.getInt( "osport" ) );
			// Trimming makes the numeric and empty tests ignore surrounding whitespace and
			// newlines. For example, "42\n" becomes "42", which breaches a threshold of 40. Empty
			// output is no breach, and text such as "disk full" is a breach.
			String output = c.executeCommand( sshComm ).trim( );
			c.closeSSHConnection( );
			// a number is compared with the threshold, any other output is a breach (cmdTask's SINGLE_VALUE and plain modes)
			ar.breach = Utils.isNumeric( output ) ? Double.parseDouble( output ) > threshold : !output.equals( "" );
			ar.returnValue = "Output of [" + sshComm + "] on " + server + ":" + Global.lineBreak + output;
		}
		return ar;
	}

	public static alertReturn slaveStatus( String server, boolean restartSlave ) throws Exception
	{
		// The defaults hold when SHOW SLAVE STATUS returns no row, so a server that is not a
		// replica is reported as a breach.
		alertReturn ar = new alertReturn( );
		ar.breach = true;
		ar.returnValue = server + " is not a replica.";
		// The repository connection opens first because monitored() reads the login through it;
		// the two are closed in reverse order.
		try ( Connection con = repository( ); Connection db = monitored( con, server ) )
		{
			ResultSet rs = db.createStatement( ).executeQuery( "SHOW SLAVE STATUS" );
			if ( rs.next( ) )
			{
				// Putting the literal first means a null status also counts as not running.
				ar.breach = !"Yes".equals( rs.getString( "Slave_IO_Running" ) ) || !"Yes".equals( rs.getString( "Slave_SQL_Running" ) );
				ar.returnValue = "";
				for ( String column : new String[] { "Master_Host", "Slave_IO_Running", "Slave_SQL_Running", "Last_IO_Error", "Last_SQL_Error" } )
				{
					ar.returnValue += column + Global.sep + rs.getString( column ) + Global.lineBreak;
				}
				if ( ar.breach && restartSlave )
				{
					// START SLAVE is issued only on a breach when restartSlave is set; the status
					// is not read again afterwards.
					db.createStatement( ).execute( "START SLAVE" );
					ar.returnValue += "START SLAVE run.";
				}
			}
		}
		return ar;
	}

	public static alertReturn velvelinDBQueryAlert( String server, double threshold, String query, String db ) throws Exception
	{
		// db local: the repository, otherwise the monitored server (as customTask)
		alertReturn ar = new alertReturn( );
		// When db is "local" the remote resource is null, and try-with-resources skips closing a
		// null resource.
		try ( Connection con = repository( ); Connection remote = db.equals( "local" ) ? null : monitored( con, server ) )
		{
			ResultSet rs = ( remote == null ? con : remote ).createStatement( ).executeQuery( query );
			int columns = rs.getMetaData( ).getColumnCount( );
			while ( rs.next( ) )
			{
				// Only the first column is compared, and any single row above the threshold makes
				// the result a breach. For example, rows (5, a) and (12, b) with threshold 10
				// breach on the second row.
				ar.breach = ar.breach || rs.getDouble( 1 ) > threshold;
				for ( int i = 1; i <= columns; i++ )
				{
					// Columns are joined with Global.sep, and each row ends with Global.lineBreak.
					ar.returnValue += rs.getString( i ) + ( i < columns ? Global.sep : Global.lineBreak );
				}
			}
		}
		return ar;
	}

	public static alertReturn checkURL( String url )
	{
		return checkURLTask.checkURL( url );
	}

	public static alertReturn checkURL( String url, String checkString )
	{
		// The content check runs only when the plain URL check has passed, and it fetches the page
		// a second time.
		alertReturn ar = checkURL( url );
		if ( !ar.breach )
		{
			try ( InputStream in = new URL( url ).openStream( ) )
			{
				// The body is decoded with the platform default charset before the substring
				// search.
				if ( new String( in.readAllBytes( ) ).indexOf( checkString ) == -1 )
				{
					ar.breach = true;
					ar.returnValue = "Web page [" + url + "] does not contain [" + checkString + "].";
				}
			} catch ( IOException ioe )
			{
				// Any read failure counts as a breach and replaces the message.
				ar.breach = true;
				ar.returnValue = "Could not access web page for [" + url + "].";
			}
		}
		return ar;
	}
}
