/*
 * Holds process-wide mutable static settings: database connection values, mail settings and two
 * HTML fragments for page formatting, each starting as an empty string, zero or false.
 */
package com.velvelin.alerts;

public class Global {

	//-- PW connection variables
	public static String pwDriverName = "";
	public static String pwUrl = "";
	public static String pwUsername = "";
	public static String pwPassword = "";
	
	//-- Email variables
	public static String smtpServer = "";
	public static int smtpPort = 0;
	public static String fromAddress = "";
	public static String defaultToAddress = "";
	public static boolean emailSetup = false;
	
	//-- UI formatting
	public static String sep = "&nbsp;";
	public static String lineBreak = "<br>";
	

	//-- Constructor
	public Global(){
	}

}
