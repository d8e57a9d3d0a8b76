package com.velvelin.alerts;

//-- Static enum wrt values we store in alert_history.snmpTrapActioned field.
//--    NOT_SENT_TRAPS_DISABLED: Used when SNMP Traps are not enabled in the system. Such entries are not retried.

enum SNMP_TRAP_ACTIONED_VALUES {
	NOT_SENT("NOT_SENT"),                          
	SENT("SENT"),                               
	DO_NOT_SEND("DO_NOT_SEND"),                        
	NOT_SENT_TRAPS_DISABLED("NOT_SENT_TRAPS_DISABLED");

	private String value;

	SNMP_TRAP_ACTIONED_VALUES(String value){
		this.value = value;
	}

	public String getValue(){
		return value;
	}
}
