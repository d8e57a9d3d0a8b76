/*
 * Builds and sends one SNMP trap or notification carrying an alert's data, for protocol versions
 * 1, 2c or 3. sendTrap parses the version text, opens a UDP transport and has updatePDU build the
 * message. For version 3 it has updateSnmpObjectForV3 register a user, then updateTarget builds
 * the destination. The nested enums turn configuration strings into library constants and throw
 * IllegalArgumentException for anything unrecognised. Version 3 settings come from one string map
 * whose username entry feeds both the registered user and the target's security name.
 */
package com.velvelin.utils;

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

public class SNMPUtils {
    /**
     * Maps the config strings v1, v2 and v3 to the library's numeric version constants, which
     * updateTarget copies onto the target.
     */
    public enum Version {
        VERSION1    (SnmpConstants.version1),       // 0
        VERSION2    (SnmpConstants.version2c),      // 1 --> note that version2c corresponds to SNMP2
        VERSION3    (SnmpConstants.version3);       // 3

        private int snmpVersion;
        private Version(int snmpVersion) {this.snmpVersion=snmpVersion; }
        /**
         * Matching is exact and case sensitive, so V1 or v2c throw just as null does.
         */
        public static Version getVersion(String versionstr)  {
            Version selected = null;
            if (versionstr != null) {
                if (versionstr.equals("v1")) {
                    selected = VERSION1;
                } else if (versionstr.equals("v2")) {
                    selected = VERSION2;
                } else if (versionstr.equals("v3")) {
                    selected = VERSION3;
                }
            }
            if(selected == null) {
                throw new IllegalArgumentException("version string["+versionstr+"] not supported");
            }
            return selected;
        }        
        public int getSnmpConstantsVersion() { return this.snmpVersion; }

    }
    
    /**
     * Maps security level names to the library's level integers; the accepted strings are exactly
     * the constant names.
     */
    public enum SNMP_V3_SECURITY_LEVEL {
        NO_AUTH_NO_PRIV (SecurityLevel.NOAUTH_NOPRIV),
        AUTH_NO_PRIV    (SecurityLevel.AUTH_NOPRIV),
        AUTH_PRIV       (SecurityLevel.AUTH_PRIV);

        private int level;
        private SNMP_V3_SECURITY_LEVEL(int level) {this.level=level; }
        /**
         * Delegates to getSecurityLevelEnum, so unknown or null input throws rather than falling
         * back to a default.
         */
        public static int getSecurityLevel(String namestr)  {
            return getSecurityLevelEnum(namestr).getSecurityLevel();
        }
        public static SNMP_V3_SECURITY_LEVEL getSecurityLevelEnum(String namestr)  {
            SNMP_V3_SECURITY_LEVEL selected = null;
            if (namestr != null) {
                if (namestr.equals("NO_AUTH_NO_PRIV")) {
                    selected = NO_AUTH_NO_PRIV;
                } else if (namestr.equals("AUTH_NO_PRIV")) {
                    selected = AUTH_NO_PRIV;
                } else if (namestr.equals("AUTH_PRIV")) {
                    selected = AUTH_PRIV;
                }
            }
            if(selected == null) {
                throw new IllegalArgumentException("Security Level string["+namestr+"] not supported");
            }
            return selected;
        }        
        public int getSecurityLevel() { return this.level; }

    }
    
    
    /**
     * Each constant holds the library's OID for its authentication algorithm;
     * updateSnmpObjectForV3 passes that OID into the UsmUser.
     */
    public enum SNMP_V3_AUTH_PROTOCOL {
        MD5      (AuthMD5.ID),
        SHA      (AuthSHA.ID);
    
        private OID oid;
        private SNMP_V3_AUTH_PROTOCOL(OID oid) {this.oid = oid; }
        public OID getOID() { return oid;}
       
        public static OID getOIDFromAuthProtocolStr(String protocolstr)  {
                return getAuthProtocol(protocolstr).getOID();
        } 
        
        public static SNMP_V3_AUTH_PROTOCOL getAuthProtocol(String protocolstr) {
            SNMP_V3_AUTH_PROTOCOL selected = null;
            if (protocolstr != null) {
                if (protocolstr.equals("MD5")) {
                    selected = MD5;
                } else if (protocolstr.equals("SHA")) {
                    selected = SHA;
                }
            }
            if(selected == null) {
                throw new IllegalArgumentException("Auth protocol string["+protocolstr+"] not supported");
            }
            return selected;
        }        
    
    }
    
