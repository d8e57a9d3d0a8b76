/*
 * Writes timestamped lines to standard output, with debug output switched by a debugLogs value
 * read once, at class load, from conf/tomcatjsps.properties under catalina.home.
 */
package com.velvelin.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Utilities for to log information to standard out.
 */
public class LoggerUtils {

    static int debugLogs = 0;
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd-hh:mm:ss.S");
    static {
        String fileSeparator = System.getProperty("file.separator");
        String catalinaHome = System.getProperty("catalina.home");
        Properties myprops = new Properties();
        try {
            myprops.load(new FileInputStream(catalinaHome + fileSeparator+"conf"+fileSeparator + "tomcatjsps.properties"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        debugLogs = Integer.parseInt(myprops.getProperty("debugLogs","0"));
        log("debugLogs = "+ debugLogs);
    }

    /**
     * Any positive value counts here, but logDebug prints only when debugLogs is exactly 1, so a
     * value of 2 makes this true while logDebug stays silent.
     */
    public static boolean isDebugLog(){
        return debugLogs > 0;
    }

    public static void log(String message){
        System.out.println(dateFormatter.format(new Date()) + ": "+message);
    }

    public static void logDebug(String message){
        if(debugLogs == 1)
            log(message);
    }

    public static void logThrowable(Throwable t){
        //Get the message
        log(t.getMessage());
        //Print the stack trace into a string for snagging.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));

        //Log it.
        log(sw.toString());
    }

    public static void logThrowable(Throwable t,Object ...messages){
        log(messages);
        //print stack trace
        logThrowable(t);
    }

    /**
     * Parts are joined with no separator and null parts appear as null, so log("a", 1) prints a1;
     * logThrowable passes its varargs array straight through, so its parts join the same way.
     */
    public static void log(Object ...messages){
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<messages.length;i++){
            sb.append(messages[i]);
        }
        log(sb.toString());
    }

    public static void logDebug(Object ...messages){
        if(debugLogs == 1)
            log(messages);
    }
}
