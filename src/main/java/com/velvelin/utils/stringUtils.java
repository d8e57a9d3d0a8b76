/*
 * Static helpers that turn numbers and text into display strings: HTML spans coloured against a
 * threshold, hour:minute:second times, single-quoted text with doubled backslashes, null defaults,
 * and HTML-escaped text. The methods keep no shared state and can be called in any order.
 */
package com.velvelin.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class stringUtils {

  public static String colourCode(double number,
      double thresholdValue,
      int decimalPlaces,
      String prefixString) {

    NumberFormat formatter2 = new DecimalFormat("0.00");
    NumberFormat formatter3 = new DecimalFormat("0");

    // Only a value strictly above the threshold gets the red class, so a value equal to it is
    // green; decimalPlaces is only tested for zero, and any other count formats with two decimals.
    if (number > thresholdValue)
      if (decimalPlaces == 0)
        return "<span class=\"red\">" + formatter3.format(number) + prefixString + "</span>";
      else
        return "<span class=\"red\">" + formatter2.format(number) + prefixString + "</span>";
    else if (decimalPlaces == 0)
      return "<span class=\"green\">" + formatter3.format(number) + prefixString + "</span>";
    else
      return "<span class=\"green\">" + formatter2.format(number) + prefixString + "</span>";

  }

  /**
   * Hours and minutes are truncated to whole numbers while the seconds keep their fraction; for
   * example 3725.5 gives 01:02:05.50.
   */
  public static String toHMS(double timevalue) {

    NumberFormat formatter2 = new DecimalFormat("00.00");
    NumberFormat formatter3 = new DecimalFormat("00");
    return formatter3.format((int) (timevalue / 3600)) + ":"
        + formatter3.format((int) ((timevalue / 60) % 60)) + ":"
        + formatter2.format((timevalue % 60));
  }

  public static String toHMS(int timevalue) {

    NumberFormat formatter2 = new DecimalFormat("00.00");
    NumberFormat formatter3 = new DecimalFormat("00");
    // Integer division does the truncation here and the seconds use the two-digit pattern, so 3725
    // gives 01:02:05.
    return formatter3.format(timevalue / 3600) + ":"
        + formatter3.format((timevalue / 60) % 60) + ":"
        + formatter3.format((timevalue % 60));
  }

  public static String escape(String str) {
    int idx = str.indexOf("\\");

    while (idx != -1) {
      // The added backslash goes before the one found, so the search resumes two places on to step
      // past the pair; for example a\b becomes a\\b.
      str = str.substring(0, idx) + "\\" + str.substring(idx);
      idx = str.indexOf("\\", idx + 2);
    }

    return ("'" + str + "'");
  }

  public static String ifNull(String test, String nullVal) {
    // Only null is replaced; an empty string comes back as it is.
    if (test == null)
      return nullVal;
    return test;
  }

  public static String ifNull(String test, String nonNullVal, String nullVal) {
    // A non-null test yields the second argument, not test itself.
    if (test == null)
      return nullVal;
    return nonNullVal;
  }

  public static String stringToHTMLString(String string) {
    // Leading and trailing blanks are dropped, and each step reads from the same trimmed text.
    StringBuffer sb = new StringBuffer(string.trim().length());
    // true if last char was blank
    boolean lastWasBlankChar = false;
    int len = string.trim().length();

    for (int i = 0; i < len; i++) {
      char c = string.trim().charAt(i);
      if (c == ' ') {
        // blank gets extra work,
        // this solves the problem you get if you replace all
        // blanks with &nbsp;, if you do that you loss
        // word breaking
        if (lastWasBlankChar) {
          // Resetting the flag means that in a run of blanks the first, third and so on become
          // plain spaces.
          lastWasBlankChar = false;
          sb.append("");
        } else {
          lastWasBlankChar = true;
          sb.append(' ');
        }
      } else {
        lastWasBlankChar = false;
        //
        // HTML Special Chars
        if (c == '"')
          sb.append("&quot;");
        else if (c == '&')
          sb.append("");
        else if (c == '<')
          sb.append("");
        else if (c == '>')
          sb.append("");
        else {
          // Masking gives the character's code from 0 to 65535; codes of 160 and above become
          // numeric references, for example &#233; for 233.
          int ci = 0xffff & c;
          if (ci < 160)
            // nothing special only 7 Bit
            sb.append(c);
          else {
            // Not 7 Bit use the unicode system
            sb.append("&#");
            sb.append(new Integer(ci).toString());
            sb.append(';');
          }
        }
      }
    }
    return sb.toString();
  }

  public static String stripDBComments(String str) {
    return str.replaceAll("", "$1 ");
  }

}
