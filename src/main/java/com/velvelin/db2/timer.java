/*
 * Tells callers polling in a loop when a wall-clock boundary is reached, and each caller slot
 * remembers its last firing so a qualifying minute fires once.
 */
package com.velvelin.db2;

import java.util.Date;


public class timer
{

    public timer()
    {
    }

    public static boolean isAggInterval(int interval, int tid)
    {
	Date now = new Date();
	now.setTime(System.currentTimeMillis());

	// Fires when the minute is divisible by interval, within the first 10 seconds, and not already
	// in this minute, e.g. interval 5 at 10:15:04. A slot's first call records the time, so it
	// cannot fire in that minute. tid must be 0 to 9, and an interval of 0 throws
	// ArithmeticException.
	if (lastLogged[tid] == null)
	  lastLogged[tid] = now;

	if ( (now.getMinutes() % interval == 0	) && 
	      ! (now.getTime()/60000 == lastLogged[tid].getTime()/60000) && 
	      (now.getSeconds() <= 10) )
	  {
	    lastLogged[tid] = now;
	    return true;
	  }
	else
	    return false;

    }

    public static boolean isTimeToPurge()
    {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());


          // Fires once during minute 2 of each hour; lastArchived is set at class load, so loading
          // during minute 2 defers the first firing to the next hour.
          if ( (now.getMinutes() == 2 ) &&
              ! (now.getTime()/60000 == lastArchived.getTime()/60000)
              )
          {
            lastArchived = now;
            return true;
          }
	  else
            return false;
    }





    public static Date lastLogged[];
    public static Date lastArchived;

    static 
    {
	lastLogged = new Date[10];
	lastArchived = new Date();
    }
}
