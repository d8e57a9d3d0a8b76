/*
 * Opens Oracle or SQL Server connections using driver jars picked from a lib folder beside the
 * agent, loading each jar through its own class loader. The public methods are synchronized
 * because setJarPath rewrites the shared static jar arrays just before getConnection reads them,
 * and loaded drivers stay in the drivers map across calls.
 */
package com.velvelin.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JDBCHandler {
    private static File[] oraJars;
    private static File[] sqlJars;
    private static final Map<File, Driver> drivers = new HashMap<File, Driver>(); // each jar's driver, loaded and registered once

    private static void setJarPath(String strFilePath) {
        String strCatFolderPath = getLibPath(strFilePath);
        oraJars = new File[]{new File(strCatFolderPath+"oracle_old.jar"), new File(strCatFolderPath+"oracle.jar")};
        sqlJars = new File[]{new File(strCatFolderPath+"sqljdbc_old.jar"), new File(strCatFolderPath+"sqljdbc.jar")};
    }

    /**
     * Cuts the path at velvelin.key, steps up one folder and into apache-tomcat/lib:
     * /opt/a/bin/velvelin.key gives /opt/a/apache-tomcat/lib/ with a trailing separator; on any
     * error it returns null.
     */
    private static String getLibPath(String strFilePath) {
        String strServPath = null;
        try {
            String fileSep = System.getProperty("file.separator");
            if (strFilePath.contains("velvelin.key"))
                strFilePath = strFilePath.substring(0, strFilePath.indexOf("velvelin.key"));
            strServPath = new File(strFilePath + ".." + fileSep + "apache-tomcat" + fileSep + "lib" + fileSep).getCanonicalPath()+fileSep;
        } catch (Exception e) {
            System.out.println("Error finding Catalina lib directory! " + e.toString());
        }
        return strServPath;
    }
    
    public static synchronized Connection getOracleConnection(String oraURL, Properties p,String strFilePath,boolean useOldJars) throws Exception{
        setJarPath(strFilePath);
        return getConnection(oraJars, "oracle.jdbc.driver.OracleDriver", oraURL, p,useOldJars);
    }
    
    public static synchronized Connection getMssqlConnection(String sqlURL, Properties p,String strFilePath,boolean useOldJars) throws Exception{
        setJarPath(strFilePath);
        return getConnection(sqlJars, "com.microsoft.sqlserver.jdbc.SQLServerDriver", sqlURL, p,useOldJars);
    }
    
    // Tries each jar in turn, starting with the old one when requested, until a connection is made.
    private static Connection getConnection(File[] jarFiles, String jdbcDriverClass,
                                            String connectionString, Properties p,boolean useOldJars) throws Exception{
        Driver driver = null;
        // Index 0 is the old jar and 1 the current one; with useOldJars false only the current jar
        // is tried, with true the old one is tried first and the current one after a failure.
        int iStart = (useOldJars) ? 0 : 1;
        while (true) {
            try {
                File f = jarFiles[iStart];
                iStart++;
                driver = drivers.get(f);
                if (driver == null) {
                    System.out.println("Loading JDBC from " + f.toURL());
                    URLClassLoader urlcl = new URLClassLoader
                            (new URL[]{f.toURL()},
                                    Thread.currentThread().
                                            getContextClassLoader());
                    try {
                        driver = (Driver) Class.forName(jdbcDriverClass,
                                true, urlcl).newInstance();
                        // Registers a DriverShim wrapping the driver rather than the driver
                        // itself; if the class is missing, the loader is closed, driver stays
                        // null, and the connection attempt below still runs with whatever drivers
                        // are already registered.
                        DriverManager.registerDriver(new DriverShim(driver));
                        drivers.put(f, driver);
                    } catch(ClassNotFoundException e){
                        System.out.println("Error " + e.toString());
                        urlcl.close();
                    }
                }
                return DriverManager.getConnection(connectionString,p);
            } catch (Exception e) {
                System.err.println(e.toString());
                // iStart was advanced before anything could fail, so after the last jar's attempt
                // it equals the array length and that exception is rethrown.
                if (iStart == jarFiles.length)
                    throw e;
            }
        }
    }
}
