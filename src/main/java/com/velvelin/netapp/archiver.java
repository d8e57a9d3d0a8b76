/*
 * Writes collected storage-system statistics into a relational repository over JDBC. The
 * constructor opens one connection, loads statistic-type names into a local map and into
 * Global.statusVariableTypes, and prepares every insert, delete and lookup statement. If any of
 * that fails, it exits the process. Each archive(host) call then reads the shared Global
 * collections section by section and inserts one row per entry. It clears each collection after
 * its section, so data from one collection cycle is written once. Global.isCmode decides how keys
 * are split and which columns get values or SQL NULL.
 */
package com.velvelin.netapp;

import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Holds a single connection and its prepared statements, which are reused across archive calls.
 * They are created only in the constructor, so archive must only be called on an instance whose
 * constructor returned.
 */
class archiver {

    /**
     * The connection that every prepared statement below is bound to. It is opened once in the
     * constructor with DriverManager using url, username and password.
     */
    private Connection connection = null;
    private String driverName;
    private String url;
    private String username;
    private String password;
    /**
     * Maps statistic_name to its numeric id, filled from the statistic_type query. If two rows
     * share a name, the later row overwrites the earlier id.
     */
    private HashMap<String, Integer> statusVariableNames = new HashMap<String, Integer>();
    /**
     * Set only after the connect, load and prepare steps all succeed. A failure in any of them
     * ends the JVM, so any instance that finishes construction reports true.
     */
    private boolean initialized = false;
    private PreparedStatement pstmt_statistics;  // Prepared Insert for Number Statistics
    private PreparedStatement pstmt_dbproperties;  // Prepared Insert for DB Properties
    private PreparedStatement pstmt_del_dbproperties;  // Prepared Delete for DB Properties
    private PreparedStatement pstmt_variablechanges;  // Prepared Insert for Variable Changes
    private PreparedStatement pstmt_volumeStats;
    private PreparedStatement pstmt_interfaceStats;
    private PreparedStatement pstmt_vfilerStats;
    private PreparedStatement pstmt_aggregateStats;
    private PreparedStatement pstmt_systemStats;
    private PreparedStatement pstmt_snapMirrorHistory;
    /**
     * Lookup keyed by the check_unique hash; archive uses it to avoid inserting the same mirror
     * entry twice.
     */
    private PreparedStatement pstmt_checkSnapMirrorHistory;
    /**
     * Passed to Utils.dailyLicenseCheck at the start of every archive call.
     */
    private String licenseFile = "";
    static int MAX_ENTRIES = 100000;


