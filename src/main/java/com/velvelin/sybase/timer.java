/*
 * Decides from the wall clock when aggregation and hourly purging are due, firing each at most
 * once per minute.
 */
package com.velvelin.sybase;

import java.util.Date;

public class timer
{
static public Date [] lastLogged = new java.util.Date[10];
static public Date lastArchived = new java.util.Date();
/**
 * id must be 0 to 9 and aggInterval non-zero; the first call only records its minute and returns
 * false. With aggInterval 5, 10:15:04 returns true, 10:15:08 false.
 */
public static boolean isAggInterval(int aggInterval, int id)
{
     Date dte = new Date();
     dte.setTime(System.currentTimeMillis());
    if (lastLogged[id] == null) lastLogged[id] = dte;

        if
        ((dte.getMinutes() % aggInterval == 0) && (dte.getSeconds()<=10) && (dte.getTime()/60000 != lastLogged[id].getTime()/60000))
        {
            lastLogged[id] = dte;
            return true;
        }
    return false;
 }

public static boolean isTimeToPurge()
{
    Date dte = new Date();
    dte.setTime(System.currentTimeMillis());
    if
    ((dte.getMinutes()==2) && (dte.getTime()/60000 != lastArchived.getTime()/60000))
    {
        lastArchived = dte;
        return true;
    }
    return false;
}
}
