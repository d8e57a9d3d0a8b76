/*
 * Builds two HTML performance reports for the previous calendar day and stores each as a row in
 * alert_history. run opens its own JDBC connection and looks up the DAILY_PERF alert definition.
 * It then turns activity_baseline into per-host hourly heatmaps plus a summary that is compared
 * against a six-week same-weekday baseline. After that it builds a storage report from
 * storage_stats, system_stats and dbproperties that compares yesterday with the same day one week
 * earlier. The static helpers formatCPU, formatDiff, getHeatMapColour and toHex produce the
 * coloured HTML fragments that both reports use.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.LoggerUtils;
import com.velvelin.utils.Utils;
import com.velvelin.utils.stringUtils;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps only connection settings as state; everything a report needs is rebuilt from the database
 * in locals on each run call.
 */
public class dailyReportTask implements Runnable{
	
	/**
	 * JDBC URL, credentials and driver class name, set by the constructor and read once per run to
	 * open a connection.
	 */
	private String pwURL = "";
	private String pwUsername = "";
	private String pwPassword = "";
	private String pwDriverName = "";
	
	public dailyReportTask( String pwURL, String pwUsername, String pwPassword, String pwDriverName){
		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;
		
		LoggerUtils.log("Starting dailyReportTask Alert Runner");
	}
	
