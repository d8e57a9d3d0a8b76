/*
 * Holds process-wide static state for the DB2 agent: configuration flags, the shared archiver, and
 * the sample maps that archiver.archive writes to the repository and then clears. It also keeps
 * statistic types and a bounded record of earlier SQL statistics.
 */
package com.velvelin.db2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Global {
	public static String hostName="";
	
	public static HashMap sessions = new HashMap();
	public static HashMap<Integer, String> sqlText = new HashMap <Integer, String>();
	public static HashMap<Integer, HashMap> sqlWaiters = new HashMap<Integer, HashMap> ();
	
	
	public static HashMap<String, String> statusVariables = new HashMap<String, String>();
	public static HashMap<String, String> lastStatusVariables = new HashMap<String, String>();
	public static HashMap <String, String> lastVariables = new HashMap<String, String>();
	public static HashMap<String, String> statusVariableTypes = new HashMap<String, String>();
	public static Vector<String> modifiedVariables = new Vector <String> ();
	
	public static archiver theArchiver;
	
	public static boolean loggingEnabled = false;
	
	public static int purgeInterval;
	
	public static String agentDir;
	
	public static boolean doNotPurge = false;
	
	/**
	 * While false, archive replaces the host's dbproperties row with agg_interval_secs and then
	 * sets this to true. Because it is static, that happens once per process.
	 */
	public static boolean storedDBParams = false;
	
	public static int aggIntervalSecs = 0;
	
	
	public static HashMap <String, Integer> blockers = new HashMap<String, Integer> ();
	
	public static HashMap <Integer, Long []> sqlStats = new HashMap<Integer, Long[]>();
	
	public static int MAX_ENTRIES = 100000;
	
	/**
	 * Access-ordered map capped at MAX_ENTRIES. After an insert that pushes the size to 100001,
	 * the least recently accessed entry is dropped. The cap is read on each check, so changing
	 * MAX_ENTRIES changes the limit.
	 */
	public static Map<Integer, Long[]> lastSqlStats = new LinkedHashMap(MAX_ENTRIES+1, .75F, true) {
		// This method is called just after a new entry has been added
	    public boolean removeEldestEntry(Map.Entry eldest) {
		   return size() > MAX_ENTRIES;
	    }
	};
	
	public static boolean collectDB2SQLStats = false;

}
