/*
 * Rebuilds, for each matching server listed in monitoredservers, a PL/SQL-to-SQL group named
 * plsql_<servername> in the repository. One repository connection, con1, reads the server list,
 * with passwords decrypted inside the query using the shared secret, and carries every write. Each
 * target server gets its own connection, which is closed after its pass. Per server the task reads
 * the version and chooses a query by major version. It then deletes the old group rows and
 * description, writes a fresh description, and adds one sql_groups row per mapping.
 */
package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class plsqlGroupTask implements Runnable {
	
    private String pwURL = "";
    private String pwUsername = "";
    private String pwPassword = "";
    private String pwDriverName = "";

	public plsqlGroupTask(String pwURL, String pwUsername, String pwPassword, String pwDriverName ) {
		
		this.pwURL = pwURL;
		this.pwUsername = pwUsername;
		this.pwPassword = pwPassword;
		this.pwDriverName = pwDriverName;
		
		Date d = new Date();
		
		System.out.println("Starting plsqlGroupTask [ " + d.toString() + " ]");
		
		System.out.println( pwURL + ":" + pwUsername + ":********:" + pwDriverName);
	
	}
    		

	@Override
	public void run() {

        Connection con1 = null;
        try {

        	Class.forName( this.pwDriverName );
            con1 = DriverManager.getConnection( this.pwURL, this.pwUsername, this.pwPassword);
            Statement s1 = con1.createStatement();
            
            String username = "";
			String password = "";
			Object passwordRAW = null;
			Date ts = new Date();
			
			ResultSet rs1 = s1.executeQuery( "Select servername, connectionstring, username, AES_DECRYPT( password,'" + Utils.getSharedSecret() + "') as password, drivername from monitoredservers where dbtype = 'ORACLE'");
			while( rs1.next() ) {
				String servername = rs1.getString("servername");
				String connectionstring = rs1.getString("connectionstring");
				username = rs1.getString("username");
				password = rs1.getString("password");
				String drivername = rs1.getString("drivername");
				
				String groupName = "plsql_" + servername;
				Connection con = null;
				//Makes a prepared statement.
				try{
					PreparedStatement ps1 = con1.prepareStatement("insert into sql_groups ( sql_id, category, group_name ) values( ?, ?, ? )" );
										
					
					Class.forName( drivername );
					con = DriverManager.getConnection( connectionstring, username, password );
					Statement s = con.createStatement();
					
					String dbVersion = "";
					int majorVersion = 0;
					
					ts = new Date();
					String sql = "";
					ResultSet dbVersions = s.executeQuery("select version from v$instance");
					while( dbVersions.next() ) {
						dbVersion = dbVersions.getString(1);
						// The major version is the text before the first dot, e.g. '10.2.0.4.0'
						// gives 10; a version with no dot makes substring throw, which sends this
						// server to the cleanup branch.
						majorVersion = new Integer( dbVersion.substring(0,dbVersion.indexOf("."))).intValue();
					}
					
					System.out.println( "Connected to " + servername + " (version: " + dbVersion + ") at " + ts.toString() );
					// From version 10 on, hash values are joined to v$sql so that a real sql_id is
					// stored; on earlier servers the KGLNADHV value itself goes into sql_id.
					if( majorVersion >= 10 ) {
						sql = "select distinct KGLNACNM, v.sql_id from velvelin_groups x, v$sql v where x.KGLNADHV = v.hash_value";
					}
					else {
						sql = "select distinct KGLNACNM, KGLNADHV from velvelin_groups";
					}
					
					ResultSet rs = s.executeQuery( sql );
					
					PreparedStatement ps = con1.prepareStatement("delete from sql_groups where group_name = ?" );
					ps.setString( 1, groupName );
					PreparedStatement gps  = con1.prepareStatement("delete from sql_group_desc where name = ? and parent_id=0");
					gps.setString( 1, groupName );
					// Old rows are removed before the inserts, so each run replaces the group
					// rather than adding to it.
					ps.executeUpdate();
					gps.executeUpdate();
					gps  = con1.prepareStatement("insert into sql_group_desc ( name, description, parent_id ) values( ?, ?, ? )");
					gps.setString( 1, groupName );
					gps.setString( 2, "VelveLin automatically created PL/SQL to SQL mapping." );
					gps.setInt(3,  0 );
					gps.executeUpdate();
					while( rs.next() ) {
						
						String group = rs.getString(1);
						// Names longer than 512 characters are cut to their first 511.
						if( group.length() > 512 ) {
							group = group.substring( 0, 511 );
						}
						
						ps1.setString(1, rs.getString(2));
						ps1.setString(2, group);
						ps1.setString( 3,  groupName );
						ps1.executeUpdate();
					}
				} catch(Exception e) {
					System.out.println("PLSQL Job Failed for " + servername + " at " + ts.toString() );
					System.out.println( e.toString());
					
					// Clean-up entries the database partially populated 
					PreparedStatement ps = con1.prepareStatement("delete from sql_groups where group_name = ?" );
					ps.setString( 1, groupName );
					PreparedStatement gps  = con1.prepareStatement("delete from sql_group_desc where name = ? and parent_id=0");
					gps.setString( 1, groupName );
					ps.executeUpdate();
					gps.executeUpdate();
					
				} finally {
					// The per-server connection is closed whether or not its pass succeeded.
					JDBCUtils.closeConnection( con );
				}
				
				
			}
			

            
            
            s1.close();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	JDBCUtils.closeConnection( con1 );
        }		
	
	}
	
}
