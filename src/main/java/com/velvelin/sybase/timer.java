package com.velvelin.sybase;

import java.util.Date;

public class timer
{
static public Date [] lastLogged = new java.util.Date[10];
static public Date lastArchived = new java.util.Date();
public static boolean isAggInterval(int parm, int resultID)
{
     Date dte = new Date();
     java.util.Locale locale = java.util.Locale.ENGLISH;
     dte.setTime(System.currentTimeMillis());
    if (lastLogged[resultID] == null) lastLogged[resultID] = dte;

        if
        ((dte.getMinutes() % parm == 0) && (dte.getSeconds()<=10) && (dte.getTime()/60000 != lastLogged[resultID].getTime()/60000))
        {
            lastLogged[resultID] = dte;
            return true;
        }
    return false;
 }

public static boolean isTimeToPurge()
{
    Date dte = new Date();
    java.util.Locale locale = java.util.Locale.ENGLISH;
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
