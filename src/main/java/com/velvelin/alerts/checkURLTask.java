/*
 * Checks whether a URL can be opened and fully read, and treats any failure to do so as a breach.
 * checkURL does the work and returns an alertReturn. run() wraps it for scheduled use, keeps the
 * latest result in returnObj and prints a message on breach.
 */
package com.velvelin.alerts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A task that checks a URL for a successful connection
 */
public class checkURLTask implements Runnable
{
	private String websiteURL = "";
	private alertReturn returnObj = new alertReturn();
	
	public checkURLTask(String url) 
	{
		this.websiteURL = url;
	}

	public void run() 
	{
		this.returnObj = checkURL( this.websiteURL );
		if ( this.returnObj.breach )
		{
			System.out.println("Alert Breach!!!!");
		}
	}

	/**
	 * The body is read to the end but never examined; success means that no IOException occurred.
	 */
	public static alertReturn checkURL( String url ) 
	{

		alertReturn ar = new alertReturn();
		ar.breach = false;

		try 
		{
		  URL a = new URL(url);
		  BufferedReader dis = new BufferedReader(new InputStreamReader(a.openStream()));
		  String str, tota = "";
		  while ((str = dis.readLine()) != null) 
		  {
		    tota += str;
		  }
		  dis.close();
		  
		} catch (MalformedURLException mue) {
			// MalformedURLException is a subclass of IOException, so it is caught first to give
			// its own message.
			ar.breach = true;
			ar.returnValue = "URL " + url + " malformed. Could not access.";
		} catch (IOException ioe) {
			ar.breach = true;
			ar.returnValue = "Could not access web page for [" + url + "].";
			
		}
		
		return ar;

	}

}