    /**
     * The input string 3DES selects DES3 because a Java constant name cannot start with a digit,
     * so lookup compares strings explicitly rather than matching by constant name.
     */
    public enum SNMP_V3_PRIV_PROTOCOL {
        DES      (PrivDES.ID),
        DES3     (Priv3DES.ID),
        AES128   (PrivAES128.ID),
        AES192   (PrivAES192.ID);
        
        private OID oid;
        private SNMP_V3_PRIV_PROTOCOL(OID oid) {this.oid = oid; }
        public OID getOID() { return oid;}
       
        /**
         * Delegates to this enum's getAuthProtocol, which resolves privacy protocol names despite
         * what its name suggests.
         */
        public static OID getOIDFromPrivProtocolStr(String protocolstr)  {
                return getAuthProtocol(protocolstr).getOID();
        } 
        
        public static SNMP_V3_PRIV_PROTOCOL getAuthProtocol(String protocolstr) {
            SNMP_V3_PRIV_PROTOCOL selected = null;
            if (protocolstr != null) {
                if (protocolstr.equals("DES")) {
                    selected = DES;
                } else if (protocolstr.equals("3DES")) {
                    selected = DES3;
                } else if (protocolstr.equals("AES128")) {
                    selected = AES128;
                } else if (protocolstr.equals("AES192")) {
                    selected = AES192;
                }
            }
            if(selected == null) {
                throw new IllegalArgumentException("Privacy protocol string["+protocolstr+"] not supported");
            }
            return selected;
        }        
    
    }
    
    
    /**
     * Returns false only when a response PDU arrives carrying an error status. A null event or a
     * null response, as with an unconfirmed trap, counts as success. inputSnmpConfig is read for
     * every version, so it must not be null even for v1 and v2.
     */
    public static boolean sendTrap(String versionString,
            String enterpriseOID,
            String targetAddr, String port,  String inetAddr, SNMPTrapData trapData, String community, Map<String, String> inputSnmpConfig ) throws IOException, IllegalAccessException {
        Version version =  Version.getVersion(versionString);
        // Create Transport
        TransportMapping transport = new DefaultUdpTransportMapping();
        // The transport must be listening before send so that any reply can be received.
        transport.listen();

        Snmp snmp = new Snmp( transport );
        ResponseEvent response;
        try {
            PDU pdu = updatePDU(version, enterpriseOID, inetAddr, trapData, null);

            // The user has to be registered before send, because the version 3 target only names the
            // user and the security layer looks up its keys by that name.
            if (version == Version.VERSION3) {updateSnmpObjectForV3(inputSnmpConfig, snmp); }
            response = snmp.send(pdu, updateTarget(version, targetAddr, port, community, inputSnmpConfig, null, inputSnmpConfig.get("snmpSecurityLevel") , inputSnmpConfig.get("username")));
        } finally {
            // The transport is released before the response is inspected, also when the PDU, user
            // or target cannot be made; the checks below only read the event object already returned.
            snmp.close();
        }
        if(response != null) {
            PDU responsePDU = response.getResponse();
            if (responsePDU != null) {
                if (responsePDU.getErrorStatus() != PDU.noError) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Always builds a fresh target, because every version branch assigns a new object and the
     * target argument is overwritten. Versions 1 and 2 carry the community string and ignore the
     * level and username. Version 3 carries the security level parsed from the map and the
     * username as its security name. The address text is host, slash, port: port 162 gives
     * targetAddr followed by /162. Two retries with a 5000 ms timeout apply to every version.
     */
    private static AbstractTarget updateTarget(Version version, String targetAddr, String port, String community, Map<String, String> inputSnmpConfig, AbstractTarget target, String snmpSecurityLevel, String username) {
        switch(version) {
        case VERSION1: case VERSION2:
            target = new CommunityTarget();
            ((CommunityTarget)target).setCommunity(new OctetString(community));
            break;
        case VERSION3: 
            target = new UserTarget();
            target.setSecurityLevel(SNMP_V3_SECURITY_LEVEL.getSecurityLevel(inputSnmpConfig.get("snmpSecurityLevel")));
            target.setSecurityName(new OctetString(username));
        }
        target.setAddress(new UdpAddress(targetAddr+'/'+port));
        target.setRetries(2);
        target.setTimeout(5000);
        target.setVersion(version.getSnmpConstantsVersion());
        return target;
    }
    
    /**
     * Ignores the pdu argument and creates the type each version needs: a PDUv1 enterprise-specific
     * trap (specific code 1) with the enterprise OID and an agent address for version 1, a plain notification for 2c and a scoped notification for 3. It then
     * adds the up-time (JVM up-time in hundredths of a second), trap OID and trap address bindings, followed by one string binding per
     * filled field of trapData.
     */
    private static PDU updatePDU(Version version, String enterpriseOID, String inetAddr, SNMPTrapData trapData, PDU pdu) throws IllegalAccessException {
        switch(version) {
        case VERSION1: 
            pdu = new PDUv1();
            pdu.setType(PDU.V1TRAP);
            ((PDUv1) pdu).setAgentAddress(new IpAddress(inetAddr));
            ((PDUv1) pdu).setEnterprise(new OID(enterpriseOID));
            ((PDUv1) pdu).setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
            ((PDUv1) pdu).setSpecificTrap(1);
            break;
        case VERSION2: 
            pdu = new PDU();
            pdu.setType(PDU.NOTIFICATION);
            break;
        case VERSION3: 
            pdu = new ScopedPDU();
            pdu.setType(PDU.NOTIFICATION);
            break;
        }
        
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        // enterpriseOID must be dotted numeric text that OID can parse; the receiver reads it as
        // the kind of trap being sent.
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(enterpriseOID)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress(inetAddr)));
        
        if(trapData != null) {
            // getFields returns only public fields, so the private prefix and table are never
            // sent. Java does not guarantee the order of the returned fields, so the bindings
            // after the first three may arrive in any order.
            Field[] fields = trapData.getClass().getFields();
            for(Field field : fields) {
                Object fieldObject = field.get(trapData);
                if(fieldObject != null) {
                    // Values are trimmed and blank ones are dropped. A Status of " OK " is sent as
                    // OK under the prefix plus 8, while a Status of only spaces adds nothing.
                    String trimmedValue =  fieldObject.toString().trim();
                    if(!trimmedValue.isEmpty()) {
                        OctetString fieldValue = new OctetString(trimmedValue);
                        String currentFieldOID = trapData.getOID(field.getName());
                        // A public field with no table entry is skipped rather than causing a
                        // failure.
                        if(currentFieldOID != null) {
                            OID oid = new OID(currentFieldOID);
                            pdu.add(new VariableBinding(oid, fieldValue));
                        }
                    }
                }
            }
        }
        
        return pdu;
    }

    /**
     * Creates a USM with a new local engine ID and registers it in the process-wide SecurityModels
     * singleton, then builds one user from the map. Authentication settings are read for
     * AUTH_NO_PRIV and AUTH_PRIV, and privacy settings only for AUTH_PRIV. For NO_AUTH_NO_PRIV all
     * four values stay null. An unknown level, auth or privacy name throws
     * IllegalArgumentException before any user is added.
     */
    private static void updateSnmpObjectForV3(Map<String, String> inputSnmpConfig,  Snmp snmp) {
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);

        OID authProtocol = null;
        OctetString authPassword = null;
        OID privProtocol = null;
        OctetString privPassword = null;
        String snmpSecLevel = inputSnmpConfig.get("snmpSecurityLevel");
        if(SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(snmpSecLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_NO_PRIV || SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(snmpSecLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_PRIV) {
            authProtocol = SNMP_V3_AUTH_PROTOCOL.getOIDFromAuthProtocolStr(inputSnmpConfig.get("authProtocol"));
            authPassword = new OctetString(inputSnmpConfig.get("snmpPassword"));
        }

        if(SNMP_V3_SECURITY_LEVEL.getSecurityLevelEnum(snmpSecLevel) == SNMP_V3_SECURITY_LEVEL.AUTH_PRIV) {
            privProtocol = SNMP_V3_PRIV_PROTOCOL.getOIDFromPrivProtocolStr(inputSnmpConfig.get("privacyProtocol"));
            privPassword = new OctetString(inputSnmpConfig.get("privacyProtocolPassword"));
        }
        
        // The same username string serves as both the user name and the security name, matching
        // what updateTarget puts on the version 3 target.
        OctetString userNameStr = new OctetString(inputSnmpConfig.get("username"));
        UsmUser newUser = new UsmUser(userNameStr, authProtocol, authPassword, privProtocol, privPassword);
        snmp.getUSM().addUser(userNameStr, newUser);
    }

}
