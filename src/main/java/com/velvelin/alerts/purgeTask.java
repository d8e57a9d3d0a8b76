/*
 * Deletes repository data older than a configured number of days and logs each deletion count in
 * purge_history. run() reads purge_config, then walks a fixed list of tables, calling
 * purgeOlderThan with the retention value and inserting a history row with the returned count.
 * Alert definitions whose host is no longer monitored are also removed. When the configuration
 * enables it, sql_statements rows no longer referenced by activity are dropped too. The first
 * failure outside that last step stops all later purges for the run.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class purgeTask implements Runnable {
	
    private String pwURL = "";
    private String pwUsername = "";
    private String pwPassword = "";
    private String pwDriverName = "";

	public purgeTask(String pwURL, String pwUsername, String pwPassword, String pwDriverName ) {
		
		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;
		
		Date d = new Date();
		
		System.out.println("Starting PurgeTask [ " + d.toString() + " ]");
		
		System.out.println( pwURL + ":" + pwUsername + ":********:" + pwDriverName);
	
	}
    		

	@Override
	public void run() {
		
		Connection con = null;
		try {

        	Class.forName( this.pwDriverName );
            con = DriverManager.getConnection( this.pwURL, this.pwUsername, this.pwPassword);
            Statement s = con.createStatement();
            
            String username = "";
			Object passwordRAW = null;
			int rc = 0;
			// Defaults used when purge_config has no rows: keep 365 days and skip the
			// sql_statements purge.
			String retention = "365";
			int purge_sql = 0;
			
			// Get Purge Configuration
			ResultSet pc = s.executeQuery( "select retention, purge_sql_boo from purge_config");
			// With several config rows, retention comes from the last row read, while purge_sql is
			// set if any row enables it.
			while( pc.next() ) {
				retention = pc.getString( "retention" );
				if( pc.getInt("purge_sql_boo") == 1 ) {
					purge_sql = 1;
				}
			}
			
			System.out.println("Purging after " + retention + " days");
			
			// activity
			rc = purgeOlderThan( con, "delete from activity WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			// Only rows with keep=0 are eligible, so flagged samples survive any retention; e.g.
			// retention 30 removes unflagged rows older than 30 days, and that count is logged
			// before rc is overwritten by the insert's own count.
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'activity', "+rc+" )");
			
			// statistics
			rc = purgeOlderThan( con, "delete from statistics WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'statistics', "+rc+" )");
			
			// sql_wait
			rc = purgeOlderThan( con, "delete from sql_wait WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'sql_wait', "+rc+" )");
			
			// os_stats
			rc = purgeOlderThan( con, "delete from os_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'os_stats', "+rc+" )");
			
			// sql_stats
			rc = purgeOlderThan( con, "delete from sql_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'sql_stats', "+rc+" )");
			
			// session_wait
			rc = purgeOlderThan( con, "delete from session_wait WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'session_wait', "+rc+" )");
			
			// fileio_stats
			rc = purgeOlderThan( con, "delete from fileio_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'fileio_stats', "+rc+" )");
			
			// storage_stats
			rc = purgeOlderThan( con, "delete from storage_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'storage_stats', "+rc+" )");
			
			// interface_stats
			rc = purgeOlderThan( con, "delete from interface_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'interface_stats', "+rc+" )");
			
			// aggr_stats
			rc = purgeOlderThan( con, "delete from aggr_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'aggr_stats', "+rc+" )");
			
			// vfiler_stats
			rc = purgeOlderThan( con, "delete from vfiler_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'vfiler_stats', "+rc+" )");
			
			// server_stats
			rc = purgeOlderThan( con, "delete from server_stats WHERE \ttimeslice < date_add( current_timestamp(), interval -? day ) and keep=0", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'server_stats', "+rc+" )");
			
			// alert_history
			rc = purgeOlderThan( con, "delete from alert_history where rundate < date_add( current_timestamp(), interval -? day )", retention );
			// The alert_history delete has no keep filter, so every run older than the retention
			// is removed.
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'alert_history', "+rc+" )");	
			
			// alert_definitions
			rc = s.executeUpdate("delete from alert_definitions where hostname not in ( select distinct servername from monitoredservers ) AND hostname != 'ALL'");
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'alert_definitions', "+rc+" )");	
			
			// purge_history
			rc = purgeOlderThan( con, "delete from purge_history WHERE \ttimeslice < date_add( current_timestamp(), interval -? day )", retention );
			rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'purge_history', "+rc+" )");
			
			// Special Delete Statements
			if( purge_sql != 0 ) {
				try {
					ResultSet sql_stmt_list = s.executeQuery( "select distinct sql_id from activity" );
					// The emptiness check matters: with no activity rows, NOT IN over an empty set
					// would match, and delete, every sql_statements row.
					boolean hasActivity = sql_stmt_list.next();
					sql_stmt_list.close();
					if( hasActivity ) {
						rc = s.executeUpdate( "delete from sql_statements where id not in( select distinct sql_id from activity )" );
						rc = s.executeUpdate("insert into purge_history( timeslice, table_name, rows_deleted ) values( CURRENT_TIMESTAMP(), 'sql_statements', "+rc+" )");
					}
				} catch(Exception e ) {
					// A failure in this step is logged and leaves the purges already done in
					// place.
					System.out.println( "Error in SQL_PURGE " + e.toString() );
					e.printStackTrace();
				}
			}
			
			s.close();
			
		} catch(Exception e) {
			System.out.println( "Error in purgeTask() ["+e.toString()+"]");
			e.printStackTrace();
		} finally {
			JDBCUtils.closeConnection( con );
		}
		
	}
	
	/**
	 * Binds retention as the single placeholder, the day count in the interval, runs the delete
	 * and returns the rows affected; the statement is closed even when execution throws, and the
	 * SQLException propagates to run().
	 */
	private int purgeOlderThan( Connection con, String sql, String retention ) throws SQLException {
		PreparedStatement ps = con.prepareStatement( sql );
		try {
			ps.setString( 1, retention );
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
}