    //-------------------------------------------
    //--- Constructor
    //-------------------------------------------
    public archiver(String driverName, String url, String username, String password, String host, String licenseFile) {
        this.driverName = driverName;
        this.url = url;
        this.username = username;
        this.password = password;
        this.licenseFile = licenseFile;

        // Any exception from connecting, loading types or preparing statements is printed with a
        // password hint, and then System.exit(1) is called. Callers therefore never receive a
        // partly built instance.
        try {

            //-------------------------------------------
            //--- Connect to the repository DB
            //-------------------------------------------
            connection = DriverManager.getConnection(this.url, this.username, this.password);

            //-------------------------------------------
            //--- Load the NetApp statistic types
            //-------------------------------------------
            Statement statement = null;
            ResultSet rs = null;
            String query = "";

            // Column 1 is the id, column 2 the name and column 3 the type. The name is the key in
            // both statusVariableNames and the shared Global.statusVariableTypes map.
            query = "select id, statistic_name, statistic_type from statistic_type where dbtype = 'NETAPP'";
            statement = connection.createStatement();
            rs = statement.executeQuery(query);
            while (rs.next()) {
                statusVariableNames.put(rs.getString(2), rs.getInt(1));
                Global.statusVariableTypes.put(rs.getString(2), rs.getString(3));
            }
            rs.close();
            statement.close();


          //-------------------------------------------
          //--- Prepare the statements for use
          //-------------------------------------------
          pstmt_statistics = connection.prepareStatement("insert into statistics( timeslice, statistic_id, host, statistic_value ) values( current_timestamp(), ?, ?, ? )");
          pstmt_dbproperties = connection.prepareStatement("insert into dbproperties( hostname, name, value, type ) values( ?, ?, ?, 'NETAPP' )");
          // Deletes every dbproperties row for the host, whatever its type. archive runs this
          // before reinserting, so rows are not duplicated.
          pstmt_del_dbproperties = connection.prepareStatement("delete from dbproperties where hostname = ?");
          pstmt_variablechanges = connection.prepareStatement("insert into variablechanges( host, timeslice, variable_name, newvalue, oldvalue ) values( ?, current_timestamp(), ?, ?, ? )");

            //--- Prepare Volume Stats
          //-------------------------------------------
          pstmt_volumeStats = connection.prepareStatement("insert into storage_stats( timeslice, host, volume, parent_aggr, vserver, files_used, size_used, percent_used, avg_latency, total_ops, read_data, write_data, nfs_read_data, nfs_read_latency, nfs_write_data, nfs_write_latency, cifs_read_data, cifs_read_latency, cifs_write_data, cifs_write_latency, fcp_read_data, fcp_read_latency, fcp_write_data, fcp_write_latency, iscsi_read_data, iscsi_read_latency, iscsi_write_data, iscsi_write_latency, nfs_read_ops, nfs_write_ops, cifs_read_ops, cifs_write_ops, fcp_read_ops, fcp_write_ops, iscsi_read_ops, iscsi_write_ops ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            //--- Prepare interface Stats
            pstmt_interfaceStats = connection.prepareStatement("insert into interface_stats( timeslice, host, interface, node_name, role, recv_packets, recv_errors, send_packets, send_errors, collisions, recv_data, send_data, recv_mcasts, send_mcasts, recv_drop_packets ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            //--- Prepare VFiler Stats
            pstmt_vfilerStats = connection.prepareStatement("insert into vfiler_stats( timeslice, host, vfiler, vfiler_cpu_busy, vfiler_net_data_recv, vfiler_net_data_sent, vfiler_read_ops, vfiler_write_ops, vfiler_misc_ops, vfiler_read_bytes, vfiler_write_bytes ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            //--- Aggregate Stats
            pstmt_aggregateStats = connection.prepareStatement("insert into aggr_stats( timeslice, host, aggr, total_transfers, user_reads, user_writes, cp_reads, free_space, avail_space_mb, used_space_mb, total_space_mb, disk_busy ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            //--- System Stats
            pstmt_systemStats = connection.prepareStatement("insert into system_stats( timeslice, host, node, cpu, sys_write_latency, sys_read_latency, nfs_ops, cifs_ops, fcp_ops, iscsi_ops, disk_data_read, disk_data_written, net_data_recv, net_data_sent, read_ops, write_ops, cp ) values( CURRENT_TIMESTAMP(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            //--- SnapMirror Stats
            pstmt_snapMirrorHistory = connection.prepareStatement("insert into snapmirror( host, mirror_timestamp, source_location, destination_location, last_transfer_size, last_transfer_duration, last_transfer_type, last_transfer_from, base_snapshot, check_unique ) values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            pstmt_checkSnapMirrorHistory = connection.prepareStatement("select 1 from snapmirror where check_unique = ?");


            initialized = true;
        } catch (Exception e) {
            System.out.println();
            System.out.println("Error in Archiver");
            System.out.println("-----------------");
            System.out.println();
            e.printStackTrace();
            System.out.println();
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the PW settings in the agent properties file.");
            System.exit(1);
        }
    }

    //-------------------------------------------
    // - isInitialized
    //-------------------------------------------
    public boolean isInitialized() {
        // Because construction failures exit the process, this returns true for any constructed
        // instance.
        return initialized;
    }

    //-------------------------------------------
    // - archive
    //-------------------------------------------
    public void archive(String host) {
        // Errors from the license check or createStatement land in the outer catch and are only
        // printed; archive never throws to its caller. Each statistics section has its own try, so
        // a failure in one section still lets the later sections run.
        try {
            
            // Runs before any data is written on every call, with the host and the configured
            // license file.
            Utils.dailyLicenseCheck(host, licenseFile, Global.loggingEnabled);            

            String vServerStr = "";
            String vServerName = "";

            Statement stmt = connection.createStatement();
            ResultSet rs = null;

            //-------------------------------------------
            //--- Store the filer properties once
            //-------------------------------------------
            try {
              // Global.storedDBParams is shared, so properties are written only until one call
              // reaches the flag assignment; later calls for any host skip this block. If an
              // insert throws first, the flag stays false, and the next call deletes and rewrites
              // the host's rows again.
              if( Global.storedDBParams == false ) {
                pstmt_del_dbproperties.setString(1, host);
                pstmt_del_dbproperties.executeUpdate();

                pstmt_dbproperties.setString(1, host);
                pstmt_dbproperties.setString(2, "agg_interval_secs");
                // The aggregation interval is stored as an int in the value column. The remaining
                // properties come from Global.filerProps as strings, and a missing key binds null.
                pstmt_dbproperties.setInt(3, Global.aggIntervalSecs);
                pstmt_dbproperties.executeUpdate();
                
                pstmt_dbproperties.setString(1, host);
                pstmt_dbproperties.setString(2, "ontap_version");
                pstmt_dbproperties.setString(3, Global.filerProps.get("ontap_version"));
                pstmt_dbproperties.executeUpdate();
                
                pstmt_dbproperties.setString(1, host);
                pstmt_dbproperties.setString(2, "system_model");
                pstmt_dbproperties.setString(3, Global.filerProps.get("system_model"));
                pstmt_dbproperties.executeUpdate();
                
                pstmt_dbproperties.setString(1, host);
                pstmt_dbproperties.setString(2, "number-of-processors");
                pstmt_dbproperties.setString(3, Global.filerProps.get("number-of-processors"));
                pstmt_dbproperties.executeUpdate();
                
                // Writes one "vfiler" row per key of Global.vfilerStats. This must run before the
                // vfiler section clears that map further down, or no names would be stored.
                for(String s: Global.vfilerStats.keySet() ) {
                  pstmt_dbproperties.setString(1, host);
                  pstmt_dbproperties.setString(2, "vfiler");
                  pstmt_dbproperties.setString(3, s);
                  pstmt_dbproperties.executeUpdate();
                }
                
                Global.storedDBParams = true;
              }
            } catch (Exception e) {
              System.out.println("Error archiving System Properties. [" + e.toString() + "]");
              e.printStackTrace();
            }
            
            //-------------------------------------------
            //--- System Stats
            //-------------------------------------------
            try {
            // Each entry is one node's Long array; indexes 0 to 13 are read. A too-short array
            // throws, and the catch ends the whole system section for this call.
            for(Object obj: Global.systemStats.keySet() ) {
              Long[] a = Global.systemStats.get(obj);

              pstmt_systemStats.setString(1, host);
              pstmt_systemStats.setString(2, obj.toString());
              // CPU percent is a[0]/a[1]×100, for example 45/90 → 50.0. divideLongStats yields 0
              // for a zero or null denominator.
              pstmt_systemStats.setDouble(3, this.divideLongStats(a[0], a[1]) * 100d);  // CPU
              // Average latency divides the time totals a[2] and a[3] by the op counts in a[13]
              // and a[12]. For example, 600/200 → 3.0. The same counts are also stored as
              // per-second rates in parameters 14 and 15.
              pstmt_systemStats.setDouble(4, this.divideLongStats(a[2], a[13]));         // Avg Sys Write Latency
              pstmt_systemStats.setDouble(5, this.divideLongStats(a[3], a[12]));         // Avg Sys Read Latency
              // Parameters 6 to 15 are per-second rates: counter divided by the interval. For
              // example, a[4]=3000 with a 60-second interval → 50.0.
              pstmt_systemStats.setDouble(6, this.divideLongStats(a[4], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(7, this.divideLongStats(a[5], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(8, this.divideLongStats(a[6], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(9, this.divideLongStats(a[7], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(10, this.divideLongStats(a[8], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(11, this.divideLongStats(a[9], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(12, this.divideLongStats(a[10], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(13, this.divideLongStats(a[11], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(14, this.divideLongStats(a[12], Global.aggIntervalSecs));
              pstmt_systemStats.setDouble(15, this.divideLongStats(a[13], Global.aggIntervalSecs));
              if (Global.isCmode) {
                // The value is cpStat divided by interval×1000, then ×100. For example, 30000 with
                // a 60-second interval → 30000/60000×100 = 50.0. If the node has no cpStat entry,
                // the resulting NullPointerException ends the system section.
                pstmt_systemStats.setDouble(16, (Global.cpStat.get(obj.toString()).doubleValue() / (Global.aggIntervalSecs * 1000))*100d );
              } else {
                // Binding a null string writes SQL NULL to the cp column when the mode has no cp
                // statistic.
                pstmt_systemStats.setString(16, null);
              }
              pstmt_systemStats.executeUpdate();
            }
            } catch (Exception e) {
              System.out.println("Error archiving System Stats. [" + e.toString() + "]");
              e.printStackTrace();
            }
            
            // The map is cleared even when the loop failed part way, so unwritten rows are not
            // retried on the next call.
            Global.systemStats.clear();

            //-------------------------------------------
            //--- Volume Stats
            //-------------------------------------------
            try {
            // Each value is a String array indexed up to 40; the numbers are parsed here, and a
            // parse failure ends the volume section.
            for(Object obj: Global.volumeStats.keySet() ) {
              String[] a = Global.volumeStats.get(obj);

              pstmt_volumeStats.setString(1, host);

              String objString = obj.toString();
              if( Global.isCmode ) {
                // In this mode the key is name-colon-suffix, and only the part before the first
                // colon is kept. For example, "vol1:svm1" → "vol1".
                objString = objString.split(":")[0];
              }

              // skip entries without a files-used value
              if (a[2] != null ) {
                pstmt_volumeStats.setString(2, objString);
                pstmt_volumeStats.setString(3, a[0]);
                pstmt_volumeStats.setString(4, a[1]);
                pstmt_volumeStats.setInt(5, Integer.parseInt(a[2]));
                // Integer division into units of 1024×1024, so fractions are dropped. For example,
                // 5242880 → 5, and 1048575 → 0.
                pstmt_volumeStats.setLong(6, Long.parseLong(a[3]) / 1048576);
                pstmt_volumeStats.setInt(7, Integer.parseInt(a[4]));
                // Average latency is the latency total a[5] over the op count a[6]. divideStats
                // returns 0 when the count is zero, null or unparsable.
                pstmt_volumeStats.setDouble(8, this.divideStats(a[5], a[6]));
                pstmt_volumeStats.setDouble(9, (Double.parseDouble(a[6]) / Global.aggIntervalSecs));

                // Data counters are divided by 1024 and by the interval. For example, 614400 over
                // 60 seconds → 10.0.
                pstmt_volumeStats.setDouble(10, (Double.parseDouble(a[7]) / 1024d / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(11, (Double.parseDouble(a[8]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(12, (Double.parseDouble(a[9]) / 1024d / Global.aggIntervalSecs));

                // Each protocol latency is paired with its op count. The pairs are a[10]/a[31],
                // a[12]/a[32], a[14]/a[33], a[16]/a[34], a[22]/a[37], a[24]/a[38], a[26]/a[39] and
                // a[28]/a[40]. The data values in between come from a[11], a[13], a[15], a[21],
                // a[23], a[25] and a[27].
                pstmt_volumeStats.setDouble(13, this.divideStats(a[10], a[31]));
                pstmt_volumeStats.setDouble(14, (Double.parseDouble(a[11]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(15, this.divideStats(a[12], a[32]));
                pstmt_volumeStats.setDouble(16, (Double.parseDouble(a[13]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(17, this.divideStats(a[14], a[33]));
                pstmt_volumeStats.setDouble(18, (Double.parseDouble(a[15]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(19, this.divideStats(a[16], a[34]));
                pstmt_volumeStats.setDouble(20, (Double.parseDouble(a[21]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(21, this.divideStats(a[22], a[37]));
                pstmt_volumeStats.setDouble(22, (Double.parseDouble(a[23]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(23, this.divideStats(a[24], a[38]));
                pstmt_volumeStats.setDouble(24, (Double.parseDouble(a[25]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(25, this.divideStats(a[26], a[39]));
                pstmt_volumeStats.setDouble(26, (Double.parseDouble(a[27]) / 1024d / Global.aggIntervalSecs));

                pstmt_volumeStats.setDouble(27, this.divideStats(a[28], a[40]));

                // Parameters 28 to 35 turn the same op counts a[31] to a[34] and a[37] to a[40]
                // into per-second rates.
                pstmt_volumeStats.setDouble(28, (Double.parseDouble(a[31])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(29, (Double.parseDouble(a[32])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(30, (Double.parseDouble(a[33])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(31, (Double.parseDouble(a[34])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(32, (Double.parseDouble(a[37])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(33, (Double.parseDouble(a[38])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(34, (Double.parseDouble(a[39])  / Global.aggIntervalSecs));
                pstmt_volumeStats.setDouble(35, (Double.parseDouble(a[40])  / Global.aggIntervalSecs));
                
                pstmt_volumeStats.executeUpdate();
              }
            }
            } catch (Exception e) {
              System.out.println("Error archiving Volume Stats. ["+e.toString()+"]");
              e.printStackTrace();
            }
            Global.volumeStats.clear();

            //-------------------------------------------
            //--- Interface Stats
            //-------------------------------------------
            try {
            for(Object obj: Global.interfaceStats.keySet() ) {
              Long[] a = Global.interfaceStats.get(obj);

              pstmt_interfaceStats.setString(1, host);
              String interfaceName = obj.toString();
              String node = null;
              String role = null;
              if (Global.isCmode) {
                // The node is the first colon piece and the interface the last. For example,
                // "n1:e0a" → node "n1", interface "e0a". With extra pieces, "n1:x:e0a" looks up
                // the role as "n1:e0a".
                String[] eport = interfaceName.split(":");
                interfaceName = eport[eport.length - 1];
                node = eport[0];
                role = Global.ifnetRole.get( node + ":" + interfaceName );
              }

              // In the other mode, node and role stay null and are written as SQL NULL.
              pstmt_interfaceStats.setString(2, interfaceName);
              pstmt_interfaceStats.setString(3, node);
              pstmt_interfaceStats.setString(4, role);
              pstmt_interfaceStats.setLong(5, a[0]);
              pstmt_interfaceStats.setLong(6, a[1]);
              pstmt_interfaceStats.setLong(7, a[2]);
              pstmt_interfaceStats.setLong(8, a[3]);
              pstmt_interfaceStats.setLong(9, a[4]);
              // Receive and send data become per-second values in units of 1024:
              // a[5]/1024/interval. The other counters are stored as collected.
              pstmt_interfaceStats.setDouble(10, a[5] / 1024d / Global.aggIntervalSecs);
              pstmt_interfaceStats.setDouble(11, a[6] / 1024d / Global.aggIntervalSecs);
              pstmt_interfaceStats.setLong(12, a[7]);
              pstmt_interfaceStats.setLong(13, a[8]);
              pstmt_interfaceStats.setLong(14, a[9]);
              pstmt_interfaceStats.executeUpdate();
            }
            } catch (Exception e) {
              System.out.println("Error archiving Interface Stats. ["+e.toString()+"]");
              e.printStackTrace();
            }
            Global.interfaceStats.clear();
            
            //-------------------------------------------
            //--- VFiler Stats
            //-------------------------------------------
            try {
            for(Object obj: Global.vfilerStats.keySet() ) {
              Long[] a = Global.vfilerStats.get(obj);

              pstmt_vfilerStats.setString(1, host);
              pstmt_vfilerStats.setString(2, obj.toString());
              // CPU percent is a[0]/a[1]×100, for example 15/60 → 25.0. Unlike the system section,
              // this does not go through divideLongStats.
              pstmt_vfilerStats.setDouble(3, (a[0]/(double)a[1])*100d);
              pstmt_vfilerStats.setLong(4, a[2]);
              pstmt_vfilerStats.setLong(5, a[3]);
              pstmt_vfilerStats.setLong(6, a[4]);
              pstmt_vfilerStats.setLong(7, a[5]);
              pstmt_vfilerStats.setLong(8, a[6]);
              pstmt_vfilerStats.setLong(9, a[7]);
              pstmt_vfilerStats.setLong(10, a[8]);
              pstmt_vfilerStats.executeUpdate();
            }
            } catch (Exception e) {
              System.out.println("Error archiving VFiler Stats. ["+e.toString()+"]");
              e.printStackTrace();
            }
            Global.vfilerStats.clear();

            //-------------------------------------------
            //--- Aggregate Stats
            //-------------------------------------------
            try {
            for(Object obj: Global.aggrStats.keySet() ) {
              Long[] a = Global.aggrStats.get(obj);

              pstmt_aggregateStats.setString(1, host);
              pstmt_aggregateStats.setString(2, obj.toString());
              pstmt_aggregateStats.setLong(3, a[0]);
              pstmt_aggregateStats.setLong(4, a[1]);
              pstmt_aggregateStats.setLong(5, a[2]);
              pstmt_aggregateStats.setLong(6, a[3]);
              if( Global.isCmode ) {
                pstmt_aggregateStats.setLong(7, a[4]);
                // Space values are divided by 1048576 (1024×1024) as doubles, so fractions are
                // kept. Disk busy comes from Global.diskBusyStat keyed by the aggregate name.
                pstmt_aggregateStats.setDouble(8, a[5] / 1048576d);
                pstmt_aggregateStats.setDouble(9, a[6] / 1048576d);
                pstmt_aggregateStats.setDouble(10, a[7] / 1048576d);
                pstmt_aggregateStats.setDouble(11, Global.diskBusyStat.get(obj.toString()).doubleValue());
              } else {
                // Outside isCmode, the five columns 7 to 11 are written as SQL NULL.
                pstmt_aggregateStats.setString(7, null);
                pstmt_aggregateStats.setString(8, null);
                pstmt_aggregateStats.setString(9, null);
                pstmt_aggregateStats.setString(10, null);
                pstmt_aggregateStats.setString(11, null);
              }
              pstmt_aggregateStats.executeUpdate();
            }
            } catch (Exception e) {
              System.out.println("Error archiving Aggregate Stats. ["+e.toString()+"]");
              e.printStackTrace();
            }
            Global.aggrStats.clear();

            //-------------------------------------------
            //--- SnapMirror History
            //-------------------------------------------
            if( !Global.isCmode ) {
              try {
                for (String[] s : Global.snapMirror) {
                  Boolean isNew = true;
                  // The dedup key is the hashCode of "timestamp:source". For example, s[0]="100"
                  // and s[1]="src" → "100:src". The same int is stored in check_unique, so a later
                  // call finds it.
                  String m = s[0]+":"+s[1];
                  pstmt_checkSnapMirrorHistory.setInt(1, m.hashCode());
                  ResultSet r = pstmt_checkSnapMirrorHistory.executeQuery();
                  // Any returned row marks the entry as already stored.
                  while( r.next() ) {
                    isNew = false;
                  }
                  
                  // Entries whose timestamp string is "0" are never inserted, nor are entries
                  // whose hash is already present.
                  if( isNew && !s[0].equals("0") ) {
                    // The value is converted from seconds to milliseconds for java.sql.Timestamp.
                    // For example, "100" → 100000 ms.
                    Timestamp curTimeStamp = new Timestamp((Long.parseLong(s[0]) * 1000));
                    pstmt_snapMirrorHistory.setString(1, host);
                    pstmt_snapMirrorHistory.setTimestamp(2, curTimeStamp);
                    pstmt_snapMirrorHistory.setString(3, s[1]);
                    pstmt_snapMirrorHistory.setString(4, s[2]);
                    pstmt_snapMirrorHistory.setString(5, s[3]);
                    pstmt_snapMirrorHistory.setString(6, s[4]);
                    pstmt_snapMirrorHistory.setString(7, s[5]);
                    pstmt_snapMirrorHistory.setString(8, s[6]);
                    pstmt_snapMirrorHistory.setString(9, s[7]);
                    pstmt_snapMirrorHistory.setInt(10, m.hashCode());
                    pstmt_snapMirrorHistory.executeUpdate();
                  }
                }
              } catch (Exception e) {
                System.out.println("Error archiving SnapMirror Information. ["+e.toString()+"]");
                e.printStackTrace();
              }
              // Cleared after the loop whether or not an insert failed, so failed entries are
              // dropped.
              Global.snapMirror.clear();
            }
            stmt.close();

        } catch (Exception e) {
            System.out.println("[VelveLin Error] - Archiver Error! " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Parses both strings as doubles and returns their quotient. For example, "90","30" → 3.0. A
     * zero denominator returns 0, and so does any exception (a null or non-numeric string).
     */
    private double divideStats(String num, String den) {
        try {
        Double numerator = new Double(num);
        Double denominator = new Double(den);
        if (denominator == 0) {
          return 0;
        } else {
          return numerator / denominator;
        }
        } catch (Exception e) {
          return 0;
        }
    }

    /**
     * Same as divideStats for Long values. A null argument fails when unboxed and is caught,
     * giving 0.
     */
    private double divideLongStats(Long num, Long den) {
        try {
        Double numerator = new Double(num);
        Double denominator = new Double(den);
        if (denominator == 0) {
          return 0;
        } else {
          return numerator / denominator;
        }
        } catch (Exception e) {
          return 0;
        }
    }

    /**
     * Overload taking an int denominator. A zero interval returns 0 instead of Infinity.
     */
    private double divideLongStats(Long num, int den) {
        try {
        Double numerator = new Double(num);
        Double denominator = new Double(den);
        if (denominator == 0) {
          return 0;
        } else {
          return numerator / denominator;
        }
        } catch (Exception e) {
          return 0;
        }
    }

}
