/*
 * Starts and tracks repeating background jobs, each running one task class on a cron-style
 * schedule through its own cron4j Scheduler. Connection settings live in static fields and are
 * copied into each task when its job is created. The setPW setters must therefore be called before
 * any job is set up, and later changes do not reach jobs already scheduled. Running schedulers are
 * kept in a static map under a fixed key per job type, which stopJob and the active checks read.
 */
package com.velvelin.alerts;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.Date;
import java.util.HashMap;

public class velvelinScheduler {
	
	/**
	 * Shared by every instance because it is static; keys such as VELVELIN_PURGE map to the
	 * started Scheduler for that job.
	 */
	private static HashMap<String,Scheduler> jobs = new HashMap<String,Scheduler>();
	private static HashMap<String,String> jobSchedules = new HashMap<String, String>();
	/**
	 * Static, so a setter called on any instance changes the values that all instances pass to new
	 * tasks.
	 */
	private static String username;
	private static String password;
	private static String url;
	private static String driver;

	public velvelinScheduler() {
		Date d = new Date();
		
		System.out.println( "VelveLin Job Scheduler Starting [ " + d.toString() + " ]");
		
	}
	
	/**
	 * schedule is a cron4j pattern; the Scheduler starts immediately, so the task can first run at
	 * the next matching minute.
	 */
	public void setPurgeJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new purgeTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        // Storing the scheduler under this key is what makes isPurgeJobActive and isJobActive
        // report the job.
        velvelinScheduler.jobs.put("VELVELIN_PURGE", s);
		
	}
	
	public void setCpuAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new cpuTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_CPU_ALERT", s);
		
	}
	
	public void setDailyReportAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new dailyReportTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_DAILY_REPORT_ALERT", s);
		
	}
	
	public void setAlertActionJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new actionTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_ALERT_ACTION", s);
		
	}
	
	public void setStatisticsAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new statisticsTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_STATISTICS_ACTION", s);
		
	}
	
	public void setActivityAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new activityTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_ACTIVITY_ACTION", s);
		
	}
	
	public void setCustomAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new customTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_CUSTOM_ACTION", s);
		
	}
	
	public void setCmdAlertJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new cmdTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_CMD_ACTION", s);
		
	}
	
	public void setPLSQLJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new plsqlGroupTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_PLSQL", s);
		
	}
	

	
	public void setBaselineJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        s.schedule( schedule, new baselineTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_BASELINES", s);
		
	}
	
	public void setNetAppJob( String schedule ) throws Throwable {
		Scheduler s = new Scheduler();
		
        // This job is stored under VELVELIN_NETAPP_ACTION, the name to pass to stopJob.
        s.schedule( schedule, new netappTask( velvelinScheduler.url, velvelinScheduler.username, velvelinScheduler.password, velvelinScheduler.driver) );
        s.start();
        
        velvelinScheduler.jobs.put("VELVELIN_NETAPP_ACTION", s);
		
	}
	
	/**
	 * jobName must be a key currently in the map; otherwise get returns null, and calling stop
	 * throws NullPointerException before anything is removed.
	 */
	public void stopJob( String jobName ) throws Throwable {
		System.out.println( "VelveLin Job Scheduler Stopping Job [ " + jobName + " ]");
		
		this.jobs.get( jobName ).stop();
		this.jobs.remove( jobName );
        
		
	}
	
	/**
	 * Counts the jobs started and not yet stopped.
	 */
	public int getJobCount() {
        return this.jobs.size();

		
	}
	
	public boolean isPurgeJobActive() {
		return this.jobs.containsKey( "VELVELIN_PURGE");
		
	}
	
	
	public boolean isPLSQLJobActive() {
		return this.jobs.containsKey( "VELVELIN_PLSQL");
		
	}
	

	
	/**
	 * True from a successful job setup call until stopJob removes the key.
	 */
	public boolean isJobActive( String jobName ) {
		return this.jobs.containsKey( jobName);
		
	}
	
	public void setPWUsername( String username ) {
		this.username = username;
	}
	
	public void setPWPassword( String password ) {
		this.password = password;
	}
	
	public void setPWUrl( String url ) {
		this.url = url;
	}
	
	public void setPWDriver( String driver ) {
		this.driver = driver;
	}
	
}
