/*
 * Answers whether the current time falls on an aggregation boundary. Each caller passes a slot
 * index i, and lastLogged[i] holds that slot's last firing time so a boundary is reported once per
 * slot.
 */
package com.velvelin.eseries;

import java.util.Date;

public class timer {

 /**
  * Ten slots, so i must be 0 to 9 or an ArrayIndexOutOfBoundsException is thrown.
  */
 public static Date[] lastLogged = new Date[10];
 public static Date lastArchived = new Date();
 
 public timer() {
  
 }
 
 //********************************************************
 //**
 //** Check to see if we are at a minute interval
 //**
 //********************************************************

 public static boolean isAggInterval(int intervalMinutes, int i) {

        Date currentTime = new java.util.Date();
        currentTime.setTime(System.currentTimeMillis());

        // The first call for a slot records the current time, so a boundary in that same minute
        // does not fire.
        if (lastLogged[i] == null)
  lastLogged[i] = currentTime;

        // Fires when the minute is a multiple of the interval, within its first 10 seconds, in a
        // minute not already fired; with interval 5, 10:15:04 fires and a later call at 10:15:08
        // does not.
        if ((  (currentTime.getMinutes() % intervalMinutes) == 0 ) && (currentTime.getSeconds() <= 10) && (currentTime.getTime()/60000 != lastLogged[i].getTime()/60000 ) ) {
   lastLogged[i] = currentTime;
   return true;
  } 
        else
         return false;
        }
 
 //********************************************************
 //**
 //** Check to see if we are at a sub-minute (seconds) interval
 //**
 //********************************************************

 public static boolean isAggInterval(double intervalMinutes, int i) {

  // Fractional minutes become whole seconds, e.g. 0.5 gives 30; a value below 1/60 gives 0 and the
  // modulo below throws ArithmeticException.
  int intervalSeconds = (int) (intervalMinutes * 60);

  Date currentTime = new java.util.Date();
        currentTime.setTime(System.currentTimeMillis());

        if (lastLogged[i] == null)
  lastLogged[i] = currentTime;

        if ( ((currentTime.getSeconds() % intervalSeconds) == 0 ) && (currentTime.getTime()/6000 != lastLogged[i].getTime()/6000 ) ) {
   lastLogged[i] = currentTime;
   return true;
          } 
        else
         return false;
        }
 
 
}
