/*
 * Evaluates storage alerts against recent volume statistics and records each outcome in the
 * repository. Each run opens its own connection and selects the storage alert definitions due at
 * the current minute. For each one it looks up the host's stored version to decide whether
 * latencies need scaling, then averages per-volume latency and takes peak space use over a window
 * of cron minutes. It compares each volume to five thresholds and writes one alert_history row
 * holding the status, an HTML list of breaching volumes and the previous status.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class netappTask implements Runnable {
	
    private String pwURL = "";
    private String pwUsername = "";
    private String pwPassword = "";
    private String pwDriverName = "";

	public netappTask(String pwURL, String pwUsername, String pwPassword, String pwDriverName ) {
		
		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;
		
		Date d = new Date();
		
		System.out.println("Starting netappTask Alert Runner [ " + d.toString() + " ]");
	
	}
    		

	@Override
	public void run() {
        Connection con1 = null;
        try {

        	Class.forName( this.pwDriverName );
            con1 = DriverManager.getConnection(this.pwURL, this.pwUsername, this.pwPassword);
            Statement s1 = con1.createStatement();
            
            String username = "";
			Object passwordRAW = null;
			Date ts = new Date();
			
			
			Vector alerts = new Vector();
			
			s1 = con1.createStatement();
			PreparedStatement ihStmt = con1.prepareStatement("insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, prev_status ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, ? )");
			PreparedStatement prevStatusStmt = con1.prepareStatement("select status from alert_history where alert_id = ? order by rundate desc limit 1");
			
			String alertType = "NETAPP";
			// A definition is due when the current minute is a multiple of its cron value, e.g.
			// cron 15 selects it at minutes 0, 15, 30 and 45; empty thresholds come back as
			// 999999999, so that check only fires on values above it.
			ResultSet ars = s1.executeQuery("select id, hostname, cron, if(param1='','999999999',param1) as param1, if(param2='','999999999',param2) as param2, if(param3='','999999999',param3) as param3, if(param4='','999999999',param4) as param4, if(param5='','999999999',param5) as param5 from alert_definitions where alertType = '"+alertType+"' AND minute(current_timestamp()) mod cron = 0");
			while( ars.next() ) {
				// Index order used below: 0 id, 1 hostname, 2 cron, then 3 to 7 the CIFS, FCP,
				// iSCSI, NFS and percent-used thresholds.
				String params[] = { ars.getString("id"), ars.getString("hostname"), ars.getString( "cron" ), ars.getString( "param1" ), ars.getString( "param2" ), ars.getString( "param3" ), ars.getString( "param4" ), ars.getString( "param5" )};	
				alerts.add( params );
			}
			
			Date currentDate = new Date();
			// Wait a few seconds when starting exactly on the minute
			if( alerts.size() != 0 ) {
				if( currentDate.getSeconds() == 0  ) {
					Thread.sleep( 5000 );
					currentDate = new Date();
				}
			}
			for( int i = 0; i < alerts.size(); i ++ ) {
				String alertIndex[] = (String[]) alerts.get(i);
				
				// Get Ontap Version
				String ontapVersion = "7.0";
				String ontapVersionSQL = "";
				double latMulti = 1;
				
				try {
					ontapVersionSQL = "select value from dbproperties where hostname = ? and name = 'ontap_version'";
					s1.close();
					s1 = con1.createStatement();
					PreparedStatement ovStmt = con1.prepareStatement( ontapVersionSQL );
					ovStmt.setString( 1, alertIndex[1] );
					ResultSet o_v = ovStmt.executeQuery();
					while( o_v.next() ) {
						// Keeps the leading number with at most two fraction digits, e.g. '7.3.1'
						// gives '7.3'; with several rows the last match wins.
						Pattern p = Pattern.compile("\\b[0-9]+(\\.[0-9][0-9]?)?");
						Matcher m = p.matcher( o_v.getString(1) );
						if( m.find() ) {
							ontapVersion = m.group();
						}
					}
					ovStmt.close();
					// Newer versions report latency in microseconds
					if( new Double(ontapVersion) >= 7.3 ) {
						// Example: a stored raw latency of 2500 on version 7.3 is reported as
						// 2.5ms, while a version below 7.3 keeps the divisor at 1.
						latMulti = 1000;
					}
						
				}
				catch( Exception ee ) {
					// Every statement that can throw here runs before latMulti is set, so a
					// failure leaves it at 1 and latencies are compared unscaled.
					System.out.println( "Error geting ontap_version for Latency Conversion calculation" );
					ee.printStackTrace();
				}
				
				// Previous Status
				int previous_status = 0;
				// Status of the newest history row for this alert; it stays 0 when the alert has
				// never run.
				prevStatusStmt.setInt(1, new Integer(alertIndex[0]).intValue() );
				ResultSet prev_status = prevStatusStmt.executeQuery();
				while (prev_status.next()) {
					previous_status = prev_status.getInt(1);
				}
				
				// Get Max Metric Value 
				PreparedStatement latencyStmt = con1.prepareStatement( "Select volume, (avg(cifs_read_latency)+avg(cifs_write_latency))/2 as cifs_l, (avg(fcp_read_latency)+avg(fcp_write_latency))/2 as fcp_l, (avg(iscsi_read_latency)+avg(iscsi_write_latency))/2 as iscsi_l, (avg(nfs_read_latency)+avg(nfs_write_latency))/2 as nfs_l, max(percent_used) as p_u from storage_stats where host = ? and timeslice > date_add( current_timestamp, interval -? minute ) group by volume");
				latencyStmt.setString( 1, alertIndex[1] );
				// cron doubles as the look-back window in minutes, so an alert due every 15
				// minutes examines the last 15 minutes of samples.
				latencyStmt.setString( 2, alertIndex[2] );
				ResultSet results = latencyStmt.executeQuery();
				
				// Determine outcome of Alert evaluation					
				int returnValue = -1;
				String vols = "";
				// returnValue ends as -1 when the host had no samples in the window, 1 when any
				// volume breached a threshold, and 0 otherwise.
				while( results.next() ) {
					String volumeName = results.getString( "volume" );
					Double cifsMax = new Double(alertIndex[3]);
					Double fcpMax = new Double(alertIndex[4]);
					Double iscsiMax = new Double(alertIndex[5]);
					Double nfsMax = new Double(alertIndex[6]);
					Double pctMax = new Double(alertIndex[7]);
					
					// Check current values against ALerts
					Double cifsL = results.getDouble( "cifs_l" )/latMulti;
					Double fcpL = results.getDouble( "fcp_l" )/latMulti;
					Double iscsiL = results.getDouble( "iscsi_l" )/latMulti;
					Double nfsL = results.getDouble( "nfs_l" )/latMulti;
					Double pctUsed = results.getDouble( "p_u" );
					
					boolean vol_in_error = false;
					
					if( cifsL > cifsMax ||
						fcpL > fcpMax ||
						iscsiL > iscsiMax ||
						nfsL > nfsMax ||
						pctUsed > pctMax
					) {
						returnValue = 1;
						vol_in_error = true;
					}
					
					if( vol_in_error ) {
						vols = vols +   "<h2>" + volumeName + "</h2>" +
										"<p><b>CIFS Latency:</b> " + cifsL + "ms<br>" +
										"<b>FCP Latency:</b> " + fcpL + "ms<br>" +
										"<b>ISCSI Latency:</b> " + iscsiL + "ms<br>" +
										"<b>NFS Latency:</b> " + nfsL + "ms<br>" +
										"<b>% Space Used:</b> " + pctUsed + "%<br></p>";
					}
					
					// Keeps a breach found on an earlier volume: rows A healthy then B breaching
					// give 0 then 1, and a later healthy row cannot reset 1 to 0.
					if( returnValue != 1 ) {
						returnValue = 0;
					}
				
				}
				latencyStmt.close();

				ihStmt.setInt(1, new Integer(alertIndex[0]).intValue() );
				ihStmt.setInt(2, returnValue );
				// return_value gets the magnitude, so no data (-1) and breach (1) both store 1,
				// while the status column keeps them apart.
				ihStmt.setDouble( 3, Math.abs( returnValue ));
				ihStmt.setString(4, vols);
				ihStmt.setInt(5, previous_status);
				ihStmt.executeUpdate();
				
			}

            
            s1.close();
        } catch (Exception e) {
        	// An exception anywhere in the loop skips every alert not yet written for this run.
        	System.out.println("Error from netappTask Alert Runner!!");
        	e.printStackTrace();
        } finally {
        	JDBCUtils.closeConnection( con1 );
        }		
	}
	
}
