/*
 * Gives pollers once-per-window signals from the wall clock: isAggInterval fires once in each
 * aggregation minute for a given slot, and isTimeToPurge once an hour. Each keeps, in static
 * state, the time it last fired and compares whole epoch minutes, so repeated polls within the
 * same minute return false.
 */
package com.velvelin.mssql;

import java.util.Date;

/**************************************************************************
 * VELVELIN Performance Monitor. Can be used to diagnose and resolve many classes of
 * performance problems for many types of RDBMS
 **************************************************************************/
public class timer {
  // Used determine if it is time to archive or out purge expired records from
  // repository
  public static java.util.Date lastLogged[] = new Date[10];
  public static java.util.Date lastArchived = new java.util.Date();

  /**
   * sessionID indexes lastLogged, so it must be 0 to 9, and interval must be nonzero or the modulo
   * throws ArithmeticException. With interval 5, a poll at 10:15:04 returns true, one at 10:15:08
   * returns false, and a caller that first polls after 10:15:10 misses that window.
   */
  public static boolean isAggInterval(int interval, int sessionID) {
    java.util.Date currentDateTime = new java.util.Date();
    currentDateTime.setTime(System.currentTimeMillis());

    // On the first call, use the current time as the last logged time
    if ( lastLogged[sessionID] == null ) {
      // Because the first call records the current minute, a first call made inside a matching
      // window returns false.
      lastLogged[sessionID] = currentDateTime;
    }

    // True once per matching minute (a multiple of interval), within its first ten seconds
    if ( currentDateTime.getMinutes() % interval == 0 && currentDateTime.getSeconds() <= 10) {
      if ( currentDateTime.getTime() / 60000 != lastLogged[sessionID].getTime() / 60000) {
        lastLogged[sessionID] = currentDateTime;
        return true;
      }
    }
    return false;
  }

  public static boolean isTimeToPurge() {
    java.util.Date currentDateTime = new java.util.Date();
    currentDateTime.setTime(System.currentTimeMillis());

    // Run once an hour, at minute 2 (e.g. 12:02, 13:02)
    if ( currentDateTime.getMinutes() == 2 ) {
      // lastArchived starts at class-load time, so if the class loads during minute 2, the first
      // purge comes an hour later; e.g. polls at 12:02:05 and 12:02:40 give true then false.
      if ( currentDateTime.getTime() / 60000 != lastArchived.getTime() / 60000) {
        lastArchived = currentDateTime;
        return true;
      }
    }
    return false;
  }
}
