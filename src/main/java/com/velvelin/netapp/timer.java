/*
 * Provides static, wall-clock throttles that tell polling callers when an aggregation boundary or
 * the hourly purge is due. Each check records the minute it last fired, so repeated polls within
 * that minute return true at most once.
 */
package com.velvelin.netapp;

import java.util.Date;

public class timer {
    /**
     * Indexed by polling_interval, so only values 0 to 9 are valid.
     */
    public static Date[] lastLogged = new Date[10];
    public static Date lastArchived = new Date();

    public static boolean isAggInterval(int aggInterval, int polling_interval) {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        // The first call seeds this slot with the current time, so a first call made inside a
        // boundary window returns false. With aggInterval 5, a call at 10:15:04 is then refused,
        // and one at 10:20:03 returns true.
        if (lastLogged[polling_interval] == null) {
            lastLogged[polling_interval] = now;
        }
        if ((now.getMinutes() % aggInterval ==  0) && (now.getSeconds() <= 10) && ( now.getTime() / 60000 != lastLogged[polling_interval].getTime() / 60000 )) {
            lastLogged[polling_interval] = now;
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTimeToPurge() {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        // Fires once, during minute 2 of each hour; the field starts at class-load time, so
        // loading during minute 2 skips that hour.
        if ((now.getMinutes() == 2)  && ( now.getTime() / 60000 != lastArchived.getTime() / 60000 )) {
            lastArchived = now;
            return true;
        } else {
            return false;
        }
    }


}