	/**
	 * Runs both reports in sequence on one connection. Any exception prints a stack trace and
	 * abandons the rest of the run, and the finally block always closes the connection.
	 */
	public void run(){
		Connection con = null;
		try{
		
			// Loads the driver class by name so DriverManager can resolve the URL on the next
			// line.
			Class.forName(this.pwDriverName); 
		  	con = DriverManager.getConnection(this.pwURL, this.pwUsername, this.pwPassword);
		  	      
	      	Statement stmt = con.createStatement();
	      	Statement s;
	    	ResultSet rs;
	    	String dayDate = "";
	    	Object dayNumber = null;
	    	
	    	s = con.createStatement();
	       	
	       	 
			 // df gives two-digit hour labels, for example 7 becomes "07"; df1 gives whole
			 // numbers; df2 gives two decimal places.
			 DecimalFormat df = new DecimalFormat("00");
			  DecimalFormat df1 = new DecimalFormat("0");	
			  DecimalFormat df2 = new DecimalFormat("0.00");
		 		 
			StringBuffer sb = new StringBuffer();		
			
			int alertId = 0;
			Boolean hasAlert = false;
			// If several DAILY_PERF definitions exist, the loop keeps the last id read. If there
			// are none, the database report is skipped and alertId stays 0.
			rs = s.executeQuery("select id from alert_definitions where alertType = 'DAILY_PERF'");
			
			while(rs.next()){
				alertId = rs.getInt(1);
				hasAlert = true;
			}
			
			Boolean hasRows = false;
			if(hasAlert){
				
				// Each map goes from host to a 24-slot String array indexed by hour. Insertion
				// order follows the hourly query's "order by 1, 2", which fixes the order of the
				// host sections and summary rows.
				LinkedHashMap wTotalMap;
				LinkedHashMap eTotalMap;
				LinkedHashMap cTotalMap;
				
				 wTotalMap = new LinkedHashMap();
				 eTotalMap = new LinkedHashMap();
				 cTotalMap = new LinkedHashMap();
				 
				 
				 // Running per-host sums over the hourly rows; wTotal and eTotal feed the summary
				 // table.
				 HashMap wTotal;
					HashMap eTotal;		
					HashMap cTotal;	
					
					wTotal = new HashMap();
					eTotal = new HashMap();	
					cTotal = new HashMap();
				
					String reportDate = "";
					int dayNo = 0;
					 String hour = "0";
				    	
					// Returns a label for yesterday such as "Monday 2024-01-01", its day of week,
					// and its midnight timestamp. dayDate anchors the six-week baseline window
					// below.
					String d = "select CONCAT( DAYNAME(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY)), ' ' ," +
							"DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d') ), " +
									"DAYOFWEEK(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY)), " +
									"DATE_FORMAT( DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY), '%Y-%m-%d 00:00:00' )";
					stmt = con.createStatement();
					rs = stmt.executeQuery(d);
				    while (rs.next()) {
					
					  reportDate = rs.getString(1);
					  dayNo = rs.getInt(2);
					  dayDate = rs.getString(3);
					  
					}
					 sb.append("<h2>Database Performance Report for " + reportDate + "</h2>");
				    
				    HashMap weekWTotal = new HashMap();
					HashMap weekETotal = new HashMap();
					
					// The inner query sums wait and executions per host per day for the same
					// weekday over six weeks, stopping before two days ago so yesterday is
					// excluded. The outer query averages those daily sums. For example, three
					// earlier Mondays with waits of 100, 200 and 300 give a baseline of 200.
					ResultSet wrs = stmt.executeQuery("select host, avg(wait), avg(exe), avg(cpu) from ( select " + 
					"DATE_FORMAT( timeslice, '%Y-%m-%d 00:00:00' ) as datee, host, sum(wait_time) as wait, sum(executions) as exe, avg(cpu) as cpu from activity_baseline where " +
					 "DAYOFWEEK( timeslice ) = DAYOFWEEK(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY)) and timeslice >= date_add( '" + dayDate + "', interval -6 WEEK ) " +
					 "and timeslice < DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -2 DAY) " +
					"group by host, datee ) as subQ group by host order by host" );
				    												
					
					// This result set is read fully before the next executeQuery on stmt, because
					// running another query on a JDBC statement closes its current result set.
					while(wrs.next()){
						
						weekWTotal.put(wrs.getString(1), wrs.getDouble(2));
						weekETotal.put(wrs.getString(1), wrs.getDouble(3));
					}
					
				      
				    // One row per host per hour of yesterday, giving summed wait time, summed
				    // executions and average CPU. The %H format yields "00" through "23".
				    ResultSet x = stmt.executeQuery("select host, "
				        	+ "DATE_FORMAT(timeslice,'%H') as datee"
				        	+ ", sum(wait_time), sum(executions), avg(cpu) from activity_baseline" 
				        			+ " where timeslice >= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 00:00:00')"
				        			+ " and timeslice <= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 23:59:59')"
				        			+ " group by host, datee order by 1, 2" );
				      // hasRows is set only here, so the database report is stored only when
				      // yesterday has activity rows.
				      while (x.next()) {
			    		  
				    	  hasRows = true;
			    		  String host = (x.getString(1));
									        	
			    		  //Time
			    		  if(!wTotalMap.containsKey(host)){
					        		String waits[] = new String[24];
					        		wTotalMap.put(host, waits);
					        	}
					        	String waits[] = (String[]) wTotalMap.get(host);
					        	
					        	// getInt parses the hour text into an index, for example "09"
					        	// becomes 9. The value is kept as a string so the heatmap can tell
					        	// missing hours apart.
					        	waits[(x.getInt(2))] = x.getString(3);
					        	wTotalMap.put(host, waits);
					        	
					        	//Executions	
					        	
					        	if(!eTotalMap.containsKey(host)){
					        		String eTime[] = new String[24];
					        		eTotalMap.put(host, eTime);
					        	}
					        	String eTime[] = (String[]) eTotalMap.get(host);
					        	
					        	eTime[(x.getInt(2))] = x.getString(4);

					        	eTotalMap.put(host, eTime);
					        	
					        	//CPU
					        	if(!cTotalMap.containsKey(host)){
					        		String cTime[] = new String[24];
					        		cTotalMap.put(host, cTime);
					        	}
					        	String cTime[] = (String[]) cTotalMap.get(host);
					        	
					        	cTime[(x.getInt(2))] = x.getString(5);

					        	cTotalMap.put(host, cTime);
					        		        
					        	//Totals
					        	
					        	if(wTotal.containsKey(host)){
					        		wTotal.put(host, (Double) wTotal.get(host) + x.getDouble(3));
					        	}else{
					        		wTotal.put(host, x.getDouble(3));
					        	}
					        	
					        	if(eTotal.containsKey(host)){
					        		eTotal.put(host, (Double) eTotal.get(host) + x.getDouble(4));
					        	}else{
					        		eTotal.put(host, x.getDouble(4));
					        	}
					        	
					        	if(cTotal.containsKey(host)){
					        		cTotal.put(host, (Double) cTotal.get(host) + x.getDouble(5));
					        	}else{
					        		cTotal.put(host, x.getDouble(5));
					        	}
					        	
					
			        }
			      
			      //Start
			      sb.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
			       "<title>VelveLin Daily Performance Report</title>" +
			       "<style type='text/css'>" +
			       "body,table{font-family:sans-serif; font-size: 9pt;} " +
			       "h1{ color:#EEE; background: #229EE5; padding: 8px; margin-left: 6px; } " +
			       "h2{font-family: sans-serif; color: #555} " +
			       
			       ".heatmap{background: #EEE; color: #333;} " +
			       ".heatmap th{font-weight:bold; color:#EEE; background: #666; padding: 8px;} " +
			       ".heatmap td{ padding:6px; background: #FFF; text-align: right }" +
			     "</style>" +
			     "</head>" +
			     "<body>");
				
				
			      // sb2 holds the summary table and sb1 the per-host detail sections. They are
			      // built in the same loop and joined at the end so the summary comes first.
			      StringBuffer sb2 = new StringBuffer();
			      sb2.append("<table class=\"heatmap\" width=\"100%\"><tr><th colspan=\"5\" style=\"font-size: 120%\">Summary Stats (All Databases)</th></tr>" +
			    			  "<tr><th>Database</th><th>Time Spent in DB</th><th>Time Baseline Comparison</th><th>Total Executions</th><th>Exe Baseline Comparison</th></tr>");
			      
			      StringBuffer sb1 = new StringBuffer();
			      			
			      Set<String> keys = wTotalMap.keySet();
			      for(String s1:keys){
			    	  
			    	  String waitString[] = (String[]) wTotalMap.get(s1);
			    	  String exeString[] = (String[]) eTotalMap.get(s1);
			    	  String cpuString[] = (String[]) cTotalMap.get(s1);
			    	  // The host name is both the link text and the target of the anchor written
			    	  // into sb1. formatDiff returns "N/A" when the host has no baseline entry.
			    	  sb2.append("<tr><td><b><a href=\"#" + s1 + "\">" + s1 + "</a></b></td><td>" + stringUtils.toHMS((Double) wTotal.get(s1)) + 
			    			  "</td><td>" + formatDiff((Double) wTotal.get(s1), (Double) weekWTotal.get(s1)) + 
			    			  "</td>");
			    			  
			    	  sb2.append( "<td>" + df1.format(eTotal.get(s1)) + 
			    			  "</td><td>" + formatDiff((Double) eTotal.get(s1), (Double) weekETotal.get(s1)) + 
			    			  "</td></tr>");
			    	  
			    	  sb1.append("<h1><a name=\"" + s1 + "\">" + s1 + "</a></h1>");
			    	  
				       //Output to table
				       
				        sb1.append("<table class=\"heatmap\" width=\"100%\"><tr><th>Time of Day</th><th>Activity</th><th>Executions</th><th>CPU</th></tr>");
				        // Always emits 24 rows per host. Missing hours become "0.0" for wait and
				        // CPU and an empty cell for executions.
				        for(int i = 0; i<24; i++){
				        	
				        	Double num = Double.parseDouble (Utils.returnIfNull(waitString[i], "0.0"));
				        	Double c  = Double.parseDouble (Utils.returnIfNull(cpuString[i], "0.0"));
				        	// The cell colour is scaled against the largest wait hour of this
				        	// host's own day, not against other hosts.
				        	sb1.append("<tr><td style=\"background: #EEE\"><b>" + df.format(i) + ":00 - " + df.format(i+1) + ":00</b></td><td style=\"color: white; font-weight: bold; background: #" + 
				        			getHeatMapColour(waitString[i], waitString)+"\">" +
				        			 stringUtils.toHMS(num) + "</td><td>" + Utils.returnIfNull(exeString[i], "") + "</td>" +
				        			"<td>" + formatCPU(c) + "</td></tr>");
			    			 
				        }
				        
				        sb1.append("</table>");
				        
				        sb1.append("<br/><hr>");
			    	  
			    	  }
			      // Joins the closed summary table and then all host sections into the main
			      // report.
			      sb2.append("</table><br/><span style=\"font-size: 80%; float: right;\">* N.B. Baseline comparison compares same day of week based on last 6 weeks.</span><br/>");
			      sb.append(sb2);
			      
			      sb.append(sb1);
			     
				  sb.append("</body></html>");
				
			}
			 
			  // The SNMP-trap value is embedded from the enum. The other four values are bound per
			  // insert, and the same statement is reused for both reports.
			  String insertSQL = "insert into alert_history ( rundate, alert_id, status, return_value, return_details, actioned, snmpTrapActioned) " +
			  		"values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, 0, '" + SNMP_TRAP_ACTIONED_VALUES.DO_NOT_SEND.getValue() + "')";
			  PreparedStatement ps = con.prepareStatement(insertSQL);
			 
			  // Status 0 and return value 1.0 are stored with the full HTML as the details.
			  if(hasRows){
				  ps.setInt(1, alertId);
				  ps.setInt(2, 0);
				  ps.setDouble(3, 1.0);
				  ps.setString(4, sb.toString());
				  ps.executeUpdate();
			  }
			  
			  
			  //Now add the appliance performance stats!!
			  
			  HashMap mVersionFactor = new HashMap();
			
			  // Builds a per-host divisor for latency from each host's version property. Hosts
			  // without the property fall back to 1.0 when the latency cell is rendered.
			  ResultSet rsVersion = stmt.executeQuery("select hostname, value from dbproperties where name = 'ontap_version'");
			
			  while(rsVersion.next()){

				  String version = "";
				  double multiplier = 1.0;
				  
				  // Takes the first number with at most two decimal digits, for example "8.1.2"
				  // gives "8.1", which is at least 7.3 and so gives the divisor 1000.
				  Pattern pattern1 = Pattern.compile("\\b[0-9]+(\\.[0-9][0-9]?)?");
		          Matcher matcher1 = pattern1.matcher(rsVersion.getString(2));
		          if (matcher1.find()){
		        	  version = matcher1.group();
		          }
		          
		          if(new Double(version) >= 7.3){
		        	  multiplier = 1000;
		          }
		          
		          mVersionFactor.put(rsVersion.getString(1), multiplier );
			  }
			  
			  Boolean hasRow = false;
			  StringBuffer sb3 = new StringBuffer();
			  
			  LinkedHashMap wTotalMap1 = new LinkedHashMap();
				 LinkedHashMap eTotalMap1 = new LinkedHashMap();
				 LinkedHashMap cTotalMap1 = new LinkedHashMap();
				 
				 
				 HashMap wTotal1 = new HashMap();
					HashMap eTotal1 = new HashMap();		
					HashMap cTotal1 = new HashMap();
			  
					String reportDate1 = "";
					int dayNo1 = 0;
					
				    	
					// Same date lookup as before, so reportDate1 labels the storage report for
					// yesterday.
					String e = "select CONCAT( DAYNAME(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY)), ' ' ," +
					"DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d') ), " +
					"DAYOFWEEK(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY)), " +
					"DATE_FORMAT( DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY), '%Y-%m-%d 00:00:00' )";
					stmt = con.createStatement();
					rs = stmt.executeQuery(e);
				    while (rs.next()) {
					
					  reportDate1 = rs.getString(1);
					  dayNo1 = rs.getInt(2);
					  dayDate = rs.getString(3);
					  
					}
					
				    sb3.append("<h2>NetApp Performance Report for " + reportDate1 + "</h2>");
				    
				    HashMap weekWTotal1 = new HashMap();
					HashMap weekETotal1 = new HashMap();
			      String filerHTML1 = "";
			      
			      StringBuffer sb6 = new StringBuffer();
			
			      // The union puts one row per host and volume from a week ago (t1 columns) and
			      // one from yesterday (t2 columns), each with the other side null. The outer avg
			      // ignores those nulls and so merges them. Free space is
			      // size_used*(100/percent_used)-size_used; for example 512 used at 50% gives
			      // 1024-512=512, then /1024 gives 0.5.
			      ResultSet fVol = stmt.executeQuery("select \thost, volume, " +
		 					"avg(t1_size) as 't1_size', avg(t2_size) as 't2_size', avg(t2_size)-avg(t1_size) as 'gb_diff', " +
		 					"(100* avg(t2_size)/avg(t1_size) )-100 as 'size_diff', " +
		 					"avg( t2_free ) as 'free_space', avg( t2_perc_used ) as 'perc_used', " +
		 					"avg(t1_iops) as 't1_iops', avg(t2_iops) as 't2_iops', " +
		 					"(100* avg(t2_iops)/avg(t1_iops) )-100 as 'iops_diff', " +
		 					"avg(t1_lat) as 't1_lat', avg(t2_lat) as 't2_lat', " +
		 					"(100* avg(t2_lat)/avg(t1_lat) )-100 as 'lat_diff' " +
					"FROM ( " + 
					"select host, volume, max(size_used)/1024 as 't1_size', null as 't2_size', null as 't2_free', null as 't2_perc_used', " +
					"avg(total_ops) as 't1_iops', null as 't2_iops', avg(avg_latency) as 't1_lat', null as 't2_lat' " +
					"from storage_stats where " +
					"timeslice >= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 WEEK),'%Y-%m-%d 00:00:00') " +
					"and timeslice <= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 WEEK),'%Y-%m-%d 23:59:59') " +
					"group by host, volume " +
					"UNION " +
					"select host, volume, null as 't1_size', max(size_used)/1024 as 't2_size', " +
					"(max(size_used)*(100/max(percent_used))-max(size_used))/1024 as 't2_free', max(percent_used) as 't2_perc_used', null as 't1_iops', " +
					"avg(total_ops) as 't2_iops', null as 't1_lat', avg(avg_latency) as 't2_lat' " +
					"from storage_stats where " +
					"timeslice >= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 00:00:00') " +
					"and timeslice <= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 23:59:59') " +
					"group by host, volume ) as subQ " +
					"group by host, volume");
					
					// Collects volume rows into one StringBuffer per host. This works because rows
					// arrive grouped by host, and a buffer is stored when the host value changes.
					String oldHost = "";
					HashMap hostMap = new HashMap();
					
					while(fVol.next()){
						
						hasRow = true;
						
						 if(!oldHost.equals(fVol.getString(1)) && !oldHost.equals("")){
								hostMap.put(oldHost, sb6);
								sb6 = new StringBuffer();
							}
						 
						 
						 	sb6.append("<tr><td><b>" + fVol.getString("volume") + "</b></td><td>" + df2.format(fVol.getDouble("t2_size")) + " GB</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("perc_used")) + "%</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("free_space")) + " GB ("+ df2.format(100 - fVol.getDouble("perc_used")) + "%)</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("gb_diff")) + " GB (" + df2.format(fVol.getDouble("size_diff")) + "%)</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("t2_iops")) + "</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("iops_diff")) + "%</td>");
							
							// Only yesterday's latency is divided by the host's version factor.
							// lat_diff is a ratio of two raw averages, so it is unaffected.
							Double lat = (fVol.getDouble("t2_lat"))/ ((Double) mVersionFactor.getOrDefault(fVol.getString(1), 1.0));
							
							sb6.append("<td>" + df2.format(lat) + "</td>");
							sb6.append("<td>" + df2.format(fVol.getDouble("lat_diff")) + "%</td></tr>");
						 
						  oldHost = fVol.getString(1);
					}
					
