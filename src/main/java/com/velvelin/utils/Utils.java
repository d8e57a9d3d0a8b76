package com.velvelin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

  public static boolean isLicensed(String licenseName, String keyFile) {

    // Get the OS path seperator and if required add velvelin.key
    boolean isLicensed = false;
    String ps = System.getProperty("file.separator");
    if (keyFile.indexOf("velvelin.key") == -1)
      keyFile = keyFile + ps + "velvelin.key";

    // Read in velvelin.key file lines where key=value pair where value = license
    // expiration date in milisecs
    HashMap licenses = new HashMap();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(keyFile));
      String dataRead;
      while ((dataRead = reader.readLine()) != null) {
        if (!dataRead.equals("")) {
          dataRead = deEncryptString(dataRead);
          licenses.put(
              dataRead.substring(0, dataRead.indexOf("=")),
              dataRead.substring(dataRead.indexOf("=") + 1));
        }
      }
    } catch (Exception e) {
      System.out.println("Cannot read velvelin.key License Key file [" + keyFile + "]. \n" + e.toString());
      System.exit(1);
    }

    try {
      // Temp Key Check
      long currentTime = System.currentTimeMillis();
      long expiryTime = 0;
      if (licenses.containsKey("TUNATEMP") == true) {
        expiryTime = new Long(licenses.get("TUNATEMP").toString());
        System.out.println("Temp Key Found - License expires in " + ((expiryTime - currentTime) / 86400000) + " Days.");
        if (currentTime < expiryTime)
          return true;
      }

      if (licenses.containsKey(licenseName) == true) {
        expiryTime = new Long(licenses.get(licenseName).toString());
        System.out.println("Valid Key Found for " + licenseName + " expires in "
            + ((expiryTime - currentTime) / 86400000) + " Days.");
        if (currentTime < expiryTime)
          return true;
      }

      if (isLicensed == false) {
        System.out.println("Could not find a valid license key for " + licenseName
            + ". Please contact your velvelin software supplier.");
        System.exit(1);
      }
    } catch (Exception e) {
      System.out
          .println("Error with license key - Please contact your VelveLin software supplier.\n" + e.toString());
      System.exit(1);
    }

    return isLicensed;

  }

  public static void dailyLicenseCheck(String licenseProduct, String keyFile, Boolean debug) {

    Calendar now = Calendar.getInstance();
    if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0) {
      if (debug)
        System.out.println("[" + now.getTimeInMillis() + "] - Checking for valid License Key for " + licenseProduct);

      // Get the OS path seperator and if required add velvelin.key
      int licensed = 0;
      String ps = System.getProperty("file.separator");
      if (keyFile.indexOf("velvelin.key") == -1)
        keyFile = keyFile + ps + "velvelin.key";

      // Read in velvelin.key file lines
      HashMap licenses = new HashMap();
      try {
        BufferedReader reader = new BufferedReader(new FileReader(keyFile));
        String dataRead;
        while ((dataRead = reader.readLine()) != null) {
          if (!dataRead.equals("")) {
            dataRead = deEncryptString(dataRead);
            licenses.put(
                dataRead.substring(0, dataRead.indexOf("=")),
                dataRead.substring(dataRead.indexOf("=") + 1));
          }
        }
      } catch (Exception e) {
        System.out.println("Error with License Key file...");
        e.printStackTrace();
      }

      long currentTime = System.currentTimeMillis();
      long expiryTime = 0;

      try {
        if (licenses.containsKey("TUNATEMP") == true) {
          expiryTime = new Long(licenses.get("TUNATEMP").toString());
          if (currentTime < expiryTime)
            licensed = 1;
        }

        if (licenses.containsKey(licenseProduct) == true) {
          expiryTime = new Long(licenses.get(licenseProduct).toString());
          if (currentTime < expiryTime)
            licensed = 1;
        }
      } catch (Exception e) {
        System.out.println("[License Error] License Key Expired! " + expiryTime);
      }

      if (licensed == 0) {
        System.out.println(
            "[VelveLin License Problem] - Please check you have a valid license, and that it has not expired.");
        System.out.println(licenseProduct + " Agent Stopping.....");
        System.exit(1);
      }
    }
  }

  public static String getOracleDate(String sDate) {

    String returnDate = "";
    String months[] = {
        "", "", "", "", "", "",
        "", "", "", "", "", ""
    };

    if (sDate == null) {
      return returnDate;
    }

    // Validate Date, if not return blank string
    if (!sDate.equals(""))
      try {
        Date newDate = new Date(sDate);
      } catch (IllegalArgumentException iae) {
        System.out.println("Invalid Date Type");
        return returnDate;
      }

    // If XX/XX/XXXX type date then:
    if (sDate.indexOf("/") != -1) {
      int theDay = new Integer(sDate.substring(0, sDate.indexOf("/"))).intValue();
      int theMonth = new Integer(sDate.substring(sDate.indexOf("/") + 1, sDate.lastIndexOf("/"))).intValue();
      int theYear = new Integer(sDate.substring(sDate.lastIndexOf("/") + 1, sDate.length())).intValue();

      // Convert 2 digit years to 4 digits
      if (theYear < 100 && theYear > 70)
        theYear += 1900;
      else if (theYear < 100)
        theYear += 2000;

      try {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.set(Calendar.DAY_OF_MONTH, theDay);
        calendar.set(Calendar.MONTH, theMonth - 1);
        calendar.set(Calendar.YEAR, theYear);

        returnDate = (calendar.get(Calendar.DAY_OF_MONTH)) + "-" + months[calendar.get(Calendar.MONTH)]
            + "-" + calendar.get(Calendar.YEAR);
      } catch (IllegalArgumentException iae) {
        return returnDate;
      }

    } else {

      Calendar calendar;
      try {
        calendar = Calendar.getInstance(Locale.ENGLISH);
        if (!sDate.trim().equals(""))
          calendar.setTime(new Date(sDate));
        returnDate = (calendar.get(Calendar.DAY_OF_MONTH)) + "-" + months[calendar.get(Calendar.MONTH)]
            + "-" + calendar.get(Calendar.YEAR);

      } catch (IllegalArgumentException iae) {
        return returnDate;
      }
    }

    return returnDate;
  }

  public static String returnIfNull(String str, String defaultStr) {
    if (str != null && !str.equals(""))
      return str;
    return defaultStr;
  }

  /**
   * Returns the str back quoted with single quotes prepended
   * and appended. Also replaces single quotes (') in the passed string
   * with two single quotes ('') and doubles backslashes.
   *
   * @param str The string to format
   * @return The formated string.
   */
  public static String dbFormat(String str) {
    int idx;
    // double each single quote
    for (idx = str.indexOf("'");
        idx != -1;
        idx = str.indexOf("'", idx + 2))
      str = str.substring(0, idx + 1) + "'" + str.substring(idx + 1);

    // double each backslash
    for (idx = str.indexOf("\\");
        idx != -1;
        idx = str.indexOf("\\", idx + 2))
      str = str.substring(0, idx + 1) + "\\" + str.substring(idx + 1);

    // return formated string
    return ("'" + str + "'");
  }

  public static String tidyMultiLine(String text) {

    String toReturn = "";
    StringTokenizer tokenizer = new StringTokenizer(text, "\r\n");
    while (tokenizer.hasMoreTokens())
      toReturn += tokenizer.nextElement().toString() + "";
    return toReturn;
  }

  public static String getWeekStart() {
    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    calendar.setFirstDayOfWeek(Calendar.MONDAY);
    calendar.set(Calendar.DAY_OF_WEEK, calendar.MONDAY);
    return calendar.getTime().toLocaleString();
  }

  public static String getWeekEnd() {
    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    calendar.setFirstDayOfWeek(Calendar.MONDAY);
    calendar.set(Calendar.DAY_OF_WEEK, calendar.MONDAY);
    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 6);
    return calendar.getTime().toLocaleString();
  }

  public static String getMonthStart() {
    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    return calendar.getTime().toLocaleString();
  }

  public static String getMonthEnd() {
    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
    return calendar.getTime().toLocaleString();
  }

  public static double round(double d, int decimalPlace) {
    return Math.round(d * Math.pow(10, decimalPlace)) / Math.pow(10, decimalPlace);
  }

  public static String formatCurrency(double d) {
    Double theDouble = new Double(d);
    return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(theDouble);
  }

  public static String decode(String str, String cmpStr, String trueStr, String elseStr) {
    if (str == null || str.equals(""))
      return elseStr;
    if (str.equals(cmpStr))
      return trueStr;
    else
      return elseStr;
  }

  public static String collapseStatement(String statement) {

    // Strip out escaped single quotes
    statement = statement.replaceAll("\\\\'", "");

    Pattern pattern = Pattern.compile("");
    Matcher matcher = pattern.matcher(statement);
    statement = matcher.replaceAll("");

    pattern = Pattern.compile("");
    matcher = pattern.matcher(statement);
    statement = matcher.replaceAll("");

    return statement;

  }

  public static String deEncryptString(String eString) {
    char passdata[] = new char[1026];
    char ulongbuf[] = new char[2049];
    int Stot, i;

    Stot = eString.length() / 2;

    for (i = 0; i < Stot; i++)
      passdata[i] = (char) (((eString.charAt((i * 2)) << 4) | (eString.charAt((i * 2) + 1) & 0x000f)) & 0x00ff);

    char slen = (char) (passdata[0] ^ (char) 149);
    for (i = slen; i > 2; i--)
      ulongbuf[i - 1] = (char) (passdata[i] ^ passdata[i - 3]);
    ulongbuf[0] = (char) (passdata[1] ^ (char) 149);
    ulongbuf[1] = (char) (passdata[2] ^ (char) 89);
    ulongbuf[slen] = '\u0000';
    return new String(ulongbuf, 0, slen).trim();
  }

  public static String replace(String s, String from, String to) {
    int pos = 0, fromLen = from.length();
    StringBuffer stringBuf = new StringBuffer();
    while (true) {
      int idx = s.indexOf(from, pos);
      if (idx >= 0) {
        stringBuf.append(s.substring(pos, idx));
        stringBuf.append(to);
        pos = idx + fromLen;
      } else {
        break;
      }
    }
    stringBuf.append(s.substring(pos));
    return stringBuf.toString();
  }

  public static boolean isInteger(String s) {
    boolean isInteger = false;
    try {
      Integer i = Integer.parseInt(s);
      isInteger = true;
    } catch (Exception e) {
      isInteger = false;
    }
    return isInteger;
  }

  public static String formatBytes(Double value) {
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    String toReturn;

    if (value > 1073741824)
      toReturn = decimalFormat.format(value / 1073741824) + "";
    else if (value > 1048576)
      toReturn = decimalFormat.format(value / 1048576) + "";
    else if (value > 1024)
      toReturn = decimalFormat.format(value / 1024) + "";
    else
      toReturn = decimalFormat.format(value) + " bytes";

    return toReturn;
  }

  public static String formatBytes(long value) {
    Double theDouble = new Double(value);
    return formatBytes(theDouble);
  }

  public static String formatBytes(String value) {
    try {
      Double theDouble = new Double(value);
      return formatBytes(theDouble);
    } catch (Exception e) {
    }
    return "Invalid Numeric!";
  }

  /**
   * Returns a DIV block as a String of "% filled"
   * (usefull for creating a "% filled chart").
   *
   * @param percent The number between 0-100 -> The "% filled"
   * @param title   The title to have on the div block.
   * @return String of the % bar div.
   */
  public static String barPercentChart(int percent, String title) {
    String background = "";
    if (percent >= 90)
      background = "";

    String bar = "";
    if (percent >= 90)
      bar = "";

    return "<div style=\"font-size:11px; line-height:20px;\"><div style=\"float:right; width:150px; height:20px; background-color:"
        +
        background +
        ";\">" +
        "<div style=\"width:" + percent + "%; height:20px; background-color:" + bar
        + "; border-right:1px white solid;\"></div>" +
        "<div style=\"margin-top:-20px; color:white; padding-left:4px;\"><b>" + title + "</b></div>" +
        "<div style=\"text-align:right; margin-top:-20px; color:white; padding-right:4px;\"><b>" + percent
        + "%</b></div>" +
        "</div>";
  }

  public static boolean isNumeric(String s) {
    boolean isNumeric = false;
    try {
      Double d = Double.parseDouble(s);
      isNumeric = true;
    } catch (Exception e) {
      isNumeric = false;
    }
    return isNumeric;
  }

  public static String[] getLongColourArray() {

    String colors[] = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    };

    return colors;
  }

  public static String[] getShortColourArray() {

    String colors[] = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    };
    return colors;
  }

  public static Long avoidDivZero(Long val, Long divBy) {
    if (divBy == 0)
      return val;
    else
      return val / divBy;
  }

  public static Double avoidDivZero(Double val, Double divBy) {
    if (divBy == 0)
      return val;
    else
      return val / divBy;
  }

  public static String removeTrailComma(String string) {
    if (string.length() > 0)
      return string.substring(0, string.length() - 1);
    else
      return "";
  }

  public static StringBuffer removeTrailComma(StringBuffer stringBuffer) {
    if (stringBuffer.length() > 0)
      return stringBuffer.deleteCharAt(stringBuffer.length() - 1);
    else
      return stringBuffer;
  }

  public static String truncText(String text, int length) {
    if (text.length() > length)
      return text.substring(0, length);
    else
      return text;
  }

  public static String[] fileDiff(String s1, String s2) {
    Vector changes = new Vector();

    In in1 = new In(s1);
    In in2 = new In(s2);

    String[] lines1 = in1.readAll().split("\\r?\\n");
    String[] lines2 = in2.readAll().split("\\r?\\n");

    int a = lines1.length;
    int b = lines2.length;

    int[][] lcs = new int[a + 1][b + 1];

    for (int i = a - 1; i >= 0; i--)
      for (int j = b - 1; j >= 0; j--)
        if (lines1[i].equals(lines2[j]))
          lcs[i][j] = lcs[i + 1][j + 1] + 1;
        else
          lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);

    int i = 0, j = 0;
    while (i < a && j < b) {
      if (lines1[i].equals(lines2[j])) {
        i++;
        j++;
      } else if (lcs[i + 1][j] >= lcs[i][j + 1])
        changes.add("Original: " + lines1[i++]);
      else
        changes.add("New: " + lines2[j++]);
    }

    while (i < a || j < b) {
      if (i == a)
        changes.add("New: " + lines2[j++]);
      else if (j == b) {
        changes.add("Original: " + lines1[i++]);
        changes.add("New: ");
      }
    }

    String ret[] = new String[changes.size()];

    changes.copyInto(ret);
    return ret;
  }

  public static String toTwoDP(double d) {
    DecimalFormat df = new DecimalFormat("#.##");
    return df.format(d);
  }

  public static String diff(String val1, String val2) {
    Long theVal1 = new Long(val1);
    Long theVal2 = new Long(val2);
    Long theDiff = theVal1 - theVal2;
    if (theDiff < 0)
      return val1;
    else
      return theDiff.toString();
  }

  public static String stripLineBreaks(String input, String replaceWith) {
    return input.replaceAll("\\r?\\n|\\r", replaceWith);
  }

  public static String getSharedSecret() {
    String ret = "";
    String filePath = null;
    String catalinaHome = System.getProperty("catalina.home");
    if (catalinaHome == null) {
      String jrePath = System.getProperty("java.home");
      String jdkPath = "jdk" + File.separator + "";
      catalinaHome = jrePath.substring(0, Math.max(0, jrePath.indexOf(jdkPath))) + "apache-tomcat"; // no jdk folder: apache-tomcat in the working folder
    }

    filePath = catalinaHome + File.separator + ".shared_secret";
    try {
      BufferedReader in = new BufferedReader(new FileReader(filePath));
      String str = null;
      while ((str = in.readLine()) != null)
        ret += str;
      in.close();
    } catch (Exception e) {
      System.out.println("Error reading " + filePath + ": " + e.toString());
      ret = ""; // no secret, rather than the error text as one
    }
    return ret;
  }

  public static Long convertStringToLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
    }
    return 0L;
  }

  public static List<String> getAllIPs() {
    Set<String> ips = new HashSet<String>();
    ips.add("");
    try {
      ips.add(InetAddress.getLocalHost().getHostAddress());
    } catch (UnknownHostException e) {
      LoggerUtils.logThrowable(e);
    }

    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();

        if (intf.isUp()) {

          for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
            InetAddress inetAddress = enumIpAddr.nextElement();

            if (inetAddress instanceof Inet4Address)
              ips.add(inetAddress.getHostAddress());
          }

        }
      }

    } catch (SocketException e) {
      LoggerUtils.logThrowable(e);
    }

    return new ArrayList<String>(ips);
  }
}
