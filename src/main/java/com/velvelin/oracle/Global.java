/*
 * Holds process-wide static state for the Oracle agent: string-keyed caches of sessions, SQL text,
 * per-SQL statistics, status variables and wait data, alongside configuration flags, thresholds
 * and mount point lists. Every member is a public static field, so all code in the process shares
 * one copy. The HashMap fields have no synchronization of their own. Only lastSqlStats is bounded;
 * the other maps and vectors grow until callers remove entries.
 */
package com.velvelin.oracle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Global {
    public static HashMap<String, HashMap> sessions = new HashMap<String, HashMap>();
    public static HashMap<String, String> sqlText = new HashMap<String, String>();
    public static HashMap<String, Integer> sqlCommandTypes = new HashMap<String, Integer>();
    public static HashMap<String, HashMap> sqlWaiters = new HashMap<String, HashMap>();
    public static HashMap<String, String> statusVariables = new HashMap<String, String>();
    public static HashMap<String, String> lastStatusVariables = new HashMap<String, String>();
    public static HashMap<String, String> lastVariables = new HashMap<String, String>();
    public static HashMap<String, String> statusVariableTypes = new HashMap<String, String>();
    public static HashMap<String, Long> sessionCPU = new HashMap<String, Long>();
    public static HashMap<String, String> excludedWaitStates = new HashMap<String, String>();
    public static HashMap<String, sqlStats> sqlStats = new HashMap<String, sqlStats>();
    public static Vector<String> modifiedVariables = new Vector<String>();
    public static archiver theArchiver;
    public static boolean loggingEnabled = false;
    public static int purgeInterval;
    public static int samplesPerSecond;
    public static int cpuMiliSeconds;
    public static int aggIntervalSecs;
    public static String agentDir;
    public static boolean collectAllSQLStats = false;
    public static boolean storedDBParams = false;
    public static boolean doNotPurge = false;
    public static boolean useSQLCache = false;
    public static boolean useThresholds = false;
    public static int elaThreshold;
    public static int exeThreshold;
    public static HashMap<String, Integer> blockers = new HashMap<String, Integer>();
    public static Vector<String[]> mountpoints = new Vector<String[]>();
    public static Vector<String[]> saveMountpoints = new Vector<String[]>();
    public static String sessionProp = "module";
    public static boolean collect11gStats = false;
    public static String lic = "velvelin.key";
    public static HashMap<String, String> dbprops = new HashMap<String,String>();
    public static boolean oldJDBC = false;
    /**
     * Size cap for lastSqlStats; it is read on every insertion, so changing it later changes the
     * cap.
     */
    public static int MAX_ENTRIES=50000;
    /**
     * Access-ordered LinkedHashMap acting as an LRU cache: once an insertion pushes the size past
     * MAX_ENTRIES, the least recently read or written entry is evicted. With the default of 50000,
     * the 50001st distinct key removes one old entry.
     */
    public static Map<String,sqlStats> lastSqlStats = new LinkedHashMap<String, sqlStats>(MAX_ENTRIES+1,.75F,true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_ENTRIES;
        }
    };

}
