/*
 * Keeps a registry of cron4j schedulers keyed by alert name, held in static fields that all
 * instances share. setURLAlert builds a scheduler that runs checkURLTask on the given cron
 * pattern, starts it and records it. stopAlert stops a recorded scheduler and removes it from the
 * registry.
 */
package com.velvelin.alerts;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.HashMap;

public class alertScheduler
{

	static private HashMap<String, Scheduler> alerts = new HashMap<String, Scheduler>( );
	static private HashMap<String, String> alertSchedules = new HashMap<String, String>( );
	static private String username;
	static private String password;
	static private String url;

	public alertScheduler( )
	{
		System.out.println( "Alerting Scheduler Starting" );
	}

	public void setURLAlert( String alertName, String url, String cronString ) throws Throwable
	{
		Scheduler s = new Scheduler( );

		s.schedule( cronString, new checkURLTask( url ) );


		// Starts the scheduler.
		s.start( );

		// Each scheduler is started before it is stored, so its count in getAlertCount only covers
		// running schedulers.
		alerts.put( alertName, s );

	}

	public void stopAlert( String alertName ) throws Throwable
	{
		// The name must have been registered by setURLAlert; otherwise get returns null and stop
		// throws.
		Scheduler s = alerts.get( alertName );
		s.stop( );

		alerts.remove( alertName );
	}

	public int getAlertCount( )
	{
		return alerts.size( );
	}

	public HashMap getAlertDetails( String alertName )
	{
		return alertSchedules;
	}

	/**
	 * Though written through this, the field is static, so the value is shared by every instance.
	 */
	public void setUsername( String username )
	{
		this.username = username;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public String getUsername( )
	{
		return this.username;
	}

}
