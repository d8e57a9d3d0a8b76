/*
 * Runs as a thread that polls a Sybase IQ server over JDBC, with the same sampling and interval
 * scheme as the ASE collector but IQ sources. It reads its own connection number and logical
 * processor count, then loops: each pass lists other connections with a current command, storing
 * session details and counting per session how often each command text is seen, with the IQ
 * command type counted where the ASE collector counts wait events. At startup and at each interval
 * end it reads server properties into Global; at each interval end it also reads sp_iqstatus
 * figures, records changed PUBLIC options and calls the archiver. The sleep between passes is
 * rescaled toward aggInterval * 60 samples per interval.
 */
package com.velvelin.sybase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Holds only the connection and sampling state; collected data goes to static Global fields.
 */
class collectorIQ extends Thread {
    private Connection connection=null;
	private String driverName;
	private String url;
	private String username;
	private String password;
    /**
     * Milliseconds between passes, rescaled at each interval end with a floor of 100.
     */
    private double numMillisecondsToSleep;
    private int aggInterval;
    private String servername;
    /**
     * Keeps the first, partial interval from rescaling the sleep.
     */
    private boolean justStarted;
    private boolean cachedStats;

    public collectorIQ(String DriverName, String URL, String Username, String Password, double NumMillisecondsToSleep, int AggInterval, String ServerName)
    {
        driverName = DriverName;
        url = URL;
        username = Username;
        password = Password;
        numMillisecondsToSleep = NumMillisecondsToSleep;
        aggInterval = AggInterval;
        servername = ServerName;
        
        // aggInterval is in minutes, e.g. 2 gives 120 seconds.
        Global.aggIntervalSecs = AggInterval * 60;
    }

