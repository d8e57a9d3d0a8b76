/*
 * Maps a trap data field name to its OID and supplies a base OID.
 */
package com.velvelin.utils.snmptraps;

public interface SNMPTrapData
{
	public String getOID(String key);
	
	public String getBaseOID();
}
