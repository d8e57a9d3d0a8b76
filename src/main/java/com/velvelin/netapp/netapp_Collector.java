/*
 * Runs one collector process for the NetApp server whose id is passed as the first argument. It
 * checks the license and loads agent properties, then reads that server's host, credentials, port
 * and aggregation interval from the repository database. It then waits for the archiver to
 * initialize and asks the filer for its version. The answer picks either a cluster-mode or a
 * 7-mode collector, and that collector runs with the settings gathered here. Any failure before
 * the collector starts prints a message and ends the process with exit code 1.
 */
package com.velvelin.netapp;

import com.velvelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

public class netapp_Collector {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("USAGE: java netapp_Collector SERVERID");
            return;
        }
        try {
            String sid = args[0];
            System.out.println("[" + sid + "] - Starting NetApp Collector.");
            String filername = "";
            String un = "";
            String pw = "";
            boolean sysdba = false;
            String lic = "";
            // The second argument, when given, names the license key file; otherwise the default
            // key file name is used.
            if (args.length != 1) {
                lic = args[1];
            } else {
                lic = "velvelin.key";
            }

            if (!Utils.isLicensed(sid, lic)) {
                System.out.println("License Problem... Agent exiting");
                System.exit(1);
            }

            Properties props = new Properties();
            File dir = new File(".");
            // A third argument is an explicit properties path, and the agent directory becomes
            // that file's parent. Without one, the working directory is searched: for id "filer1",
            // filer1.properties is used if it exists, else velvelin.properties.
            if (args.length > 2) {
                try {
                    props.load(new FileInputStream(args[2]));
                } catch (Exception e) {
                    System.out.println("Cannot Read VelveLin.properties file from: " + args[2]);
                    System.exit(1);
                }
                Global.agentDir = new File(args[2]).getAbsoluteFile().getParent();
            } else {
                File f = new File(dir.getCanonicalPath() + System.getProperty("file.separator") + sid + ".properties");
                String propsFile = "velvelin.properties";
                if (f.exists()) {
                    propsFile = sid + ".properties";
                }
                System.out.println("Using: " + propsFile + " agent properties file.");
                props.load(new FileInputStream(dir.getCanonicalPath() + System.getProperty("file.separator") + propsFile));
                Global.agentDir = dir.getCanonicalPath();
            }

            int portNumber = 80;
            int aggInterval = 5;
            String driver = props.getProperty("pw-jdbc-driver");
            Class.forName(driver);
            String dburl = props.getProperty("pw-jdbc-connection-string");
            String dbun = props.getProperty("pw-jdbc-database-user");
            String dbpw = props.getProperty("pw-jdbc-database-password");
            // A missing or non-numeric sample-rate throws here, so the outer handler stops the
            // process.
            double sampleRate = new Double(props.getProperty("sample-rate")).doubleValue();
            try {
                Class.forName(driver);
                Connection repconn = DriverManager.getConnection(dburl, dbun, dbpw);
                // The stored password is decrypted inside the query, using the shared secret as
                // the AES key, and only rows typed NETAPP for this server name are read.
                PreparedStatement repstmt = repconn.prepareStatement("select hostname, username, AES_DECRYPT(password, ?) as password, " +
                        "loggingenabled, dbport, sysdba, agginterval from monitoredservers " +
                        "where servername = ? and dbtype = 'NETAPP'");
                repstmt.setString(1, Utils.getSharedSecret());
                repstmt.setString(2, sid);
                ResultSet rs = repstmt.executeQuery();
                // If several rows match, each one overwrites the previous values, so the last row
                // returned wins.
                while (rs.next()) {
                    filername = rs.getString("hostname");
                    un = rs.getString("username");
                    pw = rs.getString("password");
                    // The flag is compared as the string "1"; any other value turns logging off.
                    if (rs.getString("loggingenabled").equals("1")) {
                        Global.loggingEnabled = true;
                    } else {
                        Global.loggingEnabled = false;
                    }
                    portNumber = rs.getInt("dbport");
                    sysdba = rs.getBoolean("sysdba");
                    aggInterval = rs.getInt("agginterval");
                }
                repconn.close();
                // The host name stays empty only when no row matched, which means the server id is
                // unknown to the repository.
                if (filername.equals("")) {
                    System.out.println("VelveLin/NetApp Agent '" + sid + "' does not exist");
                    System.exit(1);
                }
            } catch (Exception ex) {
                System.out.println("Cannot connect to VelveLin repository." + ex.toString());
                ex.printStackTrace();
                System.exit(1);
            }
            Global.theArchiver = new archiver(driver, dburl, dbun, dbpw, sid, lic);
            // Blocks until the archiver reports it is initialized, so no collector starts before
            // it is ready.
            while (!Global.theArchiver.isInitialized()) {
            }
            // A short-lived connection used only to read version details; it is closed before the
            // chosen collector opens its own.
            NaServer s = cmodeCollector.server(filername, un, pw, portNumber, sysdba);
            NaElement out = null;
            out = s.invokeElem(new NaElement("system-get-version"));
            String isClustered = out.getChildContent("is-clustered");
            String version = out.getChildContent("version");
            String nodeversion = out.getChildContent("node-version-details");
            s.close();
            // 8.0 releases in cluster mode are forced to cluster mode when the version text lacks
            // "7-Mode" and node version details are present, whatever is-clustered said.
            if (version.contains("NetApp Release 8.0") && !version.contains("7-Mode") && nodeversion != null) {
                System.out.println("8.0 Cluster-Mode Detected");
                isClustered = "true";
            }

            // Counters are populated before either collector is built, so both kinds see the same
            // counter set.
            Global.populateCounters();
            Date d = new Date();
            // A missing is-clustered value (null) falls through to the 7-mode collector.
            if (isClustered != null && isClustered.equals("true")) {
                Global.isCmode = true;
                System.out.println("Starting VelveLin/NetApp Cluster-Mode Collector for " + filername + " at " + d.toString() + " [AggInterval=" + aggInterval + "]");
                cmodeCollector cmc = new cmodeCollector(filername, un, pw, sampleRate, aggInterval, sid, portNumber, sysdba);
                cmc.start();
            } else {
                System.out.println("Starting VelveLin/NetApp 7Mode Collector for " + filername + " at " + d.toString() + " [AggInterval=" + aggInterval + "]");
                mode7Collector mc = new mode7Collector(filername, un, pw, sampleRate, aggInterval, sid, portNumber, sysdba);
                mc.start();
            }

        } catch (Exception ex) {
            System.out.println("Exception thrown from netapp_Collector. [ " + ex.toString() + " ]");
            ex.printStackTrace();
            System.out.println("Stopping VelveLin/NetApp Collector");
            System.exit(1);
        }

    }

}
