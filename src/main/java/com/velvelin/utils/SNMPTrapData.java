/*
 * Carries one alert's fields as public strings and gives each field name its own SNMP object
 * identifier, built by appending a running number to a fixed prefix. The sender reads the public
 * fields by reflection and calls getOID with each field's name. A field becomes a trap variable
 * only when its exact name is also a key in the table. The getters and setters read and write
 * those same public fields, so values set either way end up in the trap.
 */
package com.velvelin.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SNMPTrapData {
    /**
     * Ends with a dot so that appending a number gives a complete dotted OID. getBaseOID returns
     * this same string.
     */
    private static String baseOID ="1.3.6.1.4.1.40684.1.1.1.1." ;
   
	/**
	 * The field names double as lookup keys for getOID, so renaming a field without changing its
	 * key in the static block makes the sender silently drop that value.
	 */
	public     String Hostname;
	public     String AlertName;
	public     String AlertDescription;
	public     String AlertType;
	public     String Threshold;
	public     String AlertId;
	public     String RunDate;
	public     String Status;
	public     String PrevStatus;
	public     String ReturnValue;
	public     String ReturnDetails;
	public     String EmailAddress;
	public     String CustomEmail;
	
	/**
	 * Built once when the class loads and wrapped as unmodifiable, so every instance shares the
	 * same read-only name-to-OID table.
	 */
	private static final Map<String, String> myMap;
	static {
		// The counter starts at 1 and advances once per put, so entries get suffixes 1 to 13 in
		// listing order. Hostname gets the prefix plus 1, Status the prefix plus 8 and CustomEmail
		// the prefix plus 13. Inserting a line shifts every later suffix.
		int i=1;
	    Map<String, String> aMap = new HashMap<String, String>();
	    aMap.put("Hostname",baseOID +(i++));
	    aMap.put("AlertName",baseOID +(i++));
	    aMap.put("AlertDescription",baseOID +(i++));
	    aMap.put("AlertType",baseOID +(i++));
	    aMap.put("Threshold",baseOID +(i++));
	    aMap.put("AlertId",baseOID +(i++));
	    aMap.put("RunDate",baseOID +(i++));
	    aMap.put("Status",baseOID +(i++));
	    aMap.put("PrevStatus",baseOID +(i++));
	    aMap.put("ReturnValue", baseOID +(i++));
	    aMap.put("ReturnDetails", baseOID +(i++));
	    aMap.put("EmailAddress", baseOID +(i++));
	    aMap.put("CustomEmail", baseOID +(i++));
	    myMap = Collections.unmodifiableMap(aMap);
	}
	
	/**
	 * Returns null for any name not in the table, including case variants such as hostname. The
	 * sender treats a null result as no OID and skips that field.
	 */
	public String getOID(String key) {
		return myMap.get(key);
	}
	
	public static String getBaseOID() {
		return baseOID;
	}
	public String getHostname() {
		return Hostname;
	}
	public void setHostname(String hostname) {
		Hostname = hostname;
	}
	public String getAlertName() {
		return AlertName;
	}
	public void setAlertName(String alertName) {
		AlertName = alertName;
	}
	public String getAlertDescription() {
		return AlertDescription;
	}
	public void setAlertDescription(String alertDescription) {
		AlertDescription = alertDescription;
	}
	public String getAlertType() {
		return AlertType;
	}
	public void setAlertType(String alertType) {
		AlertType = alertType;
	}
	public String getThreshold() {
		return Threshold;
	}
	public void setThreshold(String threshold) {
		Threshold = threshold;
	}
	public String getAlertId() {
		return AlertId;
	}
	public void setAlertId(String alertId) {
		AlertId = alertId;
	}
	public String getRunDate() {
		return RunDate;
	}
	public void setRunDate(String runDate) {
		RunDate = runDate;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
	public String getPrevStatus() {
		return PrevStatus;
	}
	public void setPrevStatus(String prevStatus) {
		PrevStatus = prevStatus;
	}
	public String getReturnValue() {
		return ReturnValue;
	}
	public void setReturnValue(String returnValue) {
		ReturnValue = returnValue;
	}
	public String getReturnDetails() {
		return ReturnDetails;
	}
	public void setReturnDetails(String returnDetails) {
		ReturnDetails = returnDetails;
	}
	public String getEmailAddress() {
		return EmailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		EmailAddress = emailAddress;
	}
	public String getCustomEmail() {
		return CustomEmail;
	}
	public void setCustomEmail(String customEmail) {
		CustomEmail = customEmail;
	}
	
	@Override
	public String toString() {
		return "SNMPTrapData [Hostname=" + Hostname + ", AlertName="
				+ AlertName + ", AlertDescription=" + AlertDescription
				+ ", AlertType=" + AlertType + ", Threshold=" + Threshold
				+ ", AlertId=" + AlertId + ", RunDate=" + RunDate + ", Status="
				+ Status + ", PrevStatus=" + PrevStatus + ", ReturnValue="
				+ ReturnValue + ", ReturnDetails=" + ReturnDetails
				+ ", EmailAddress=" + EmailAddress + ", CustomEmail="
				+ CustomEmail + "]";
	}
    

}
