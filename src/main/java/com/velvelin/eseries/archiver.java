/*
 * Writes collected performance figures to a SQL database over JDBC. The constructor opens one
 * connection and prepares every statement up front. archiveVolume then inserts one storage_stats
 * row per volume per interval. archiveSystem, called after the volumes of an interval, rolls a
 * host's recent storage_stats rows into system_stats and stores the aggregation interval in
 * dbproperties once per process. Failures after construction are printed and swallowed, so one bad
 * row does not stop the caller.
 */
package com.velvelin.eseries;

import com.velvelin.utils.Utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class archiver extends Thread {

	private Connection connection;
	private String driverName;
	private String url;
	private String username;
	private String password;
	
	private boolean initialized;
	
	private PreparedStatement pstmt_storage_stats;
	private PreparedStatement pstmt_system_stats;
	private PreparedStatement pstmt_dbproperties;
	private PreparedStatement pstmt_del_dbproperties;
	
	private String licenseFile = "";
	
	public archiver(	String driverName, 
						String url, 
						String username, 
						String password,
						String svrName,
						String spare1,
						String spare2,
						String spare3,
						String licenseFile ) {
		
		// Any failure below exits the whole process with status 1, so the constructor only returns
		// normally once all four statements are prepared and initialized is true.
		initialized = false;
		connection = null;
		
		this.driverName = driverName;
		this.url = url;
		this.username = username;
		this.password = password;
		this.licenseFile = licenseFile;
		
		try {
			connection = DriverManager.getConnection(this.url, this.username, this.password);

			pstmt_storage_stats = connection.prepareStatement(		"insert into storage_stats( timeslice, host, vserver, volume, avg_latency, total_ops, read_data, write_data, " +
																	"nfs_read_data, nfs_read_latency, nfs_write_data, nfs_write_latency ) " +
																	"values( current_timestamp(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");;
					
			pstmt_dbproperties = connection.prepareStatement( "insert into dbproperties( hostname, name, value ) values( ?, ?, ? )" );																	
			pstmt_del_dbproperties = connection.prepareStatement( "delete from dbproperties where hostname = ?" );																	
																	
			// Insert-select that sums and averages the storage_stats rows of one host newer than
			// the given number of seconds, giving one system_stats row per vserver value, which
			// the collector fills with the controller letter; the nfs_* columns feed the latency
			// and disk columns, and read_data/write_data feed the op counts.
			pstmt_system_stats = connection.prepareStatement( "insert into system_stats( timeslice, host, node, cpu, sys_write_latency, sys_read_latency, disk_data_read, disk_data_written, read_ops, write_ops ) " +
																"select current_timestamp(), host, vserver, 0, avg(nfs_write_latency), avg( nfs_read_latency ), sum( nfs_read_data ), " +
																"sum( nfs_write_data ), sum( read_data ), sum( write_data ) from storage_stats where host = ? " +
																"and timeslice > date_add( current_timestamp(), interval -? second ) group by host, vserver" );								
			initialized = true;
					
		} catch (Exception e) {
			 
			System.out.println();
			System.out.println("Error in Archiver");
			System.out.println("-----------------");
			System.out.println();
			e.printStackTrace();
			
			System.out.println();
			System.out.println("Recommendation");
			System.out.println("--------------");			
			System.out.println("Check the PW settings in the agent properties file.");
			System.exit(1);
					
		}
		
		
	}  // end constructor
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	public void archiveSystem(String hostname) {
		final String methodName = "[archiveSystem] - ";
		
		try {
			
			Utils.dailyLicenseCheck(hostname, licenseFile, Global.loggingEnabled);
						
			// Global.storedDBParams is shared and set only after both updates succeed, so a failed
			// write is tried again on the next call; deleting first leaves a single
			// agg_interval_secs row for this host.
			if (!Global.storedDBParams) {
				pstmt_del_dbproperties.setString(1, hostname);
				pstmt_del_dbproperties.executeUpdate();
				pstmt_dbproperties.setString(1, hostname);
				pstmt_dbproperties.setString(2, "agg_interval_secs");
				pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
				pstmt_dbproperties.executeUpdate();
				Global.storedDBParams = true;
			}

			// Aggregates the recent volume stats into the system stats
			pstmt_system_stats.setString( 1, hostname );
			// The window is half the aggregation interval by integer division: 300 gives 150, and
			// 301 also gives 150.
			pstmt_system_stats.setInt( 2, Global.aggIntervalSecs/2 );
			pstmt_system_stats.executeUpdate();
			
		} catch (Exception e) {                
			System.out.println( methodName + "Archiver Error! " + e.toString() );
			e.printStackTrace();
		}
		
		
	}
	
	public void archiveVolume( String hostname, String VServer, String Volume, VolPerfStats volPerfStats ) {
		final String methodName = "[archiveVolume] - ";
		
		try {
									
			pstmt_storage_stats.setString( 1, hostname );	
			pstmt_storage_stats.setString( 2, VServer );
			pstmt_storage_stats.setString( 3, Volume );
			
			// Average Latency
			
			if ( volPerfStats.readOps + volPerfStats.writeOps > 0 ) {
				// Ops-weighted mean of read and write latency: 30 reads at 2 and 10 writes at 6
				// give (60 + 60) / 40 = 3. With no ops, the division is skipped and 0 is stored.
				pstmt_storage_stats.setDouble( 4, ( ( volPerfStats.readOps * volPerfStats.readLatency ) + (  volPerfStats.writeOps * volPerfStats.writeLatency ) ) / (  volPerfStats.readOps + volPerfStats.writeOps ) );
			} else {
				pstmt_storage_stats.setDouble( 4, 0 );				
			}
			
			/* Not logged: flash cache hits, flash cache KB/S, flash cache latency */
			
			// Total Ops
			
			pstmt_storage_stats.setDouble( 5,  volPerfStats.readOps + volPerfStats.writeOps );
			
			// Detail Ops / KBs
			
			pstmt_storage_stats.setDouble( 6,  volPerfStats.readOps ); /* read_data */
			pstmt_storage_stats.setDouble( 7,  volPerfStats.writeOps ); /* write_data */
			pstmt_storage_stats.setDouble( 8,  volPerfStats.readKBS ); /* nfs_read_data */
			pstmt_storage_stats.setDouble( 9,  volPerfStats.readLatency ); /* nfs_read_latency */
			pstmt_storage_stats.setDouble( 10, volPerfStats.writeKBS ); /* nfs_write_data */
			pstmt_storage_stats.setDouble( 11, volPerfStats.writeLatency ); /* nfs_write_latency */
			
			pstmt_storage_stats.executeUpdate();    

			
		} catch (Exception e) {                
			// The insert is not retried; every declared field of the stats object, including the
			// cached references, is printed to help trace the bad value.
			System.out.println( methodName + "Archiver Error! " + e.toString() );
			
			try
			  {
			    Field[] fieldlist = volPerfStats.getClass().getDeclaredFields();
			    for (Field field : fieldlist)
			    {
			    	System.out.println(field.getName() + " - " + field.getType() + " - " + field.get(volPerfStats)); 
			    }
			  }
			  catch (IllegalAccessException e1)
			 {}			
			
			e.printStackTrace();
		}
	}
}
