/*
 * Decides, for each caller slot, whether the current moment starts a new aggregation period. The
 * time each slot last fired is kept in a shared static array.
 */
package com.velvelin.server;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
Timer class for determining when to capture data
*/

public class timer
{

    /**
     * Indexed by the caller's id, so ids must be 0 to 9. The first call for an id only records the
     * time and, in the same minute, returns false.
     */
    public static Date[] lastLogged = new Date[10];
    public static Date lastArchived = new Date();

    public static boolean isAggInterval( int interval, int id )
    {
        Date now = new Date();
        GregorianCalendar tm = new GregorianCalendar( Locale.ENGLISH );
        tm.setTimeInMillis(System.currentTimeMillis());
        tm.setTime( now );

        if( lastLogged[id] == null )
        lastLogged[id] = now;

        // Fires only within the first ten seconds of a minute divisible by interval, and at most
        // once per wall-clock minute per id. E.g. interval 5 at 10:15:04 fires once, and next at
        // 10:20. A zero interval throws ArithmeticException.
        if( tm.get(tm.MINUTE) % interval == 0 && tm.get(tm.SECOND) <= 10 )
        {
            if( tm.getTimeInMillis() / 60000 != lastLogged[id].getTime() /  60000)
            {
                lastLogged[id] = now;
                return true;
            }
        }

        return false;
    }
    
    public static boolean isAggInterval( double interval, int id )
    {
        // interval is in minutes; e.g. 0.25 gives 15 seconds, so seconds 0, 15, 30 and 45 qualify.
        // Values under 1/60 give 0 seconds, and the modulo below throws.
        int seconds = (int)( 60 * interval );
        Date now = new Date();
        GregorianCalendar tm = new GregorianCalendar( Locale.ENGLISH );
        tm.setTimeInMillis(System.currentTimeMillis());
        tm.setTime( now );

        if( lastLogged[id] == null )
        lastLogged[id] = now;

        if( tm.get(tm.SECOND) % seconds == 0  )
        {
            if( tm.getTimeInMillis() / 6000 != lastLogged[id].getTime() /  6000)
            {
                lastLogged[id] = now;
                return true;
            }
        }

        return false;
    }
}
