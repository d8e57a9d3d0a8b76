/*
 * Static state shared across the agent and read by the archiver, including the current interval's
 * sessions, SQL text and waits, status variable snapshots, per-statement stats and agent settings.
 * The archiver clears sessions, sqlText, sqlWaiters and modifiedVariables after it writes them,
 * but it leaves statusVariables and dbStats in place.
 */
package com.velvelin.postgres;

import java.util.HashMap;
import java.util.Vector;

public class Global
{

    public static String s = "";

    /**
     * Keys have the form "threadId:status". Each value maps "User", "db" and "Host" to session
     * details, and every other key to a wait time.
     */
    public static HashMap sessions = new HashMap();
    public static HashMap sqlText = new HashMap();
    public static HashMap sqlWaiters = new HashMap();

    //Standard Status Variables, with names as keys, and current value as value.

    public static HashMap<String, String> statusVariables = new HashMap();
    public static HashMap<String, String> lastStatusVariables = new HashMap();

    public static HashMap lastVariables = new HashMap();
    public static HashMap statusVariableTypes = new HashMap();
    /**
     * Each entry is a "name:newValue:oldValue" string, which the archiver splits on colons.
     */
    public static Vector modifiedVariables = new Vector();

    public static archiver theArchiver;
    public static boolean loggingEnabled = false;
    public static String agentDir;
    public static boolean doNotPurge = false;
    public static boolean storedDBParams = false;
    public static int aggIntervalSecs;
    public static HashMap<String, String> excludedWaitStates = new HashMap();
    public static HashMap<Long, String[]> dbStats = new HashMap();
    public static HashMap<Long, String[]> lastDBStats = new HashMap();

    /**
     * Written once to dbproperties as postgres_version, together with aggIntervalSecs.
     */
    public static Double pgVersion = 8.0;

}