    public void run() {
        try {
            justStarted = true;
            cachedStats = false;
            
            connection = DriverManager.getConnection(url, username, password);

            String modOption = "";
            String lastModOption = null;
            int sampleCount = 0;
            // This connection's own number, excluded in the session query so the collector does
            // not sample itself.
            long spid = 0;

            String getSPIDInfo = "select @@spid";
            Statement stmtTemp = connection.createStatement();
            ResultSet rsetTemp = stmtTemp.executeQuery(getSPIDInfo);
            
            while( rsetTemp.next()){
                spid = rsetTemp.getLong(1);
            }
            rsetTemp.close();
            
            rsetTemp = stmtTemp.executeQuery("select property( 'NumLogicalProcessors' )");
            while( rsetTemp.next()){
                // Later divides ProcessCPU deltas to give a per-processor figure.
                Global.cpuCount = rsetTemp.getInt(1);
            }
            
            System.out.println("[INFO] Connected to Sybase IQ [SPID=" + spid + "] - Starting Collector");

            // One row per connection with a current command; rows with IQCmdType NONE or CmdLine
            // NO COMMAND are left out.
            String getSessionInfo = "select c.ConnHandle as ConnHandle,"
            + " s.CmdLine as CmdLine,"
            + " c.Userid as Userid,"
            + " s.Name as Name,"
            + " connection_property('AppInfo',c.ConnHandle) as AppInfo,"
            + " c.NodeAddr as NodeAddr,"
            + " c.IQCmdType as IQCmdType,"
            + " c.Name as appName"
            + " from sp_iqconnection() as c,"
            + " sp_iqcontext() as s"
            + " where c.ConnHandle = s.ConnHandle"
            + " and c.ConnHandle != " + spid + " "
            + "and c.IQCmdType != 'NONE' "
            + "and s.ConnOrCursor = 'CONNECTION' "
            + "and s.CmdLine != 'NO COMMAND'";
            
            // Generates row numbers from 0 up to LastServerProperty and keeps those with a name,
            // giving number, name and value for each server property.
            String getStatus1 = "select row_num as PropNum, " +
                " property_name(PropNum,'server') as PropName," +
                " property(PropNum) as Value" +
                " from dbo.sa_rowgenerator(0,property('LastServerProperty'))" +
                " where PropName is not null";
            
            PreparedStatement stmtSessionInfo = connection.prepareStatement(getSessionInfo);
            PreparedStatement stmtDBProps1 = connection.prepareStatement(getStatus1);
            PreparedStatement stmtSysOptions = connection.prepareStatement("select `option`, `setting` from sysoptions where user_name = 'PUBLIC'");
            PreparedStatement stmtIQStatus = connection.prepareStatement("sp_iqstatus");
            ResultSet rsetSessionInfo;

            while (true) {
                rsetSessionInfo = stmtSessionInfo.executeQuery();

                while (rsetSessionInfo.next()) {
                    HashMap newHashtable = new HashMap();
                    HashMap hWe = new HashMap();
                    // Key is ConnHandle:Name, e.g. 7:db1; Name is also stored as the session's db.
                    String id = rsetSessionInfo.getString("ConnHandle") + ":" + rsetSessionInfo.getString("Name");
                    if (!Global.sessions.containsKey(id)) {
                        newHashtable.put("User", rsetSessionInfo.getString("Userid"));
                        String AppInfo = rsetSessionInfo.getString("AppInfo");
                        if( AppInfo == null ){
                            AppInfo = "";
                        }
                        
                        // Program and Host come from AppInfo EXE and HOST entries when present,
                        // else from the connection name and node address.
                        newHashtable.put("Program", getAppInfoProperty( AppInfo, "EXE" ) );
                        
                        if( newHashtable.get("Program").equals( "N/A" )){
                            newHashtable.put("Program", rsetSessionInfo.getString("appName" ));
                        }
                        
                        newHashtable.put("db", rsetSessionInfo.getString("Name" ) );
                        
                        newHashtable.put("Host", getAppInfoProperty( AppInfo, "HOST" ));
                        if ( newHashtable.get("Host").equals("N/A" )){
                            newHashtable.put("Host", rsetSessionInfo.getString("NodeAddr")  );
                        }
                        
                        Global.sessions.put(id, newHashtable);
                    }

                    
                    String sql = "";
                    
                    String CmdLine = rsetSessionInfo.getString("CmdLine");
                    // Text is stored under its hashCode on every pass, rewriting the same value.
                    Global.sqlText.put(CmdLine.hashCode(), CmdLine);
                    
                    HashMap hSql = (HashMap) Global.sessions.get(id);
                    // A count starts as the String 1 and becomes an Integer after one increment;
                    // both parse through toString().
                    if (hSql.containsKey(CmdLine.hashCode())) {
                        Integer intTemp = new Integer(hSql.get(CmdLine.hashCode()).toString());
                        hSql.put(CmdLine.hashCode(), intTemp + 1);
                    }
                    else {
                        hSql.put(CmdLine.hashCode(), "1");
                    }

                    // Per command text, counts how many samples saw each IQCmdType.
                    if (Global.sqlWaiters.containsKey(CmdLine.hashCode())) {
                        HashMap waiters = (HashMap) Global.sqlWaiters.get(CmdLine.hashCode());
                        if (waiters.containsKey(rsetSessionInfo.getString("IQCmdType"))) {
                            Integer intTemp = new Integer(waiters.get(rsetSessionInfo.getString("IQCmdType")).toString());
                            waiters.put(rsetSessionInfo.getString("IQCmdType"), intTemp + 1);
                            Global.sqlWaiters.put(CmdLine.hashCode(), waiters);
                        }
                        else {
                            waiters.put(rsetSessionInfo.getString("IQCmdType"), "1");
                            Global.sqlWaiters.put(CmdLine.hashCode(), waiters);
                        }
                    }
                    else {
                        hWe.put(rsetSessionInfo.getString("IQCmdType"), "1");
                        Global.sqlWaiters.put(CmdLine.hashCode(), hWe);
                    }
                    Global.sessions.put(id, hSql);
                }
                rsetSessionInfo.close();
                sampleCount++;

                // First pass only; properties whose value does not parse as a number are skipped
                // silently.
                if (justStarted && !cachedStats) {
                    ResultSet result1 = stmtDBProps1.executeQuery();
                    while (result1.next()) {
                        try{
                            // Parsed as a double and truncated, so e.g. 12.9 is stored as 12.
                            Global.lastStatusVariables.put(result1.getString(2), (long)Double.parseDouble(result1.getString(3)));
                        }
                        catch( Exception ex ){
                        }
                    }
                    
                    ResultSet options = stmtSysOptions.executeQuery();
                    while (options.next()) {                        
                        Global.lastVariables.put(options.getString(1), options.getString(2));
                    }
                    cachedStats = true;
                }
                
                //-------------------------Adaptive Sampling---------------------------------------
                //If an aggregation interval did not collect aggInterval * 60 samples,
                //the sampling interval is rescaled accordingly.
                //---------------------------------------------------------------------------------
                sleep((int) numMillisecondsToSleep);

                // Same rescaling as the ASE collector: aggInterval 2 aims at 120 samples, so 100
                // samples at 1000 ms gives 100/120 * 1000, about 833 ms.
                if (timer.isAggInterval(aggInterval, 1)) {
                    if (Global.loggingEnabled)
                        System.out.println("Sample Count = " + sampleCount);
                    
                    if( sampleCount != (aggInterval * 60) && !justStarted){
                        numMillisecondsToSleep = ((double)sampleCount / (double)(aggInterval*60)) * numMillisecondsToSleep;
                        if( numMillisecondsToSleep < 100 ){ numMillisecondsToSleep = 100; }
                             
                        if (Global.loggingEnabled)
                            System.out.println("Sampling Interval Changed. New Interval = " + (int) numMillisecondsToSleep);
                    }
                    
                    justStarted = false;
                    sampleCount = 0;

                    ResultSet result1 = stmtDBProps1.executeQuery();
                    while (result1.next()) {
                        try {
                            
                            String key = result1.getString(2).trim();
                            // Only properties listed in statusVariableTypes are parsed and
                            // recorded.
                            if (Global.statusVariableTypes.containsKey(key)) {
                                long value = (long) Double.parseDouble(result1.getString(3));
                                if (Global.statusVariableTypes.get(key).equals("CUM")) {
                                    // CUM values become the change since the last read; a negative
                                    // change is taken as a reset and stores the raw value.
                                    Long diff = value - Global.lastStatusVariables.get(key).longValue();
                                    if (diff < 0) {
                                        Global.statusVariables.put(key, value);
                                    }
                                    else {
                                        if( key.startsWith("ProcessCPU") ){
                                            // E.g. a change of 80 with 4 processors stores 20;
                                            // long division drops any remainder.
                                            Global.statusVariables.put(key, diff / Global.cpuCount);
                                        }
                                        else{
                                            Global.statusVariables.put(key, diff);
                                        }
                                        
                                    }

                                }
                                else {
                                    Global.statusVariables.put(key, value);
                                }
                                Global.lastStatusVariables.put(key, value);
                            }
                        }
                        catch (NumberFormatException e) {
                            System.out.println("Number Format Exception In Statistics");
                        }
                    }
                    
                    ResultSet result3 = stmtIQStatus.executeQuery();
                    while (result3.next()) {
                        String resultStr = result3.getString(1);
                        String resultStr_2 = result3.getString(2);
                        //numeric fields of the status value
                        String[] output = Pattern.compile("[^0-9.]+").split( resultStr_2 );
                        
                        // First number is a count, second a size; a Gb or Tb unit scales it to MB,
                        // e.g. 1.5 Gb becomes 1536.
                        if( resultStr.contains("Other Versions:")){
                            Global.statusVariables.put("OtherVersionsCount", Long.parseLong(output[0]));
                            
                            Double ValueMB = Double.parseDouble(output[1]);
                            if( resultStr_2.contains("Gb") ){ ValueMB = ValueMB * 1024; } 
                            if( resultStr_2.contains("Tb") ){ ValueMB = ValueMB * 1024 * 1024; } 
                            
                            Global.statusVariables.put("OtherVersionsMB", ValueMB.longValue());
                        }
                        
                        // The same label is matched twice and told apart by whether the value
                        // mentions Used or Mb; the Used form takes the second and third numbers.
                        if( resultStr.contains("Temporary IQ Buffers:")
                            && resultStr_2.contains("Used")){
                            Global.statusVariables.put("TempBufferUsedCount", Long.parseLong(output[1]));
                            Global.statusVariables.put("TempBufferLockedCount", Long.parseLong(output[2]));
                        }
                        
                        if( resultStr.contains("Temporary IQ Buffers:")
                            && resultStr_2.contains("Mb")){
                            Global.statusVariables.put("TempBufferCapacityCount", Long.parseLong(output[0]));
                            Global.statusVariables.put("TempBufferCapacityMB", (long) Double.parseDouble(output[1]));
                        }
                        
                        // Count, then create and delete sizes, taken in that order from the value.
                        if( resultStr.contains("Active Txn Versions:")){
                            Global.statusVariables.put("ActiveVersionsCount", Long.parseLong(output[0]));
                            
                            Global.statusVariables.put("ActiveVersionsCreateMB", (long) Double.parseDouble(output[1]));
                            Global.statusVariables.put("ActiveVersionsDeleteMB", (long) Double.parseDouble(output[2]));
                        }
                        
                        
                    }

                    ResultSet options = stmtSysOptions.executeQuery();
                    while (options.next()) {
                        // A setting that differs from the stored one is queued as option:new:old;
                        // an option not read before has no stored value and is queued with null as
                        // the old value.
                        if( !options.getString(2).equals(Global.lastVariables.get(options.getString(1)))) {
                            Global.modifiedVariables.addElement(options.getString(1) +":"+options.getString(2)+ ":" +Global.lastVariables.get(options.getString(1)));
                        }
                        Global.lastVariables.put(options.getString(1), options.getString(2));
                    }
                    
                    Date CurrentTime = new Date();
                    CurrentTime.setTime(System.currentTimeMillis());
                    System.out.println("Agg Interval: " + CurrentTime.toString());
                    Global.theArchiver.archive(servername);
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Error in Collector");
            System.out.println("-----------------");

            System.out.println(ex.toString());
            ex.printStackTrace();
            
            try{
                // Retries after 60 seconds only when the connection is closed or not valid within
                // five seconds, restarting run() on the same thread.
                if( connection.isClosed() || !connection.isValid(5) ){
                    Date CurrentTime = new Date();
                    CurrentTime.setTime(System.currentTimeMillis());
                    System.out.println(CurrentTime.toString() + " - Lost Connection to " + servername + ". Retrying after 60 seconds.......");
                    sleep(60000);
                    run();
                }
            }
            catch(Exception innerEx){
                innerEx.printStackTrace();
            }
        }
        finally {
            Date CurrentTime = new Date();

            System.out.println("Stopping Collector at: " + CurrentTime.toString());
            System.out.println("------------------------------------------------------------------");

            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the settings in the agent properties file.");

            // Reached on every exit from run(), ending the JVM with status 1.
            System.exit(1);
        }
    }
    
    /**
     * Reads a KEY=value entry from a semicolon-separated AppInfo string, e.g.
     * EXE=app.exe;HOST=box1 with HOST gives box1. Matching is by prefix, the last matching entry
     * wins, only the text between the first and second = is returned, and N/A means no entry
     * matched.
     */
    private String getAppInfoProperty( String appInfo, String property ){
        String returnValue = "N/A";
        
        String[] appInfoArray = appInfo.split(";");
        
            for(int i=0; i < appInfoArray.length; i++){
                if( appInfoArray[i].startsWith(property) && appInfoArray[i].split("=").length > 1){
                    returnValue = appInfoArray[i].split("=")[1]; 
                }
            }
            return returnValue;
        }
    
}
