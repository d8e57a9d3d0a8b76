package com.velvelin.postgres;

import java.util.Date;

public class timer {
	static public Date[] lastLogged = new Date[10];
	static public Date lastArchived = new Date();

	public static boolean isAggInterval(int aggInterval, int id) {
		
		// Is it time to update the aggregates?
		Date newDate = new Date();
		newDate.setTime(System.currentTimeMillis());
		
		if (lastLogged[id] == null) {
			lastLogged[id]=newDate;
		} 
		
		// Fire once in the first seconds of every aggInterval-th minute
		if (newDate.getMinutes()%aggInterval == 0 && newDate.getSeconds() <= 10 && newDate.getTime()/(1000*60) != lastLogged[id].getTime()/(1000*60) ) {
			lastLogged[id]= newDate;
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isTimeToPurge() {
		// Is it time to purge the raw events we have archived?
		Date newDate = new Date();
		newDate.setTime(System.currentTimeMillis());
		

		if (newDate.getMinutes() == 2 && newDate.getTime()/(1000*60) != lastArchived.getTime()/(1000*60) ) {
			lastArchived= newDate;
			return true;
		} else {
			return false;
		}
	}

}
