/*
 * Writes gathered statistics for one server to the repository database over a JDBC connection
 * opened at construction. The constructor prepares two insert statements once and exits the
 * process if connecting or preparing fails, so any archiver that exists has both statements ready.
 * Each archive() call reads the shared maps in Global. Every stat goes to server_stats, and the
 * CPU figures are combined into one os_stats row. Pending inventory is written to the server's
 * dbproperties rows, and the inventory and drive-space maps are then cleared.
 */
package com.velvelin.server;

import com.velvelin.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
Archiver class - handle all the saving of statistics to the repository.
*/


public class archiver extends Thread
{
    /**
     * One connection shared by both prepared inserts and by the inventory statements in archive().
     */
    private Connection con;
    private String oradriver;
    private String url;
    private String pw_uid;
    private String pw_pwd;
    private boolean initialized = false;
    private PreparedStatement pstmt_statistics;
    private PreparedStatement pstmt_osdata;
    private String licenseFile = "";

    public archiver(String oradriver, String url, String pw_uid, String pw_pwd, String spare1, String spare2, String spare3, String spare4, String licenseFile)
    {
        con = null;

        /*
        Initialize the connection
        */
        this.oradriver = oradriver;
        this.url = url;
        this.pw_uid = pw_uid;
        this.pw_pwd = pw_pwd;
        this.licenseFile = licenseFile;

        try
        {

            this.con = DriverManager.getConnection( this.url, this.pw_uid, this.pw_pwd);
            PreparedStatement ps = null;
            ResultSet rs = null;
            String sql = "";

            // The timeslice comes from the database clock through current_timestamp(), not from
            // the agent's clock.
            sql = "insert into server_stats( timeslice, host, stat_name, stat_value ) values( current_timestamp(), ?, ?, ? )";
            pstmt_statistics = con.prepareStatement( sql );

            sql = "insert into os_stats( timeslice, host, user_cpu, system_cpu, io_wait, idle_cpu ) values( current_timestamp(), ?, ?, ?, ?, ? )";
            pstmt_osdata = con.prepareStatement( sql );


   
            initialized = true;
        }
        catch( Exception e )
        {
            System.out.println("");
            System.out.println("Error in Archiver");
            System.out.println("-----------------");
            System.out.println("");
            e.printStackTrace();
            System.out.println("");
            System.out.println("Recommendation");
            System.out.println("--------------");
            System.out.println("Check the PW settings in the agent properties file.");

            // Exit rather than keep a half-built archiver, since archive() relies on both prepared
            // statements.
            System.exit(1);
        }
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Each failing stat insert is reported and skipped so the others still run. An error in the
     * license check or the inventory steps jumps to the outer catch and skips the rest of the
     * pass, including clearing the maps.
     */
    public void archive(String SERVERID)
    {

        try
        {

            // The license check runs first; anything it throws ends this pass in the outer catch.
            Utils.dailyLicenseCheck( SERVERID, this.licenseFile , Global.loggingEnabled );

            PreparedStatement ps = null;

            String   key = "";
            String  statName = "";
            String  sql = "";

            Double system = 0.0;
            Double user = 0.0;
            Double total = 0.0;


            for( Object newobj : Global.statValues.keySet() )
            {
                key = (String)newobj;
                // Keys look like Name_suffix, and the part before the first underscore is the stat
                // name; e.g. UserCPU_1 gives UserCPU. A key with no underscore makes indexOf
                // return -1 and substring throw, which ends the pass.
                statName = key.substring(0, key.indexOf("_"));

                // values for the os_stats table
                if( statName.equals("UserCPU") )
                    user = Global.statValues.get( key );
                if( statName.equals("SystemCPU") )
                    system = Global.statValues.get( key );
                if( statName.equals("TotalCPU") )
                    total = Global.statValues.get( key );

                

                try
                {

                    pstmt_statistics.setString(1, SERVERID );
                    pstmt_statistics.setString(2, statName  );
                    pstmt_statistics.setDouble(3, Global.statValues.get( key ) );

                    // One server_stats row per key on each call.
                    pstmt_statistics.executeUpdate();


                }
                catch( Exception e )
                {
                    System.out.println("[VelveLin ERROR] SERVER_STATS archive! - " + e.toString() );
                    System.out.println(statName + "=" + Global.statValues.get( key ));
                    e.printStackTrace();
                }
            }

            try
            {
                pstmt_osdata.setString( 1, SERVERID );
                // Derived columns: io_wait is total minus user and system, and idle is 100 minus
                // total. E.g. user 20, system 10 and total 45 give io_wait 15 and idle 55. Figures
                // not found in the map stay 0.0.
                pstmt_osdata.setDouble( 2, user );
                pstmt_osdata.setDouble( 3, system );
                pstmt_osdata.setDouble( 4, total - (user+system) );
                pstmt_osdata.setDouble( 5, 100.0 - total );
                pstmt_osdata.executeUpdate();
            }

            catch( Exception e )
            {
                System.out.println("[VelveLin ERROR] OS_STATS archive! - " + e.toString() );
            }


            //=======================================================
            //                  Inventory Details
            //=======================================================

            // store the inventory details...
            if( !Global.Inventory.isEmpty() )
            {
                System.out.println("Storing New Inventory Details for " + SERVERID);
                // In standalone mode the server's existing SERVER rows are deleted first, so the
                // inserts below replace them instead of adding to them.
                if( Global.standalone )
                {
                    ps =  con.prepareStatement("delete from dbproperties where hostname = ? and type = 'SERVER'");
                    ps.setString(1, SERVERID);
                    ps.executeUpdate();
                    ps.close();
                }


                if( !Global.standalone )
                {
                    // not standalone: wait 5 seconds before inserting
                    Thread.sleep(5000);
                }


                ps =  con.prepareStatement("insert into dbproperties( hostname, name, value, type ) values( ?, ?, ?, 'SERVER' )");

                for( Object newobj : Global.Inventory.keySet() )
                {
                    // Keys shorter than four characters throw here and abort the rest of the pass.
                    key                     = ((String)newobj).substring(4);    // strip the 4-character prefix from the name
                    String value  = Global.Inventory.get( newobj );

                    ps.setString(1, SERVERID);
                    ps.setString(2, key  );
                    ps.setString(3, value );
                    ps.executeUpdate();
                    
                }
                ps.close();

                // Cleared only after every insert succeeded, so a failed pass leaves the inventory
                // in place to be stored again on the next call.
                Global.Inventory.clear();
            }

            //=======================================================
            //                  Drive Space Details
            //=======================================================

            for( Object newobj : Global.driveSpace.keySet() )
            {
                key                     = ((String)newobj);
                Double totalValues[]    = Global.driveSpace.get( newobj );
            }

            // The drive-space map is emptied on every pass that gets this far.
            Global.driveSpace.clear();



        }
        catch( Exception E )
        {
            System.out.println("[VelveLin Error] - Archiver Error! " + E.toString() );
            E.printStackTrace();
        }

    }
    



}
