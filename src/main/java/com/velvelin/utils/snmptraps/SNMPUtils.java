/*
 * Sends a single SNMP v1, v2c or v3 trap over UDP with snmp4j. sendTrap checks the version string,
 * has updatePDU build the trap, registers a USM user with updateSnmpObjectForV3 when the version
 * is v3, builds the destination with updateTarget, sends once and closes the session. The nested
 * enums turn configuration strings into snmp4j constants and throw IllegalArgumentException on
 * null or unknown strings. For v3 the properties map supplies the security level, the username
 * and, depending on the level, the authentication and privacy settings.
 */
package com.velvelin.utils.snmptraps;

import com.velvelin.utils.LoggerUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Map;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPUtils
{
	//Versions
	public enum Version
	{
		/**
		 * Each constant carries the snmp4j version number that updateTarget sets on the target.
		 */
		VERSION1(SnmpConstants.version1), VERSION2(SnmpConstants.version2c), VERSION3(SnmpConstants.version3);
		
		private int snmpVersion;
		
		private Version(int snmpVersion)
		{
			this.snmpVersion = snmpVersion;
		}

		/**
		 * Only the exact, case-sensitive strings "v1", "v2" and "v3" are accepted, and "v2"
		 * selects v2c; null or any other string throws, so callers never receive null.
		 */
		public static Version getVersion(String version)
		{
			Version ret = null;
			if(version != null)
			{
				if(version.equals("v1"))
					ret = Version.VERSION1;
				else if(version.equals("v2"))
					ret = Version.VERSION2;
				else if(version.equals("v3"))
					ret = Version.VERSION3;
			}
			
			if(ret == null)
			{
				throw new IllegalArgumentException("version string[" + version + "] not supported");
			}
			
			return ret;
		}

		public int getSnmpConstantsVersion() {
			return snmpVersion;
		}		
	}
	
	//SNMPv3 security levels
	public static enum SNMP_V3_SECURITY_LEVEL
	{
		NO_AUTH_NO_PRIV(SecurityLevel.NOAUTH_NOPRIV), //No auth/priv
		AUTH_NO_PRIV(SecurityLevel.AUTH_NOPRIV), //auth but no priv
		AUTH_PRIV(SecurityLevel.AUTH_PRIV); //Auth+priv

		//The number to be used as security level as in the snmp4j library.
		private int level;
		
		private SNMP_V3_SECURITY_LEVEL(int level)
		{
			this.level = level;
		}
		
		/**
		 * Goes through getSecurityLevelEnum, so a null or unknown string throws instead of falling
		 * back to a default level.
		 */
		public static int getSecurityLevel(String securityLevelStr)
		{
			return getSecurityLevelEnum(securityLevelStr).getSecurityLevel();
		}
		
		/**
		 * The string must equal a constant name exactly: "AUTH_PRIV" gives AUTH_PRIV, while
		 * "auth_priv" throws.
		 */
		public static SNMP_V3_SECURITY_LEVEL getSecurityLevelEnum(String securityLevelStr)
		{
			SNMP_V3_SECURITY_LEVEL ret = null;
			if(securityLevelStr != null)
			{
				if(securityLevelStr.equals("NO_AUTH_NO_PRIV"))
					ret = NO_AUTH_NO_PRIV;
				else if (securityLevelStr.equals("AUTH_NO_PRIV"))
					ret = AUTH_NO_PRIV;
				else if(securityLevelStr.equals("AUTH_PRIV"))
					ret = AUTH_PRIV;
			}
			
			if(ret == null)
			{
				throw new IllegalArgumentException("Security Level string[" + securityLevelStr + "] not supported");
			}
			
			return ret;
		}
		
		public int getSecurityLevel() { return this.level; }
	}
	
	//Enum to return the OIDs for each protocol
	public static enum SNMP_V3_AUTH_PROTOCOL
	{
		MD5(AuthMD5.ID),
		SHA(AuthSHA.ID);
		
		private OID oid;
		private SNMP_V3_AUTH_PROTOCOL(OID oid)
		{
			this.oid = oid;
		}
		
		public OID getOID() { return this.oid; }
		
		/**
		 * Only "MD5" and "SHA" resolve; any other string throws inside getAuthProtocol.
		 */
		public static OID getOIDFromAuthProtocolStr(String authProtocolStr)
		{
			return SNMP_V3_AUTH_PROTOCOL.getAuthProtocol(authProtocolStr).getOID();
		}		
		
		public static SNMP_V3_AUTH_PROTOCOL getAuthProtocol(String authProtocolStr)
		{
			SNMP_V3_AUTH_PROTOCOL ret = null;
			if(authProtocolStr != null)
			{
				if(authProtocolStr.equals("MD5"))
					ret = MD5;
				else if(authProtocolStr.equals("SHA"))
					ret = SHA;
			}
			
			if(ret == null)
				throw new IllegalArgumentException("Auth protocol string[" + authProtocolStr + "] not supported");
			
			return ret;			
		}
		
	}
	
	//Enum to return the OIDs for each protocol
	public static enum SNMP_V3_PRIV_PROTOCOL
	{
		DES(PrivDES.ID),
		DES3(Priv3DES.ID),
		AES128(PrivAES128.ID),
		AES192(PrivAES192.ID);
		
		private OID oid;
		private SNMP_V3_PRIV_PROTOCOL(OID oid)
		{
			this.oid = oid;
		}
		
		public OID getOID() { return this.oid; }
		
		public static OID getOIDFromPrivProtocolStr(String authProtocolStr)
		{
			return SNMP_V3_PRIV_PROTOCOL.getAuthProtocol(authProtocolStr).getOID();
		}		
		
		/**
		 * Resolves privacy protocol strings: "3DES" selects DES3, the others must equal a constant
		 * name, and null or anything else throws.
		 */
		public static SNMP_V3_PRIV_PROTOCOL getAuthProtocol(String authProtocolStr)
		{
			SNMP_V3_PRIV_PROTOCOL ret = null;
			if(authProtocolStr != null)
			{
				if(authProtocolStr.equals("DES"))
					ret = DES;
				else if(authProtocolStr.equals("3DES"))
					ret = DES3;
				else if(authProtocolStr.equals("AES128"))
					ret = AES128;
				else if(authProtocolStr.equals("AES192"))
					ret = AES192;
			}
			
			if(ret == null)
				throw new IllegalArgumentException("Privacy protocol string[" + authProtocolStr + "] not supported");
			
			return ret;
		}
		
	}	

	/**
	 * Returns false only when a response PDU arrives with a non-zero error status; when there is
	 * no response event or no response PDU, the result stays true. Bad version or v3 settings
	 * throw IllegalArgumentException.
	 */
	public static boolean sendTrap(String version, String enterpriseOID, String host, String port, String agentAddress, SNMPTrapData snmpData, String community, Map<String,String> propertiesMap) throws IOException
	{
		boolean ret = true;
        Version ver = Version.getVersion(version);
        // Create Transport Mapping
        TransportMapping<?> transport = new DefaultUdpTransportMapping();
        // Listening lets the transport take in any reply to the send; the close in the finally
        // block stops it again.
        transport.listen();
        
        Snmp snmpObj = new Snmp(transport);
        ResponseEvent response;
        try
        {
        	//Prepare the PDU
        	PDU trap = updatePDU(ver,enterpriseOID,agentAddress,snmpData,null);
        	//For snmpv3, set up the USM user
        	if(ver == Version.VERSION3)
        	{
        		// The user has to be registered before the send so that the v3 message can be
        		// secured with that user's keys.
        		updateSnmpObjectForV3(propertiesMap,snmpObj);
        	}
        
        	//Create Target
        	response = snmpObj.send(trap, updateTarget(ver, host, port, community,propertiesMap,null,propertiesMap.get("snmpSecurityLevel"),propertiesMap.get("username")));
        }
        finally
        {
        	snmpObj.close(); // also when the PDU, user or target cannot be made: closes the transport and its listener
        }
    	// response is read only after send has returned normally, because an exception from the
    	// try block skips this part.
    	if(response != null)
    	{
			PDU responsePDU = response.getResponse();
			if(responsePDU != null)
			{
				int errorStatus = responsePDU.getErrorStatus();
				if(errorStatus != PDU.noError)
				{
					ret = false;
				}
			}    		
    	}

    	
		return ret;
	}
	
	/**
	 * The target argument is replaced in every branch. v1 and v2c authenticate by community
	 * string; v3 takes its level from the snmpSecurityLevel map entry and its security name from
	 * userName.
	 */
	private static AbstractTarget updateTarget(Version version, String host, String port, String community, Map<String,String> propertiesMap, AbstractTarget target, String securityLevel, String userName) 
	{
		switch(version)
		{
			case VERSION1:
			case VERSION2:
				target = new CommunityTarget(); 
				((CommunityTarget)target).setCommunity(new OctetString(community));
				break;
			case VERSION3:
				target = new UserTarget();			
				target.setSecurityLevel(SNMP_V3_SECURITY_LEVEL.getSecurityLevel(propertiesMap.get("snmpSecurityLevel")));
				target.setSecurityName(new OctetString(userName));
				break;
		}
		target.setAddress(new UdpAddress(host + "/" + port));
		// With two retries and a 5000 ms timeout, a send that waits for a reply can go out up to
		// three times.
		target.setRetries(2);
		target.setTimeout(5000); // 5 secs
		target.setVersion(version.getSnmpConstantsVersion());
		return target;
	}

	/**
	 * The pdu argument is replaced by a new PDU whose class matches the version. v1 carries the
	 * agent address and enterprise in its header; v2c and v3 rely on the bindings added after the
	 * switch.
	 */
	private static PDU updatePDU(Version version, String enterpriseOID, String agentAddress, SNMPTrapData snmpData, PDU pdu)
	{
		switch(version)
		{
			case VERSION1:
				pdu = new PDUv1();
				PDUv1 ver1 = (PDUv1)pdu;
				pdu.setType(PDU.V1TRAP);
				ver1.setAgentAddress(new IpAddress(agentAddress)); //Agent address
				ver1.setEnterprise(new OID(enterpriseOID)); //Enterprise OID
				ver1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC); //enterpriseSpecific
				// Generic type enterpriseSpecific with specific code 1, so receivers tell v1 traps
				// apart by the enterprise OID.
				ver1.setSpecificTrap(1);
				break;
			case VERSION2:
				pdu = new PDU();
				pdu.setType(PDU.TRAP);
				break;
			case VERSION3:
				pdu = new ScopedPDU();
				pdu.setType(PDU.TRAP);
				break;
		}
		// The RuntimeMXBean uptime is in milliseconds: 12345 ms divided by 10 gives 1234 ticks.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10))); //Up-time in hundredths of a second
		// The enterprise OID doubles as the trap OID, so a v1 trap carries it both in the header
		// and in this binding.
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(enterpriseOID)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress(agentAddress))); //Agent address - same as in v1 version
		if(snmpData != null)
		{
			//Each non-empty public field with a known OID becomes a variable binding
			for(Field field : snmpData.getClass().getFields())
			{
				// getFields lists public fields only, inherited ones included. If reading a field
				// fails, the failure is logged, data stays null and the field is skipped.
				Object data = null;
				try {
					data = field.get(snmpData);
				} catch (IllegalAccessException e) {
					LoggerUtils.logThrowable(e, "Unable to access ", field, " in snmpData");
				}
				if(data != null)
				{
					// Values are sent as trimmed toString text: " up " is sent as "up", and a
					// blank value is dropped.
					String sData = data.toString().trim();
					if(!sData.isEmpty())
					{
						OctetString octData = new OctetString(sData);
						// The field name is the key for the OID lookup; a null OID leaves the
						// field out of the trap.
						String OIDStr = snmpData.getOID(field.getName());
						if(OIDStr != null)
						{
							OID varOID = new OID(OIDStr);
							pdu.add(new VariableBinding(varOID, octData));
						}
					}
				}
			}
		}

		return pdu;
	}

	/**
	 * Adds 3DES to the shared SecurityProtocols instance and registers a USM with a fresh local
	 * engine ID, using engine boots of 0. Authentication settings are filled only for AUTH_NO_PRIV
	 * and AUTH_PRIV, and privacy settings only for AUTH_PRIV. Unused protocols and passphrases
	 * stay null in the UsmUser.
	 */
	private static void updateSnmpObjectForV3(Map<String, String> propertiesMap, Snmp snmpObj) {
		SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES()); // not among snmp4j's default protocols
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		SecurityModels.getInstance().addSecurityModel(usm);
		OID authProtocol = null;
		OctetString authPasswd = null;
		OID privProtocol = null;
		OctetString privPasswd = null;
		String secLevel = propertiesMap.get("snmpSecurityLevel");
		// A missing or unknown level throws here, before any user is built.
		if((SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(secLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_NO_PRIV) || (SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(secLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_PRIV))
		{
			authProtocol = SNMP_V3_AUTH_PROTOCOL.getOIDFromAuthProtocolStr(propertiesMap.get("authProtocol"));
			authPasswd = new OctetString(propertiesMap.get("snmpPassword"));
		}
		if(SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(secLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_PRIV)
		{
			privProtocol = SNMP_V3_PRIV_PROTOCOL.getOIDFromPrivProtocolStr(propertiesMap.get("privacyProtocol"));
			privPasswd = new OctetString(propertiesMap.get("privacyProtocolPassword"));			
		}
		// The same username entry is passed by sendTrap as the target's security name, so the
		// registered user matches the target.
		OctetString username = new OctetString(propertiesMap.get("username"));
		UsmUser user = new UsmUser(username, authProtocol, authPasswd, privProtocol, privPasswd);
		snmpObj.getUSM().addUser(username, user);
	}
}
