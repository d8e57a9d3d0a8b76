/*
 * Static state shared between the collection code and the archiver. Collection fills maps such as
 * sessions, sqlText, sqlWaiters, sqlStats, blockers and fileIO during an interval.
 * archiver.archive writes them to the repository and clears them. The last* maps and
 * statusVariables are not cleared by the archiver.
 */
package com.velvelin.mssql;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Global {
	
	// snapshot hash
	public static HashMap sessions = new HashMap();
	/**
	 * SQL hash to statement text; the archiver truncates text longer than maxSqlLength.
	 */
	public static HashMap sqlText = new HashMap();
	/**
	 * SQL hash to a procedure name, which the archiver uses instead of the collapsed statement
	 * text.
	 */
	public static HashMap<String, String> spNames = new HashMap<>();
	
	public static HashMap sqlWaiters = new HashMap();
	public static HashMap statusVariables = new HashMap();
	public static HashMap lastStatusVariables = new HashMap();
	/**
	 * Read by the archiver for "ProcessorCount" when it stores the one-time server properties.
	 */
	public static HashMap<String, String> lastVariables = new HashMap<>();
	/**
	 * Filled by the archiver constructor with statistic name to statistic type.
	 */
	public static HashMap statusVariableTypes = new HashMap();
	
	// SQL Stats
	public static HashMap<String, sqlStats> sqlStats = new HashMap<>();
	
	public static HashMap<String, String> excludedWaitStates = new HashMap<>();
	/**
	 * Each entry is "name:newValue:oldValue", split on colons by the archiver.
	 */
	public static Vector<String> modifiedVariables = new Vector<>();
	public static archiver theArchiver;
	public static boolean loggingEnabled = false;
	public static int purgeInterval;
	public static int aggIntervalSecs;
	public static String agentDir;
	public static boolean collectAllSQLStats = false;
	public static HashMap<String, String> explainPlans = new HashMap<>();
	/**
	 * Set once the server properties have been stored, so they are written once per process.
	 */
	public static boolean storedDBParams = false;
	public static boolean doNotPurge = false;
	/**
	 * Keys are "session:sqlHash:blockingSession:blockingSqlHash"; values are the wait time.
	 */
	public static HashMap<String, Integer> blockers = new HashMap<>();
	public static int maxSqlLength = 32767;
	public static String lic = "velvelin.key";
	public static boolean oldJDBC = false;
	
	public static int MAX_ENTRIES = 100000;
	/**
	 * Access-ordered map that drops its least recently used entry once it holds more than
	 * MAX_ENTRIES (100000) entries.
	 */
	public static Map<String, sqlStats> lastSqlStats = new LinkedHashMap(MAX_ENTRIES+1,.75F,true) {
		
		// This method is called just after a new entry has been added
	    public boolean removeEldestEntry(Map.Entry eldest) {
	        return size() > MAX_ENTRIES;  
	    }
	};
	
	// fileIO Stats
	public static HashMap<String, Double[]> fileIO = new HashMap<>();	// file with physical read & writes & other metrics
	public static HashMap<String, Long[]> lastFileIO = new HashMap<>();
	
}
