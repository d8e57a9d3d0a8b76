/*
 * A Runnable that, on each run, opens a fresh JDBC connection from the four values given to its
 * constructor and does two passes over the latest alert_history row of each alert. The first pass
 * sends emails and sets actioned to 1. The second sends SNMP traps through AlertTrapUtils and
 * moves snmpTrapActioned away from NOT_SENT. Both passes share the one connection, which is closed
 * in run's finally block. sendEmails catches its own exceptions, so the trap pass runs even when
 * the email pass fails.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.LoggerUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

//-- This is the main daemon task. In this case we simply pull the entries from the 
//-- alert_history table needing to be actioned and then send the appropriate action.
public class actionTask implements Runnable {

	/**
	 * Connection settings kept for the lifetime of the task; the constructor only stores them, and
	 * every run uses them to open a new connection.
	 */
	private String pwURL = "";
	private String pwUsername = "";
	private String pwPassword = "";
	private String pwDriverName = "";

	public actionTask(String pwUrl, String pwUsername, String pwPassword, String pwDriverName) {

		super();

		this.pwURL = pwUrl;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;

		LoggerUtils.log("Starting actionTask.");
	}
		
	/**
	 * Loads the driver, connects, and runs the email pass before the trap pass. An exception from
	 * loading the driver, from connecting or from sendSNMPTraps ends this run and is logged here.
	 */
	@Override
	public void run() {

		if (LoggerUtils.isDebugLog()) {
			LoggerUtils.logDebug("actionTask.run(): Starting");
		}
		
		Connection con = null;

		try {

			//-- Setup our database driver
			Class.forName(this.pwDriverName);

			//-- Connect to the database
			con = DriverManager.getConnection(this.pwURL, this.pwUsername, this.pwPassword);
			
			// Never throws, because its own catch logs failures, so sendSNMPTraps below always
			// gets a chance on the same connection.
			sendEmails(con);

			sendSNMPTraps(con);

		} catch( Exception e) {

			if (LoggerUtils.isDebugLog()) {
				LoggerUtils.log("An error has occurred in actionTask");
			}
			LoggerUtils.logThrowable(e);

		} finally {

			// Runs whether or not an error occurred, so each run releases the connection it
			// opened.
			JDBCUtils.closeConnection( con);

			if (LoggerUtils.isDebugLog()) {
				LoggerUtils.logDebug( "actionTask.run(): Finishing");
			}
		}
    }

    
    /**
     * Reads the first alert_config row for SMTP settings and the global switches. It then emails
     * for each alert's latest unactioned history row that passes the send rule, and marks the
     * alert's history as actioned whether or not an email went out.
     */
    private void sendEmails(Connection con) {
    	
		Statement stmt1 = null;
		Statement stmt2 = null;
		PreparedStatement ps1 = null;
    	// Declared outside the try so the catch can report which alert was being handled when the
    	// failure happened.
    	Integer alert_id =  -1;
		ResultSet rs = null;
		
    	try {
			String alert_query = "select * from alert_config limit 1";
			String email_server = "";
			// These defaults stand if alert_config has no row. In that case alert_enabled stays
			// "", no email is sent, and every fetched row is still marked actioned.
			String email_port = "25";
			String email_username = "";
			String email_password = "";
			String email_security = "";
			String default_email = "";
			String from_email = "";
			String repeat_alerts = "";
			String alert_enabled = "";			
			
  			stmt1 = con.createStatement();
	
			//-- Retrieve the email settings and who we are going to send alerts to.
			rs=stmt1.executeQuery(alert_query);

			if (rs.next()) {
				email_server = rs.getString("smtpserver");
				email_port = rs.getString("smtpport");
				email_username = rs.getString("smtpusername");
				email_password = rs.getString("smtppassword");
				email_security = rs.getString("smtpsecurity");
				default_email = rs.getString("default_email");
				from_email = rs.getString("from_email");
				repeat_alerts = rs.getString("repeat_alert");
				alert_enabled = rs.getString("alert_enabled");
				
				if (LoggerUtils.isDebugLog()) {					
					LoggerUtils.logDebug("alertEnabled = " + alert_enabled);					
				}				
			}
			// Closed and nulled before the variable is reused, so the finally block only has the
			// second result set left to close.
			rs.close();
			rs = null;			

			// The derived table ah2 gives the max rundate per alert_id, so only the newest
			// unactioned run of each alert is returned. The join also matches history rows whose
			// alert_id is the negated definition id.
			alert_query = 
				"SELECT ad.hostname as hostname, "
				+"ad.name as name, "
				+"ad.description as description, "
				+"ad.alertType as alerttype, " 
				+"ad.cron, "
				+"ad.threshold as threshold, "
				+"ah1.alert_id as alert_id, "
				+"ah1.rundate as rundate, "
				+"ah1.status as status, "
				+"ah1.prev_status as prev_status, "
				+"ah1.return_value as return_value, "
				+"ah1.return_details as return_details, "
				+"ad.email as email, "
		        +"ad.custom_email as custom_email, "
		        +"ifnull(ad.param6, 'normal') as alert_type "

		    	+"FROM alert_history ah1, alert_definitions ad, "
		    	+"( SELECT alert_id, max(rundate) as max_rundate FROM alert_history group by alert_id ) ah2 "
		    	+"WHERE ( ad.id = ah1.alert_id OR -1*ad.id = ah1.alert_id ) "
		    	+"AND ah1.actioned = 0 "
                +"AND ah1.rundate = ah2.max_rundate "
                +"AND ah1.alert_id = ah2.alert_id";


			stmt2 = con.createStatement();
		
			rs=stmt2.executeQuery(alert_query);

			// Updates every unactioned row of the alert_id, not just the newest, so older pending
			// runs of the same alert are cleared along with it.
			ps1 = con.prepareStatement("update alert_history set actioned = 1 where alert_id = ? and actioned != 1");

			while (rs.next()) {

				alert_id = rs.getInt("alert_id");
						
				String type = rs.getString("alerttype");
				String alert_type = rs.getString("alert_type");
				
				Integer status = rs.getInt("status");
				Integer prev_status = rs.getInt("prev_status");		
			    
				// The send rule requires alert_enabled "Y", and then either status 1 that changed
				// from prev_status or has repeat_alert "Y", or a DAILY_PERF alert, or param6
				// 'info_email'. For example, status 1 with prev_status 0 sends; status 1 with
				// prev_status 1 and repeat_alert "N" on a normal alert does not.
				if (alert_enabled.equals("Y") && ((status == 1 && ((status != prev_status) || repeat_alerts.equals("Y"))) 
						|| (type.equals("DAILY_PERF") || alert_type.equals("info_email"))))  {	
					
					
					if (LoggerUtils.isDebugLog()) {
						LoggerUtils.logDebug("Handling email alert ["+rs.getString("name")+"]:");
					}
	
					String subject = "";
					String message = "";
					
					// Turns CRLF or LF line breaks into HTML breaks, so the details read correctly
					// inside the HTML body built below.
					String not_editable_email = rs.getString("return_details").replaceAll("(\r\n|\n)", "<br />");
	
					subject = "AppD4DB Alert [ " + rs.getString("name") + " ] " + rs.getString("hostname");
			        
			        // DAILY_PERF alerts mail return_details as they are; all other types get the
			        // styled HTML summary.
			        if (rs.getString("alerttype").equals("DAILY_PERF")) {
			                  message = rs.getString("return_details");
			        } else {
			                  message = message + "<STYLE type='text/css'>"
			                                    + "p { font-family: Arial, sans-serif; font-size: 9pt; }"
			                                    + " h2 { font-family: Arial, sans-serif; font-size: 12pt; }"
			                                    + "</STYLE><p>";
			                  message = message + rs.getString("hostname");
			                  message = message + " exceeded it's threshold for alert " + rs.getString("name");
			                  message += "<br>The value monitored was <b>" + rs.getString("return_value") + "</b> over " + rs.getString("cron") + " minutes.";
			                  message += "<br>Your threshold was set to alert at " + rs.getString("threshold");
			                  // The "Alert Details" section is added only when return_details had
			                  // content.
			                  if (!not_editable_email.equals("")) {
			                        message += "<br><br><b>Alert Details</b><br>" + not_editable_email;
			                  }    
			                  message += "</p><br>" + rs.getString("custom_email");
			        }
										
					// The definition's own address wins unless it is null or the literal
					// "default", in which case alert_config's default_email is used.
					String recipients = default_email;
					if (rs.getString("email") == null || rs.getString("email").equals("default")) {
						//--general send level
					} else {
						recipients = rs.getString("email");
					}
					if (LoggerUtils.isDebugLog()) {
	
						LoggerUtils.logDebug("Sending email alert: [","alertId = ", alert_id,
								" status = ", status,
								" prevStatus = ", prev_status,
								" alertType = ", type, 
								" alert_type = ", alert_type,
								"]");
					}
					
					// An exception here skips the update below and jumps to the catch. This row
					// stays unactioned for the next run, and the remaining rows are not processed
					// in this run.
					Action.sendEmail(email_server,    
							email_port,     
							from_email, 
							recipients,          
							email_username,      
							email_password,      
							email_security, 
							subject,     
							message    
					);
					
				} else {

					if (LoggerUtils.isDebugLog()) {

						if (alert_enabled.equals("Y")){
							LoggerUtils.logDebug("Not sending email for alert ["
									,"alertId = ", alert_id,
								" status = ", status,
								" prevStatus = ", prev_status,
								" alertType = ", type, 
								" alert_type = ", alert_type,
								" alertEnabled = ", alert_enabled,
								"]");
							
						} else {
							
							LoggerUtils.logDebug("Not sending email as sending of email alerts is disabled ["
									,"alertId = ", alert_id,
								" status = ", status,
								" prevStatus = ", prev_status,
								" alertType = ", type, 
								" alert_type = ", alert_type,
								" alertEnabled = ", alert_enabled,
								"]");
						}
					}
				}


				//-- Mark this alert's history entries as actioned.
				updateAlertHistory(ps1, alert_id );
		
			} // while		
			

    	} catch (Exception e) {
    		
    		// Logged rather than rethrown, which is what lets run continue to the trap pass.
    		LoggerUtils.log(e, "An error has occurred in actionTask.sendEmails [ alert_id = ", alert_id,"]");

    	} finally {

    		JDBCUtils.closeResultSet( rs);
    		// Closes all three statements in one call; any still null because the failure came
    		// early are passed as null.
    		JDBCUtils.closeStatements( new Statement[] { stmt1, stmt2, ps1});
    	}
    }
    
    
	/**
	 * Selects the latest run of each alert whose snmpTrapActioned is still NOT_SENT and hands each
	 * row to handleSNMPTrap, sharing one update statement.
	 */
	private void sendSNMPTraps(Connection conn) throws SQLException, IOException, IllegalAccessException, ClassNotFoundException {

		//-- Latest alert history entries whose SNMP trap has not been sent yet.
		String alertsSQL = 
					"SELECT ad.hostname as hostname, "
			                     +"ad.name as name, "
			                     +"ad.description as description, "
			                     +"ad.alertType as alerttype, " 
			                     +"ad.cron, "
			                     +"ad.threshold as threshold, "
			                     +"ah1.alert_id as alert_id, "
			                     +"ah1.rundate as rundate, "
			                     +"ah1.status as status, "
			                     +"ah1.prev_status as prev_status, "
			                     +"ah1.return_value as return_value, "
			                     +"ah1.return_details as return_details, "
			                     +"ad.email as email, "
			                     +"ad.custom_email as custom_email, "
			                     +"ifnull(ad.param6, 'normal') as alert_type, "
			                     +"ah1.snmpTrapActioned as snmpTrapActioned "
						+"FROM alert_history ah1, alert_definitions ad, "
						+"( SELECT alert_id, max(rundate) as max_rundate FROM alert_history group by alert_id ) ah2 "
						+"WHERE ( ad.id = ah1.alert_id OR -1*ad.id = ah1.alert_id ) "
						+"AND ah1.snmpTrapActioned = '" + SNMP_TRAP_ACTIONED_VALUES.NOT_SENT.getValue()+"' "
                        +"AND ah1.rundate = ah2.max_rundate "
                        +"AND ah1.alert_id = ah2.alert_id";

		// Created outside the try, so a failure here goes to run's catch instead of the local one.
		Statement statement = conn.createStatement();

		ResultSet rs = null;
		PreparedStatement ps1 = null;
		Integer alertId =  -1;


		try {

			rs = statement.executeQuery(alertsSQL);
			
			// The filter on NOT_SENT makes each row's trap status settle once. Parameter 1 is the
			// new status and parameter 2 is the alert id, matching the order used in the
			// three-argument updateAlertHistory.
			ps1 = conn.prepareStatement("update alert_history set snmpTrapActioned = ? where "+
			        "alert_id = ? and snmpTrapActioned = '" + SNMP_TRAP_ACTIONED_VALUES.NOT_SENT.getValue()+"'");

			// An exception while handling one row ends the loop; that row and the rows after it
			// stay NOT_SENT and are picked up on a later run.
			while( rs.next() ) {
				alertId = rs.getInt("alert_id");

				handleSNMPTrap(conn, alertId, ps1, rs);
				
			}

		} catch( Exception e) {

			if (LoggerUtils.isDebugLog()) {
				LoggerUtils.log("An error has occurred in actionTask.sendSNMPTraps [ alert_id = ", alertId,"]");
			}

			LoggerUtils.logThrowable( e);

		} finally {

			JDBCUtils.closeResultSet(rs);
			JDBCUtils.closeStatements( new Statement[] {statement, ps1});
		}
	}
	
    /**
     * Gives each row one of four results: NOT_SENT_TRAPS_DISABLED when traps are off, SENT after a
     * successful send, unchanged after a failed send, or DO_NOT_SEND for DAILY_PERF and
     * information alerts. snmp_config is read again for every row.
     */
    private void handleSNMPTrap(Connection conn, Integer alertId, PreparedStatement ps1, ResultSet rs ) throws SQLException, IOException, IllegalAccessException, ClassNotFoundException {

		//-- Check the snmp_config table to see if SNMP traps are enabled. If they are not then we never bother 
		//-- sending the trap.
    	
        if(! AlertTrapUtils.isSNMPTrapEnabled(conn) ) {
			//-- If we are directed to not send out SNMP traps then we set the snmpTrapActioned value of the alert_history entry to
			//-- NOT_SENT_TRAPS_DISABLED.
            updateAlertHistory( ps1, SNMP_TRAP_ACTIONED_VALUES.NOT_SENT_TRAPS_DISABLED.getValue(), alertId);
			LoggerUtils.logDebug("Not sending trap for [alert_id = ", alertId,"] as sending of SNMP traps is disabled.");

            return;
        }


        // A row counts as DAILY_PERF only on an exact match of the definition's alertType.
        boolean alertTypeDailyPerf = rs.getString("alerttype").equals("DAILY_PERF") ? true : false;
        String alert_type = rs.getString("alert_type");
        // Any param6 value other than 'normal' counts as an information alert; a null param6 was
        // already turned into 'normal' by the query's ifnull.
        boolean alertTypeInfoAlert = (alert_type.equals("normal")) ? false : true;
        
        if (!alertTypeDailyPerf && !alertTypeInfoAlert){  
             if (LoggerUtils.isDebugLog()) {
                  LoggerUtils.logDebug("Handling SNMP trap for alert [",rs.getString("name"),", alert_id = ", alertId,"]");
             }
       
             // Copies the row into the trap payload. The alert id is the history value, which can
             // be the negated definition id that the query matched.
             SNMPTrapAlertData sTrapData = new SNMPTrapAlertData();
             sTrapData.setHostname(rs.getString("hostname"));
             sTrapData.setAlertName(rs.getString("name"));
             sTrapData.setAlertDescription(rs.getString("description"));
             sTrapData.setAlertType(rs.getString("alerttype"));
             sTrapData.setThreshold(rs.getString("threshold"));
             sTrapData.setAlertId(alertId.toString());	  			
             sTrapData.setRunDate(rs.getString("rundate"));
             sTrapData.setStatus(rs.getString("status"));
             sTrapData.setPrevStatus(rs.getString("prev_status"));
             sTrapData.setReturnValue(rs.getString("return_value"));
             sTrapData.setReturnDetails(rs.getString("return_details"));
             sTrapData.setEmailAddress(rs.getString("email"));
             sTrapData.setCustomEmail(rs.getString("custom_email"));

             //-- Now we actually try and send the trap. If it fails it is left as NOT_SENT so it is tried again. If it succeeds the 
             //-- alert_history entry is set to sent so it won't be tried again.
             if( AlertTrapUtils.sendTrap(
                       sTrapData )
                  ) {

                  // sendTrap reads snmp_config again and also returns true when it finds traps
                  // disabled, so a change between that read and the check above still records
                  // SENT.
                  updateAlertHistory(ps1, SNMP_TRAP_ACTIONED_VALUES.SENT.getValue(), alertId);

             } else {

                  // The status is left as NOT_SENT, so the row is selected again on the next run.
                  if (LoggerUtils.isDebugLog()) {
                       LoggerUtils.logDebug("Unable to send SNMP trap for alert '",rs.getString("name"),"' [alert_id = ", alertId,"]. Will try next time around.");
                  }
             }	       
        } else {
        	if (alertTypeDailyPerf) {
                if( LoggerUtils.isDebugLog()) {
                    LoggerUtils.logDebug("We do not send SNMP trap for alerttype DAILY_PERF[ alert_id = ", alertId,"]");
                }
        	}
        	
        	if (alertTypeInfoAlert) {
                if( LoggerUtils.isDebugLog()) {
                    LoggerUtils.logDebug("We do not send SNMP trap for information alerts [alert_type = ", alert_type, " alert_id = ", alertId,"]");
                }        		
        	}
                        
            // Recorded so DAILY_PERF and information alerts are not selected again by the NOT_SENT
            // query.
            updateAlertHistory(ps1, SNMP_TRAP_ACTIONED_VALUES.DO_NOT_SEND.getValue(), alertId );
        }
      
    }
    
    /**
     * Binds only the alert id, for the email pass's statement, whose single placeholder is the
     * alert id.
     */
    private void updateAlertHistory(PreparedStatement ps, int alert_id ) throws SQLException {

        ps.setInt(1, alert_id);

        ps.executeUpdate(); 
   }
   
    /**
     * Binds the status and the alert id in the order the trap pass's statement declares its
     * placeholders.
     */
    private void updateAlertHistory(PreparedStatement ps, String snmpTrapStatus, int alert_id ) throws SQLException {

       ps.setString(1, snmpTrapStatus);
       ps.setInt(2, alert_id);
       
       ps.executeUpdate(); 
   
	}
   
}
