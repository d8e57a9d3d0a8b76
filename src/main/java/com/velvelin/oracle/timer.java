package com.velvelin.oracle;

import java.util.Date;

public class timer  {
	
	// last time each event index was logged

    public static Date lastLogged[];
    public static Date lastArchived = new Date();
    public static int lastLoggedSecs = 0;

    static {
        lastLogged = new Date[10];

    }

	/**
     * Returns true once per minute when the current minute is a multiple of
     * AGG_INTERVAL and the seconds are within the first 10 of that minute.
     * @param AGG_INTERVAL interval in minutes
     * @param EVENT_INDEX  index into lastLogged
	 * @return Boolean
	 */
	public static boolean isAggInterval(int AGG_INTERVAL, int EVENT_INDEX) {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());

        if (lastLogged[EVENT_INDEX] == null) lastLogged[EVENT_INDEX] = now;

        if ((now.getMinutes() % AGG_INTERVAL) == 0 && (now.getSeconds() <= 10) && (now.getTime() / (60 * 1000) != lastLogged[EVENT_INDEX].getTime() / (60 * 1000))) {
            lastLogged[EVENT_INDEX] = now;
            return true;
        } else {
            return false;
        }
    }

	/**
     * Sub-minute variant: AGG_INTERVAL is a fraction of a minute and is
     * converted to seconds.
     * @param AGG_INTERVAL interval in minutes
     * @param EVENT_INDEX  index into lastLogged
	 * @return Boolean
	 */
	public static boolean isAggInterval(double AGG_INTERVAL, int EVENT_INDEX)	{
		int myAGG_INTERVAL = (int) (AGG_INTERVAL * 60);
		
		Date now = new Date();
		now.setTime(System.currentTimeMillis());
		
		if ( lastLogged[EVENT_INDEX] == null ) lastLogged[EVENT_INDEX] = now;
		
		if ( ((now.getSeconds() % myAGG_INTERVAL) == 0) 
				&& ((now.getTime() / (6 * 1000)) != (lastLogged[EVENT_INDEX].getTime() / (6 * 1000))))	{
        	lastLogged[EVENT_INDEX] = now;
			return true;
		} else {
			return false;
		}
    }

    public static boolean isTimeToPurge() {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        if ((now.getMinutes() == 2) && (now.getTime() / (60 * 1000) != lastArchived.getTime() / (60 * 1000))) {
            lastArchived = now;
            return true;
        } else {
            return false;
        }
    }
}