					// Stores the last host's buffer. With no volume rows, this puts an empty
					// buffer under the key "".
					hostMap.put(oldHost, sb6);
					
					
					// As in the first report, the page head comes after the h2 already in sb3.
					sb3.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
					       "<title>VelveLin Daily Performance Report</title>" +
					       "<style type='text/css'>" +
					       "body,table{font-family:sans-serif; font-size: 9pt;} " +
					       "h1{ color:#EEE; background: #229EE5; padding: 8px; margin-left: 6px; } " +
					       "h2{font-family: sans-serif; color: #555} " +
					       
					       ".heatmap{background: #EEE; color: #333;} " +
					       ".heatmap th{font-weight:bold; color:#EEE; background: #666; padding: 8px;} " +
					       ".heatmap td{ padding:6px; background: #FFF; text-align: right }" +
					     "</style>" +
					     "</head>" +
					     "<body>");
					
					StringBuffer sb7 = new StringBuffer();
					String oldHost1 = "";
					
					// Maps each host to a finished "Average:" table row covering the whole of
					// yesterday. It is appended when that host's hourly table is closed.
					HashMap avgsMap = new HashMap();
					
					ResultSet fStatAvgs = stmt.executeQuery("Select host, " +
							"avg(cpu) as a_cpu, max(cpu) as m_cpu, STDDEV(cpu) as sd_cpu"  +
							", avg(sys_write_latency) as a_swl, max(sys_write_latency) as m_swl, STDDEV(sys_write_latency) as sd_swl"  +
							", avg(sys_read_latency) as a_srl, max(sys_read_latency) as m_srl, STDDEV(sys_read_latency) as sd_srl"  +
							", avg(nfs_ops) as nfs, avg(cifs_ops) as cifs, avg(fcp_ops) as fcp, avg(iscsi_ops) as iscsi" +
							", avg(disk_data_read) as ddr, avg(disk_data_written) as ddw, avg(net_data_recv) as ndr, avg(net_data_sent) as nds" +
							" FROM system_stats s" + 
							" where timeslice >= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 00:00:00')" + 
							" and timeslice <= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 23:59:59')" + 
							" GROUP by host");
					
					while(fStatAvgs.next()){
						
						//Overall averages
							
							sb7.append("<tr style=\"background: #EEE\"><td align=\"right\"><b>Average:</b></td>");
							sb7.append("<td>" + formatCPU(fStatAvgs.getDouble("a_cpu")) + "</td>");
							sb7.append("<td>" + df2.format(fStatAvgs.getDouble("a_srl")) + "</td><td>" + df2.format(fStatAvgs.getDouble("a_swl")) + "</td>");
							
							sb7.append("<td>" + df1.format(fStatAvgs.getDouble("nfs")) + "</td><td>" + df1.format(fStatAvgs.getDouble("cifs")) + "</td><td>" + df1.format(fStatAvgs.getDouble("fcp")) + "</td><td>" + df1.format(fStatAvgs.getDouble("iscsi")) + "</td>");
							sb7.append("<td>" + df2.format(fStatAvgs.getDouble("ddr")) + "</td><td>" + df2.format(fStatAvgs.getDouble("ddw")) + "</td>" +
									"<td>" + df2.format(fStatAvgs.getDouble("ndr")) + "</td><td>" + df2.format(fStatAvgs.getDouble("nds")) + "</td></tr>");
							
							
							
					
							// sb7 is replaced after each host so every map entry holds exactly one
							// row.
							avgsMap.put(fStatAvgs.getString("host"), sb7.toString());
							sb7 = new StringBuffer();
	
					}
					
					//Per hour
					
					
					//Host level date totals
					ResultSet fstats = stmt.executeQuery("Select host, DATE_FORMAT(timeslice,'%H') as date_S"  +
							", avg(cpu) as a_cpu, max(cpu) as m_cpu, STDDEV(cpu) as sd_cpu"  +
							", avg(sys_write_latency) as a_swl, max(sys_write_latency) as m_swl, STDDEV(sys_write_latency) as sd_swl"  +
							", avg(sys_read_latency) as a_srl, max(sys_read_latency) as m_srl, STDDEV(sys_read_latency) as sd_srl"  +
							", avg(nfs_ops) as nfs, avg(cifs_ops) as cifs, avg(fcp_ops) as fcp, avg(iscsi_ops) as iscsi" +
							", avg(disk_data_read) as ddr, avg(disk_data_written) as ddw, avg(net_data_recv) as ndr, avg(net_data_sent) as nds" +
							" FROM system_stats s" + 
							" where timeslice >= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 00:00:00')" + 
							" and timeslice <= DATE_FORMAT(DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -1 DAY),'%Y-%m-%d 23:59:59')" + 
							" GROUP by 1, 2");

					while(fstats.next()){
						
						//Host changes, write data
						if(!oldHost1.equals(fstats.getString(1))){ 
							if(!oldHost1.equals("")){
								sb3.append(avgsMap.get(oldHost1) + "</table><br/><h2>Volume Stats</h2><table class=\"heatmap\" width=\"100%\"><tr><th>Volume</th><th>Size Used</th><th>% Used</th><th>Free Space</th><th>Weekly Growth</th><th>Avg IOPS</th><th>IOPS Weekly Comparison</th><th>Avg Latency</th><th>Latency Weekly Comparison</th></tr>" +
						    			 		hostMap.get(oldHost1) + "</table>");
						    			 		
							}
							oldHost1 = fstats.getString(1);
							
							sb3.append("<h1>" + fstats.getString(1) + "</h1><h2>Filer Stats</h2><table class=\"heatmap\" width=\"100%\"><tr><th colspan=\"2\"><th colspan=\"2\">Latency (ms)</th><th colspan=\"4\">IOPS</th><th colspan=\"2\">Disk (KB/sec)</th><th colspan=\"2\">Network (KB/sec)</th></tr>" +
							"<th>Time of Day</th><th>%CPU</th><th>Read</th><th>Write</th><th>NFS</th><th>CIFS</th><th>FCP</th><th>ISCSI</th><th>Read</th><th>Write</th><th>Received</th><th>Sent</th></tr>");
							
						}
						
						// The hour label runs from that hour to the next, for example 23 gives
						// "23:00 - 24:00".
						filerHTML1 = "<tr><td><b>" + df.format(fstats.getInt(2)) + ":00 - " + df.format(fstats.getInt(2) + 1) + ":00</b></td>";
						
						filerHTML1 += "<td>" + formatCPU(fstats.getDouble("a_cpu")) + "</td>";
						filerHTML1 += "<td>" + df2.format(fstats.getDouble("a_srl")) + "</td><td>" + df2.format(fstats.getDouble("a_swl")) + "</td>";
						
						filerHTML1 += "<td>" + df1.format(fstats.getDouble("nfs")) + "</td><td>" + df1.format(fstats.getDouble("cifs")) + "</td><td>" + df1.format(fstats.getDouble("fcp")) + "</td><td>" + df1.format(fstats.getDouble("iscsi")) + "</td>";
						filerHTML1 += "<td>" + df2.format(fstats.getDouble("ddr")) + "</td><td>" + df2.format(fstats.getDouble("ddw")) + "</td>" +
																"<td>" + df2.format(fstats.getDouble("ndr")) + "</td><td>" + df2.format(fstats.getDouble("nds")) + "</td></tr>";
						
						sb3.append(filerHTML1);

					 }
					
					//Close off the last host
					if(!oldHost1.equals("")){
						sb3.append(avgsMap.get(oldHost1) + "</table><br/><h2>Volume Stats</h2><table class=\"heatmap\" width=\"100%\"><tr><th>Volume</th><th>Size Used</th><th>% Used</th><th>Free Space</th><th>Weekly Growth</th><th>Avg IOPS</th><th>IOPS Weekly Comparison</th><th>Avg Latency</th><th>Latency Weekly Comparison</th></tr>" +
				    			 		hostMap.get(oldHost1) + "</table>");
					}
					
					 // The storage report is stored under the negated alert id, for example 12
					 // becomes -12, which keeps it apart from the database report row. It is
					 // written only when the volume query returned rows.
					 if(hasRow){
						 ps.setInt(1, alertId * -1);
						 ps.setInt(2, 0);
						 ps.setDouble(3, 1.0);
						 ps.setString(4, sb3.toString());
					 	  ps.executeUpdate();
					 }
				     
				      stmt.close();
			   
			} catch (Exception e) {
			       System.out.println("Error from dailyReportTask Alert Runner!!");
			       e.printStackTrace();
			     } finally {
			       JDBCUtils.closeConnection(con);
			     }
		
	}
	//helper to convert rgb to hex
	public static String toHex(int r, int g, int b) {
	    String hexString = Integer.toHexString(new Color(r, g, b).getRGB() & 0xFFFFFF);
	    while (hexString.length() < 6) {
	        hexString = "0" + hexString;
	    }
	    return hexString;
	}
	
	/**
	 * Values of 80 and above are shown in red, lower values in green, to one decimal place; for
	 * example 80.0 gives a red "80.0%".
	 */
	public static String formatCPU(Double cpu){
		
		DecimalFormat df = new DecimalFormat("0.0");
		
		if(cpu >= 80){
			return "<span style=\"color: red\">"  + df.format(cpu) + "%</span>";
		}else{
		  return "<span style=\"color: green\">"  + df.format(cpu) + "%</span>";
		}
	}
	
	/**
	 * Returns the percentage change from oldNo to newNo, for example 120 against 100 gives 1.2,
	 * then 0.2, then "20.0%". A null baseline gives "N/A".
	 */
	public static String formatDiff(Double newNo, Double oldNo){
		
		if(oldNo == null){
			return "N/A";
		}else{
			
			DecimalFormat df = new DecimalFormat("0.0");
	    	 
	    	newNo = newNo/oldNo;
	    	newNo--;
	    	newNo = newNo * 100;
	  	  	 return df.format(newNo) + "%";
		}
		
	}
	/**
	 * Colours one hourly value relative to the largest numeric value in the same array. A null or
	 * non-numeric value, or any failure in parsing, falls through to white "FFFFFF".
	 */
	public static String getHeatMapColour(String value, String values[]){
		
		DecimalFormat df1 = new DecimalFormat("0");	 	
    			 	
    		try{
    			Double cpuVal = Double.parseDouble(value);
      		
 
	    		Double max = 0.0;
	    		for (int i = 0; i < values.length; i++) {
	    			
	    			if(Utils.isNumeric(values[i])){
	    				if(Double.parseDouble(values[i]) > max){
	    					max = Double.parseDouble(values[i]);	    			
	      		  }
	    		  }
	    		}
	    	
	    	// With value 50 and max 200 the ratio is 0.25, so red is 63.75, rounded to 64, and
	    	// green is 75, giving toHex(64,75,0) = "404b00". Higher values move toward red.
	    	Double red = (cpuVal/max) * 255;
	    	Double blue = 1 - (cpuVal/max);
	    	
    	 return toHex(Integer.parseInt(df1.format(red)),Integer.parseInt(df1.format(blue * 100)), 0);
  	 
    		}catch(Exception e){
    			return "FFFFFF";
    		}
	
	}
	
}
