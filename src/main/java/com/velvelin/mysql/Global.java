/*
 * Holds the static state shared between this package's collector and archiver. Each archive pass
 * reads the session, statement-text, waiter, status and changed-variable collections, writes their
 * rows to the repository and clears most of them. The key layout of each map is set by the code
 * that fills it.
 */
package com.velvelin.mysql;

import java.util.HashMap;
import java.util.Vector;

public class Global {
    public static String s = "";

    // hashmap that stores current session activity
    public static HashMap sessions = new HashMap();

    // hashmap used to keep track of current executing sql statements
    public static HashMap sqlText = new HashMap();
    
    /**
     * Keyed by statement key, each value a map of wait event to wait time; emptied after every
     * archive pass.
     */
    public static HashMap sqlWaiters = new HashMap();

    // hashmap used to keep track of status variable values
    public static HashMap<String,String> statusVariables = new HashMap();
    public static HashMap<String,String> lastStatusVariables = new HashMap();
    public static HashMap lastVariables = new HashMap();
    /**
     * Statistic name to its type, filled by the archiver's constructor.
     */
    public static HashMap statusVariableTypes = new HashMap();
    
    // these are for the DB Variables
    public static Vector modifiedVariables = new Vector();

    // Set a Global Reference to the archiver. Used to access archival methods from anywhere
    public static archiver theArchiver;
    public static boolean loggingEnabled = false;
    public static String agentDir;
    
    public static boolean doNotPurge = false;

    // Keep track of stored database variables
    public static boolean storedDBParams = false;
    /**
     * Written once per process as the host's agg_interval_secs property.
     */
    public static int aggIntervalSecs;
    
    // Exclude Wait States
    public static HashMap<String, String> excludedWaitStates = new HashMap();            
}
