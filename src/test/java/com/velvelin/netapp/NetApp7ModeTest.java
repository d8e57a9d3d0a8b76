/*
 * Drives the 7-Mode collector through two readings of the answer files that start writes, then
 * checks each repository table the collector fills. Counters in the .1 files are the first reading
 * and those in the .2 files the second. Every rate below therefore comes from their difference
 * over the 60-second interval that an aggregation interval of one gives.
 */
package com.velvelin.netapp;

import static com.velvelin.netapp.NetAppCmodeTest.VOL1;
import static com.velvelin.netapp.NetAppCmodeTest.VOL2;
import static com.velvelin.netapp.NetAppCmodeTest.perf;
import static com.velvelin.netapp.NetAppCmodeTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;

import org.junit.jupiter.api.Test;

/** A 7-Mode filer (stand-in answers written to target/netapp/7mode) read at two boundaries, then archived. */
class NetApp7ModeTest {

    @Test
    void twoReadingsGiveRatesLatenciesAndSnapMirror() throws Exception {
        // is-clustered false makes start pick mode7Collector; the volume list supplies parent
        // aggregate, files, size and percent used, and the perf objects supply the counters.
        String url = NetAppCmodeTest.start("NA_7", "7mode",
                "system-get-version", "<version>NetApp Release 8.1.2 7-Mode</version><is-clustered>false</is-clustered>",
                "system-get-info", "<system-info><system-model>FAS3240</system-model><number-of-processors>4</number-of-processors></system-info>",
                "volume-list-info", "<volumes>" + vol("vol1", 120, 10485760, 20) + vol("vol2", 30, 2097152, 5) + "</volumes>",
                "snapmirror-get-status", "<snapmirror-status><snapmirror-status-info><mirror-timestamp>1700000000</mirror-timestamp><source-location>f1:vol1"
                        + "</source-location><destination-location>f2:vol1m</destination-location><last-transfer-size>1024</last-transfer-size><last-transfer-duration>5"
                        + "</last-transfer-duration><last-transfer-type>scheduled</last-transfer-type></snapmirror-status-info></snapmirror-status>",
                "perf-object-get-instances-system.1", perf("system cpu_busy=1000 cpu_elapsed_time=10000 sys_write_latency=50 write_ops=5 read_ops=10"),
                "perf-object-get-instances-system.2", perf("system cpu_busy=3500 cpu_elapsed_time=20000 sys_write_latency=650 write_ops=35 read_ops=70"),
                // vol9 has no volume-list-info record: no row
                "perf-object-get-instances-volume.1", perf(VOL1 + "avg_latency=1000 total_ops=100 nfs_read_latency=500 nfs_read_ops=10;" + VOL2 + ";vol9 total_ops=1"),
                "perf-object-get-instances-volume.2", perf(VOL1 + "avg_latency=7000 total_ops=400 read_data=614400 nfs_read_latency=2000 nfs_read_ops=60;"
                        + VOL2 + "avg_latency=1200 total_ops=120 read_data=122880;vol9 total_ops=9"),
                "perf-object-get-instances-ifnet.1", perf("e0a recv_packets=100"),
                "perf-object-get-instances-ifnet.2", perf("e0a recv_packets=700 recv_data=1228800"),
                "perf-object-get-instances-vfiler.1", perf("vfiler0 vfiler_cpu_busy_base=0"),
                "perf-object-get-instances-vfiler.2", perf("vfiler0 vfiler_cpu_busy_base=100"),
                "perf-object-get-instances-aggregate.1", perf("aggr1 total_transfers=50"),
                "perf-object-get-instances-aggregate.2", perf("aggr1 total_transfers=350"));
        // snapmirror is the table awaited here, so the assertions below run only after awaitCount
        // returns for NA_7's snapmirror count.
        TestRepository.awaitCount(url, 190, "select count(*) from snapmirror where host = ?", "NA_7");
        // vol1 traced: avg_latency (7000-1000)/(400-100)=20, total_ops 300/60=5, read_data
        // 614400/60=10240 bytes/s shown as 10, size 10485760 bytes as 10, and nfs_read_latency
        // 1500/50=30. vol2 has no first-reading counters, so they count from zero: 1200/120=10,
        // 120/60=2 ops and 0 NFS latency. vserver stays null for 7-Mode.
        assertEquals("vol1|aggr1|null|120|10|20|20|5|10|30;vol2|aggr1|null|30|2|5|10|2|2|0", rows(url, "select volume, parent_aggr, vserver, files_used, size_used,"
                + " percent_used, avg_latency, total_ops, read_data, nfs_read_latency from storage_stats where host = 'NA_7' order by volume"));
        // cpu is 2500/10000=25 percent, sys_write_latency 600/30 ops=20 and read_ops 60/60=1 per
        // second; cp stays null because no wafl answer is written.
        assertEquals("system|25|20|1|null", rows(url, "select node, cpu, sys_write_latency, read_ops, cp from system_stats where host = 'NA_7'"));
        // recv_packets keeps the plain difference 600, while recv_data becomes 1228800/60/1024=20
        // KB per second; node_name is null because there is no port list.
        assertEquals("e0a|null|600|20", rows(url, "select interface, node_name, recv_packets, recv_data from interface_stats where host = 'NA_7'"));
        assertEquals("aggr1|300|null|null", rows(url, "select aggr, total_transfers, free_space, disk_busy from aggr_stats"));
        // The SnapMirror status fields are stored as read, with no differencing.
        assertEquals("f1:vol1|f2:vol1m|1024|5|scheduled", rows(url, "select source_location, destination_location, last_transfer_size,"
                + " last_transfer_duration, last_transfer_type from snapmirror"));
        assertEquals("60;NetApp Release 8.1.2 7-Mode", rows(url, "select value from dbproperties where hostname = 'NA_7'"
                + " and name in ('agg_interval_secs', 'ontap_version') order by name"));
    }

    /**
     * Builds one 7-Mode volume-info record in aggregate aggr1, with used given in bytes.
     */
    static String vol(String name, int files, long used, int percent) {
        return "<volume-info><name>" + name + "</name><containing-aggregate>aggr1</containing-aggregate><files-used>" + files + "</files-used><size-used>"
                + used + "</size-used><percentage-used>" + percent + "</percentage-used></volume-info>";
    }
}
