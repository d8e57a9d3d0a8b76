/*
 * Evaluates statistics alert definitions against recent samples and appends one alert_history row
 * for each result row. run opens its own connection and loads the STATISTICS definitions whose
 * cron value divides the current minute. For each one it reads the last recorded status,
 * aggregates the statistic over the last cron minutes, compares the chosen aggregate with the
 * threshold, and inserts the outcome together with the previous status. Any exception ends the run
 * for all remaining definitions, and the connection is closed in finally.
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
import java.util.Vector;

public class statisticsTask implements Runnable {

	private String pwURL = "";
	private String pwUsername = "";
	private String pwPassword = "";
	private String pwDriverName = "";
	
	public statisticsTask (
			String pwURL,
			String pwUsername,
			String pwPassword,
			String pwDriverName
	) {
		
		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;
		Date now = new Date();
		System.out.println ("Starting statisticsTask Alert Runner [ " + now.toString() + " ]" );
		
	}
	
	public void run () {
		
		Connection connection = null;
		try {
			
			Class.forName( this.pwDriverName );
			connection = DriverManager.getConnection ( this.pwURL, this.pwUsername, this.pwPassword );
			connection.createStatement();
			String query = "";
			PreparedStatement pstmt = null;
			Date now = new Date();
			
			Vector alertDefs = new Vector();
			Statement alertDefsSM = connection.createStatement();
			
			pstmt = connection.prepareStatement 
						("insert into alert_history "
						+ " ( rundate, alert_id, status, return_value, return_details, actioned, prev_status ) "
						+ "values "
						+ "( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ? )"
						);	
			
			PreparedStatement prevPstmt = null;
			// Only the newest history row is read; with no history the loop below leaves
			// prevStatus at 0.
			prevPstmt = connection.prepareStatement ( "select status from alert_history where alert_id = ? order by rundate desc limit 1" ) ;

			PreparedStatement statsPstmt = connection.prepareStatement (
					"select avg(statistic_value), min(statistic_value), max(statistic_value), sum(statistic_value) from statistics where host = ?" +
					" and timeslice > date_add(current_timestamp(), interval -? minute)" +
					" and statistic_id = ?" );

			// A definition fires when the current minute is a multiple of cron. For example, cron
			// 15 fires at minutes 0, 15, 30 and 45, and cron 1 fires every minute.
			query = "select id, hostname, cron, threshold, param1, param2, param3 from alert_definitions where alertType = 'STATISTICS' AND " +
					"minute(current_timestamp()) mod cron = 0";
			ResultSet alertDefsResults = alertDefsSM.executeQuery ( query );
			
			//Load alert definitions.
			while ( alertDefsResults.next() ) {
				// The column order fixes the indexes used below: 0 id, 1 hostname, 2 cron, 3
				// threshold, 4 statistic id, 5 aggregate name, 6 direction.
				alertDefs.add( new String [] {
						alertDefsResults.getString("id"),
						alertDefsResults.getString("hostname"),
						alertDefsResults.getString("cron"),
						alertDefsResults.getString("threshold"),
						alertDefsResults.getString ( "param1" ),
						alertDefsResults.getString ( "param2"),
						alertDefsResults.getString ( "param3"),
						
						
				} ) ;
			}
			now = new Date();
			// When definitions were loaded at second zero of a minute, evaluation waits five
			// seconds before querying statistics.
			if ( alertDefs.size() != 0 && now.getSeconds() == 0 ) {
				Thread.sleep(5000);	
				now = new Date();
			}
			
			for ( int i = 0; i < alertDefs.size(); i++ ) {
				  int prevStatus = 0;
				  String [] frames = (String[])alertDefs.get(i);
				  prevPstmt.setInt( 1, new Integer ( frames[0]) );
				  ResultSet prevResults = prevPstmt.executeQuery();
				  while ( prevResults.next() ) {
				  	prevStatus = prevResults.getInt ( 1 ) ;
				  }
				  
				  statsPstmt.setString ( 1, frames[1] );
				  // The window length in minutes is the cron value, so cron 5 aggregates the last
				  // five minutes.
				  statsPstmt.setString ( 2, frames[2] );
				  statsPstmt.setString ( 3, frames[4] );
				  ResultSet results = statsPstmt.executeQuery ();
				  // An aggregate query without GROUP BY yields one row even when no samples match.
				  // With no samples avg is null, status becomes -1, and getDouble below turns the
				  // null aggregates into 0.
				  while ( results.next() ) {
					  
					  	int status = 0;
				  		if ( results.getString(1) == null ) {
				  			status = -1;
				  		}
				  			
				  		Double threshold = new Double(frames[3]);
				  		Double [] returnValues = {
				  				results.getDouble(1),
				  				results.getDouble(2),
								results.getDouble(3),
								results.getDouble(4)
						};
				  		HashMap conditions = new HashMap();
				  		conditions.put("AVG", "0");
				  		conditions.put ( "MIN", "1" );
				  		conditions.put ( "MAX", "2" );
				  		conditions.put ( "SUM", "3" );
				  		
				  		// param2 picks the aggregate index, so MAX gives 2. Any other text makes
				  		// get return null, and toString then throws into the outer catch.
				  		int conditionType = new Integer ( conditions.get(frames[5]).toString() ) ;
				  		
				  		
				  		// ASC sets status 1 when the value is above the threshold, and DESC when
				  		// it is below it. With threshold 80 and MAX 95, ASC gives 1 and DESC gives
				  		// 0. Any other direction leaves status at 0, or at -1 when there were no
				  		// samples.
				  		if ( frames[6].equals ( "ASC") ) {
				  			if ( status != -1 ) {
				  				if ( returnValues[conditionType] > threshold ) {
				  					status = 1;
				  				} else {
				  					status = 0;
				  				}
				  			}
				  		} else if ( frames[6].equals("DESC") ) {
				  			if (status != -1 ) {
				  				if ( returnValues[conditionType] < threshold ) {
				  					status = 1;
				  				} else {
				  					status = 0;
				  				}
				  			}
				  		}
				  		pstmt.setInt ( 1, new Integer(frames[0]) );
				  		pstmt.setInt ( 2, status );
				  		pstmt.setDouble( 3, returnValues[conditionType]);
				  		pstmt.setString( 4, " ");
				  		pstmt.setInt ( 5, prevStatus );
				  		pstmt.executeUpdate();
				  	
				  }
			}
			alertDefsSM.close();
		
		
		
	} catch ( Exception e ) { 
 		System.out.println ( "Error from statisticsTask Alert Runner!!" );
 		e.printStackTrace();
 		
 } finally {
		JDBCUtils.closeConnection( connection );
	}
	}
}
