package com.velvelin.alerts;

import com.velvelin.utils.JDBCUtils;
import com.velvelin.utils.LoggerUtils;
import com.velvelin.utils.Utils;
import com.velvelin.utils.snmptraps.SNMPTrapData;
import com.velvelin.utils.snmptraps.SNMPUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Class containing utility functions for sending SNMP traps
 *
 */
public class AlertTrapUtils {

	
	
	/**
	 * This method sends an SNMP trap for the data being passed in. It looks up the SNMP details based on what is in the snmp_config
	 * table and then makes a call to SNMPUtils to actually send the trap.
	 *  
	 * @param data
	 * @return true if the trap has been sent or sending of traps is disabled, false if it hasn't been sent.
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	static boolean sendTrap(SNMPTrapData data) throws IOException, IllegalAccessException, ClassNotFoundException, SQLException {
		boolean trapSent = false;
		String fileSeparator = "";
		fileSeparator = System.getProperty("file.separator");

		String catalinaHomeDir = ""; 
		catalinaHomeDir = System.getProperty("catalina.home");

		Properties props = new Properties();
		FileInputStream in = new FileInputStream( catalinaHomeDir + fileSeparator + "webapps" + fileSeparator + "ROOT" + fileSeparator + "shared" + fileSeparator + "mysql.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}

        String URL = props.getProperty("jdbc-connection-string");
        String PWUsername = props.getProperty("jdbc-database-user");
        String PWPassword = props.getProperty("jdbc-database-password");
        String PWDriverName = props.getProperty("jdbc-driver");
		
		//-- Database driver, etc taken care of above from mysql.properties
		Class.forName(PWDriverName);  
		Connection conn = DriverManager.getConnection(URL, PWUsername, PWPassword);
		Statement statement = null;
		ResultSet rs = null;

		String snmpVersion 		               = "";
		String snmpTrapOID 		               = "";
		String snmpReceiverIPAddress 	       = "";
		String snmpSenderIPAddress 	           = "";
		String snmpReceiverPort 		       = "";
		String snmpCommunity 		           = "";
		String snmpTrapEnabled 		           = "";
		String snmpSecurityLevel	           = "";
		String username	               	       = "";
		String password	              	       = "";
		String authPrivProtocol 		       = "";
		String privacyProtocol 		           = "";
		String privacyProtocolPassword 		   = "";

		try {
			statement = conn.createStatement();		

			rs =
				statement.executeQuery("select *, " +
						//-- We deal with various encrypted pieces of information in this select (snmpPassword and privacyProtocolPassword)
		                "AES_DECRYPT( snmpPassword,'" + Utils.getSharedSecret() + "') as snmpPassword2, " +
		                "AES_DECRYPT( privacyProtocolPassword,'" + Utils.getSharedSecret() + "') as privacyProtocolPassword2 " +
						"from snmp_config");

			//-- Only the first row of snmp_config is used.
			if(rs.next()) {
				snmpVersion 	          = rs.getString("snmpVersion");		
				snmpTrapOID 	      	  = rs.getString("snmpTrapOID");
				snmpReceiverIPAddress 	  = rs.getString("snmpReceiverIPAddress");
				snmpSenderIPAddress       = rs.getString("snmpSenderIPAddress");
				snmpReceiverPort 	      = rs.getString("snmpReceiverPort");
				snmpCommunity 		      = rs.getString("snmpCommunity");
				snmpTrapEnabled      	  = rs.getString("snmpTrapEnabled");
				snmpSecurityLevel		  = rs.getString("snmpSecurityLevel");
				username		          = rs.getString("snmpUsername");
				
				//-- The *2 column holds the decrypted value.
				password		          = rs.getString("snmpPassword2");
				authPrivProtocol 		  = rs.getString("authProtocol");
				privacyProtocol 		  = rs.getString("privacyProtocol");

				//-- The *2 column holds the decrypted value.
				privacyProtocolPassword       = rs.getString("privacyProtocolPassword2");
				
		}
		} finally {
			JDBCUtils.closeResultSet(rs);
			JDBCUtils.closeStatement(statement);
			JDBCUtils.closeConnection(conn);
		}

		//-- Now we have pulled the SNMP trap configuration out is it set to be sent?
		if (snmpTrapEnabled.equals("Y"))  { 

			Map<String, String> params = new HashMap<String, String>();
			params.put("snmpSecurityLevel", snmpSecurityLevel);	
			params.put("username",   username );	
			params.put("authProtocol",  authPrivProtocol);
			params.put("snmpPassword",   password);
			params.put("privacyProtocol",  privacyProtocol);
			params.put("privacyProtocolPassword", privacyProtocolPassword);

			if (LoggerUtils.isDebugLog()) {
				
				LoggerUtils.logDebug(
					"Sending ", snmpVersion, " trap [",
					data, "] from ",
					snmpSenderIPAddress, " to ",
					snmpReceiverIPAddress);
			}

			trapSent = SNMPUtils.sendTrap(snmpVersion, snmpTrapOID,	snmpReceiverIPAddress, snmpReceiverPort, 
				snmpSenderIPAddress, 
	        	data, 
	        	snmpCommunity, params);
		
		} else {	
			if (LoggerUtils.isDebugLog()) {
				LoggerUtils.logDebug("Not sending trap as it is disabled.");
			} 
			trapSent = true;
		}
		return trapSent;
	}


    /**
     * Is SNMP Trap enabled or disabled. Reads the snmpTrapEnabled flag from the snmp_config table.
     *
     * @return boolean   true - Return if SNMP Traps are enabled false if they are disabled
     */
    public static boolean isSNMPTrapEnabled(Connection conn) {

    	Statement stmt = null;
        ResultSet rs = null;

        try {

            stmt = conn.createStatement();
            rs = stmt.executeQuery("select snmpTrapEnabled from snmp_config");

            String trapEnabledYN = "";
            //-- Only the first row of snmp_config is used.
            if (rs.next()) {

                trapEnabledYN = rs.getString("snmpTrapEnabled");
                            
            }

            return trapEnabledYN.equals("Y");

        } catch( SQLException e) {

            //-- We return false here on error.
        	LoggerUtils.logThrowable( e);
            return false;

        } finally {

            JDBCUtils.closeResultSet(rs);
            JDBCUtils.closeStatement(stmt);
        }
    }


    /**
     * Gets SNMP Trap OID from the snmp_config table.
     *
     * @return String   the SNMP Trap OID, or an empty string if none is configured
     */
    public static String getOID(Connection conn) throws SQLException {

    	Statement stmt = null;
        ResultSet rs = null;
        String trapOIDVal = "";
        
        try {

            stmt = conn.createStatement();
            rs = stmt.executeQuery("select snmpTrapOID from snmp_config");

            //-- Only the first row of snmp_config is used.
            if (rs.next()) {

            	trapOIDVal = rs.getString("snmpTrapOID");
                            
            }

        } finally {

            JDBCUtils.closeResultSet(rs);
            JDBCUtils.closeStatement(stmt);
        }
        
        return trapOIDVal;
    }


}
