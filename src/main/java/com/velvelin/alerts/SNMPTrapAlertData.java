package com.velvelin.alerts;

import com.velvelin.utils.snmptraps.SNMPTrapData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SNMPTrapAlertData implements SNMPTrapData {
	private static String baseOID = "1.3.6.1.4.1.40684.1.2.1.1.";
	public String Hostname;     
	public String AlertName;
	public String AlertDescription;
	public String AlertType;
	public String Threshold;
	public String AlertId;  
	public String RunDate;
	public String Status;
	public String PrevStatus;
	public String ReturnValue;
	public String ReturnDetails;
	public String EmailAddress;
	public String CustomEmail;
	
    private static final Map<String, String> myMap;
    static
    {
    	int oidStartingIdentifierIndex = 1;
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("Hostname", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("AlertName", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("AlertDescription", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("AlertType", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("Threshold", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("AlertId", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("RunDate", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("Status", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("PrevStatus", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("ReturnValue", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("ReturnDetails", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("EmailAddress", baseOID + oidStartingIdentifierIndex++ );
        aMap.put("CustomEmail", baseOID + oidStartingIdentifierIndex++ );
        myMap = Collections.unmodifiableMap(aMap);
    }

	@Override
	public String getOID(String ident) { return myMap.get(ident); }
	
	@Override
	public String getBaseOID() { return baseOID; }
	
	/**
	 * @return the hostname
	 */
	public String getHostname() {
		return Hostname;
	}
	/**
	 * @param hostname the hostname to set
	 */
	public void setHostname(String hostname) {
		Hostname = hostname;
	}
	/**
	 * @return the alertName
	 */
	public String getAlertName() {
		return AlertName;
	}
	/**
	 * @param alertName the alertName to set
	 */
	public void setAlertName(String alertName) {
		AlertName = alertName;
	}
	/**
	 * @return the alertDescription
	 */
	public String getAlertDescription() {
		return AlertDescription;
	}
	/**
	 * @param alertDescription the alertDescription to set
	 */
	public void setAlertDescription(String alertDescription) {
		AlertDescription = alertDescription;
	}
	/**
	 * @return the alertType
	 */
	public String getAlertType() {
		return AlertType;
	}
	/**
	 * @param alertType the alertType to set
	 */
	public void setAlertType(String alertType) {
		AlertType = alertType;
	}
	/**
	 * @return the threshold
	 */
	public String getThreshold() {
		return Threshold;
	}
	/**
	 * @param threshold the threshold to set
	 */
	public void setThreshold(String threshold) {
		Threshold = threshold;
	}
	/**
	 * @return the alertId
	 */
	public String getAlertId() {
		return AlertId;
	}
	/**
	 * @param alertId the alertId to set
	 */
	public void setAlertId(String alertId) {
		AlertId = alertId;
	}
	/**
	 * @return the runDate
	 */
	public String getRunDate() {
		return RunDate;
	}
	/**
	 * @param runDate the runDate to set
	 */
	public void setRunDate(String runDate) {
		RunDate = runDate;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return Status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		Status = status;
	}
	/**
	 * @return the prevStatus
	 */
	public String getPrevStatus() {
		return PrevStatus;
	}
	/**
	 * @param prevStatus the prevStatus to set
	 */
	public void setPrevStatus(String prevStatus) {
		PrevStatus = prevStatus;
	}
	/**
	 * @return the returnValue
	 */
	public String getReturnValue() {
		return ReturnValue;
	}
	/**
	 * @param returnValue the returnValue to set
	 */
	public void setReturnValue(String returnValue) {
		ReturnValue = returnValue;
	}
	/**
	 * @return the returnDetails
	 */
	public String getReturnDetails() {
		return ReturnDetails;
	}
	/**
	 * @param returnDetails the returnDetails to set
	 */
	public void setReturnDetails(String returnDetails) {
		ReturnDetails = returnDetails;
	}
	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return EmailAddress;
	}
	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
		EmailAddress = emailAddress;
	}
	/**
	 * @return the customEmail
	 */
	public String getCustomEmail() {
		return CustomEmail;
	}
	/**
	 * @param customEmail the customEmail to set
	 */
	public void setCustomEmail(String customEmail) {
		CustomEmail = customEmail;
	}
	
	public SNMPTrapAlertData() { super(); }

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
