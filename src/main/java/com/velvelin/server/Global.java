/*
 * Process-wide static state shared by startup, archiving and collection: value maps that archive()
 * stores and then clears, mode flags, and the df command lines that startup may replace from the
 * properties file.
 */
package com.velvelin.server;

import java.util.HashMap;

/**
 * System-wide variables for the agent
 */

public class Global
{
    public static HashMap<String, Double[]> driveSpace = new HashMap();
    public static HashMap<String, Double> statValues = new HashMap();
    /**
     * Keys carry a four-character prefix that archive() strips before storing the rest as the
     * property name.
     */
    public static HashMap<String, String> Inventory = new HashMap();
    public static archiver theArchiver;
    public static boolean loggingEnabled = false;
    public static String agentDir;
    public static boolean doNotPurge = false;
    public static boolean storedDBParams = false;
    public static int aggIntervalSecs;
    public static boolean standalone = true;
    public static String linuxDF = "df -PT";
    public static String solarisDF = "/usr/gnu/bin/df -PT | /usr/gnu/bin/grep -vE 'tmpfs|cdrom'";


    
}
