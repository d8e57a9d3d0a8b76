/*
 * Holds process-wide settings and lookup tables as public static fields, so any class can read or
 * replace them directly; maps start empty, unset numbers at zero, and unset references at null.
 */
package com.velvelin.eseries;

import java.util.HashMap;

public class Global
{
	public static HashMap<String, Double[]>  	driveSpace 		= new HashMap<String, Double[]>();	
	public static HashMap<String, Double>  		statValues 		= new HashMap<String, Double>();
	public static HashMap<String, String>  		Inventory 		= new HashMap<String, String>();
	public static archiver 						theArchiver;
	public static boolean 						loggingEnabled 	= false;
	public static String 						agentDir;
	public static boolean						doNotPurge		= false;
	public static boolean						storedDBParams	= false;
	public static int							aggIntervalSecs;
	public static boolean						standalone		= true;
}
