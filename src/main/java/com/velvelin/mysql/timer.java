/*
 * Wall-clock checks polled by collector loops to decide when to aggregate and when to purge, each
 * remembering the last minute it fired so that it fires only once in that minute.
 */
package com.velvelin.mysql;

import java.util.Date;

public class timer {

    /**
     * One slot per caller id, so log must be 0 to 9.
     */
    public static Date lastLogged[] = new Date[10];
    public static Date lastArchived = new Date();

    public static boolean isAggInterval(int aggInterval, int log) {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        // The first call marks the current minute as used, so a process starting inside a boundary
        // window skips that boundary.
        if (lastLogged[log] == null) {
            lastLogged[log] = now;
        }
        // Check for Aggregation Interval, Seconds in range, and it's not the same time interval that the last log ran;
        if (now.getMinutes() % aggInterval == 0 && now.getSeconds() <= 10 && (now.getTime() / 60000 != lastLogged[log].getTime() / 60000)) {
            lastLogged[log] = now;
            return true;
        } else {
            return false;
        }
    } // end isAggInterval

    public static boolean isTimeToPurge() {
        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        // lastArchived starts at class load, so a load during minute 2 skips that hour's purge.
        if (now.getMinutes() == 2 && (now.getTime() / 60000 != lastArchived.getTime() / 60000)) { // Purge at 2 Minutes Past The Hour
            lastArchived = now;
            return true;
        } else {
            return false;
        }
    } // end isTimeToPurge
}
