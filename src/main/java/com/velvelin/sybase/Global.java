/*
 * Shared static state through which collectors hand each cycle's samples to the archiver, which
 * writes them out and then empties most of these collections.
 */
package com.velvelin.sybase;

import java.util.HashMap;
import java.util.Vector;

public class Global {

	/**
	 * Keys are "sessionid:timestamp". Each value maps User, db, Host and Program, plus SQL hash
	 * keys mapped to wait times.
	 */
	public static HashMap sessions = new HashMap();
	public static HashMap sqlText = new HashMap();
	public static HashMap sqlWaiters = new HashMap();
	public static HashMap<String, Long> statusVariables = new HashMap<String, Long>();
	public static HashMap<String, Long> lastStatusVariables = new HashMap<String, Long>();
	public static HashMap<String, String> lastVariables = new HashMap<String, String>();
	public static HashMap statusVariableTypes = new HashMap();
	/**
	 * Entries are "name:newValue:oldValue" strings.
	 */
	public static Vector modifiedVariables = new Vector();

	public static archiver theArchiver;

	public static boolean loggingEnabled = false;
	public static int purgeInterval;
	public static String agentDir;
	public static boolean doNotPurge = false;
	public static boolean storedDBParams = false;
	public static int aggIntervalSecs;
	
	/**
	 * Keys are "waiterSession:waiterHash:blockerSession:blockerHash", and values are wait times.
	 */
	public static HashMap<String,Integer> blockers = new HashMap<String,Integer>();
	public static int cpuCount = 1;
	/**
	 * "IQ" selects the IQ statistic set. Any other value selects the SYBASE set.
	 */
	public static String sVersion = "ASE";
}
