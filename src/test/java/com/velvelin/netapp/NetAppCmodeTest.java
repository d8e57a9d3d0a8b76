/*
 * Runs the Cluster-Mode collector over two readings of XML answer files and checks its repository
 * rows; it also holds the helpers that the 7-Mode test shares. start writes each named answer as a
 * results file, probes system-get-version to choose the collector class, and starts that
 * collector. perf builds perf-object-get-instances answers from a compact text form, and rows
 * flattens a query into one string for comparison. Global holds the archiver, the counter list and
 * the mode flag, so start sets these before any collector starts.
 */
package com.velvelin.netapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;

import java.nio.file.Files;
import java.nio.file.Path;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.junit.jupiter.api.Test;

/** A Cluster-Mode filer (stand-in answers written to target/netapp/cmode) read at two boundaries, then archived. */
class NetAppCmodeTest {

    @Test
    void twoReadingsGiveRatesAndLatencies() throws Exception {
        // The port list gives interface e0a its node and role, the aggregate list gives aggr1 its
        // space, and the volume list adds the owning vserver vs1; the .1 and .2 perf files are the
        // two readings.
        String url = start("NA_C", "cmode",
                "system-get-version", "<version>NetApp Release 8.2.1 Cluster-Mode</version><is-clustered>true</is-clustered>",
                "system-get-node-info-iter", "<attributes-list><system-info><system-model>FAS8040</system-model><number-of-processors>8</number-of-processors></system-info></attributes-list>",
                "net-port-get-iter", "<attributes-list><net-port-info><node>n1</node><port>e0a</port><role>data</role></net-port-info></attributes-list>",
                "aggr-get-iter", "<attributes-list><aggr-attributes><aggregate-name>aggr1</aggregate-name><aggr-space-attributes><percent-used-capacity>40</percent-used-capacity>"
                        + "<size-available>3145728</size-available><size-used>2097152</size-used><size-total>5242880</size-total></aggr-space-attributes></aggr-attributes></attributes-list>",
                "volume-get-iter", "<attributes-list>" + vol("vol1", 120, 10485760, 20) + vol("vol2", 30, 2097152, 5) + "</attributes-list>",
                "perf-object-get-instances-system.1", perf("n1/n1:kernel:system cpu_busy=1000 cpu_elapsed_time=10000 sys_read_latency=100 read_ops=10"),
                "perf-object-get-instances-system.2", perf("n1/n1:kernel:system cpu_busy=6000 cpu_elapsed_time=20000 sys_read_latency=400 read_ops=70"),
                "perf-object-get-instances-wafl.1", perf("wafl/n1:kernel:wafl total_cp_msecs=0 cp_phase_times=0,0,0"),
                "perf-object-get-instances-wafl.2", perf("wafl/n1:kernel:wafl total_cp_msecs=15000 cp_phase_times=1200,340,5600"),
                "perf-object-get-instances-volume.1", perf(VOL1 + "avg_latency=1000 total_ops=100 nfs_read_latency=500 nfs_read_ops=10;" + VOL2),
                "perf-object-get-instances-volume.2", perf(VOL1 + "avg_latency=7000 total_ops=400 read_data=614400 nfs_read_latency=2000 nfs_read_ops=60;"
                        + VOL2 + "avg_latency=1200 total_ops=120 read_data=122880"),
                "perf-object-get-instances-ifnet.1", perf("e0a/n1:kernel:e0a recv_packets=100"),
                "perf-object-get-instances-ifnet.2", perf("e0a/n1:kernel:e0a recv_packets=700 recv_data=1000000"),
                "perf-object-get-instances-vfiler.1", perf("vs1 vfiler_cpu_busy=0 vfiler_cpu_busy_base=0"),
                "perf-object-get-instances-vfiler.2", perf("vs1 vfiler_cpu_busy=25 vfiler_cpu_busy_base=100"),
                "perf-object-get-instances-aggregate.1", perf("aggr1 total_transfers=50"),
                "perf-object-get-instances-aggregate.2", perf("aggr1 total_transfers=350"),
                "perf-object-get-instances-disk.1", perf(DISK + "disk_busy=0 base_for_disk_busy=0"),
                "perf-object-get-instances-disk.2", perf(DISK + "disk_busy=250 base_for_disk_busy=1000"));
        TestRepository.awaitCount(url, 190, "select count(*) from aggr_stats where host = ?", "NA_C");
        // The volume figures are traced in the 7-Mode test; here vserver is vs1, taken from
        // owning-vserver-name.
        assertEquals("vol1|aggr1|vs1|120|10|20|20|5|10|30;vol2|aggr1|vs1|30|2|5|10|2|2|0", rows(url, "select volume, parent_aggr, vserver, files_used, size_used,"
                + " percent_used, avg_latency, total_ops, read_data, nfs_read_latency from storage_stats where host = 'NA_C' order by volume"));
        // Node n1 is the instance name. cpu is (6000-1000)/(20000-10000)=50, sys_read_latency is
        // 300/60=5 and read_ops is 60/60=1. cp is wafl total_cp_msecs 15000 over the 60000 ms
        // interval, which is 25 percent.
        assertEquals("n1|50|5|1|25", rows(url, "select node, cpu, sys_read_latency, read_ops, cp from system_stats where host = 'NA_C'"));
        // recv_data is 1000000/60=16666.67 bytes per second, which divided by 1024 gives 16.276 KB
        // per second.
        assertEquals("e0a|n1|data|600|16.276", rows(url, "select interface, node_name, role, recv_packets, round(recv_data, 3) from interface_stats where host = 'NA_C'"));
        // free_space is 100 minus percent-used-capacity 40, giving 60. avail and used are bytes
        // over 1048576, so 3145728 gives 3 and 2097152 gives 2. disk_busy is the disk counter
        // ratio 250/1000=25 percent for the disk in aggr1's RAID group.
        assertEquals("aggr1|300|60|3|2|25", rows(url, "select aggr, total_transfers, free_space, avail_space_mb, used_space_mb, disk_busy from aggr_stats"));
        // vfiler_cpu_busy is the busy difference over its base difference, 25/100.
        assertEquals("vs1|25", rows(url, "select vfiler, vfiler_cpu_busy from vfiler_stats"));
        assertEquals("60;NetApp Release 8.2.1 Cluster-Mode;FAS8040", rows(url, "select value from dbproperties where hostname = 'NA_C'"
                + " and name in ('agg_interval_secs', 'system_model', 'ontap_version') order by name"));
    }

    /**
     * Instance prefixes in perf's form: a name followed by counters, so parent_aggr and raid_name
     * reach the collector as counters; VOL2 alone yields an instance with only that counter.
     */
    static final String VOL1 = "vol1 parent_aggr=aggr1 ", VOL2 = "vol2 parent_aggr=aggr1 ", DISK = "0a.1 raid_name=/aggr1/plex0/rg0 raid_type=data ";

    /**
     * Builds one Cluster-Mode volume-attributes record in aggr1, owned by vserver vs1.
     */
    static String vol(String name, int files, long used, int percent) {
        return "<volume-attributes><volume-id-attributes><name>" + name + "</name><containing-aggregate-name>aggr1</containing-aggregate-name><owning-vserver-name>vs1"
                + "</owning-vserver-name></volume-id-attributes><volume-inode-attributes><files-used>" + files + "</files-used></volume-inode-attributes>"
                + "<volume-space-attributes><size-used>" + used + "</size-used><percentage-size-used>" + percent + "</percentage-size-used></volume-space-attributes></volume-attributes>";
    }

    /** A perf-object-get-instances answer from "name[/uuid] counter=value ...;..." */
    static String perf(String instances) {
        StringBuilder b = new StringBuilder("<instances>");
        // Instances are split on ';' and words on single spaces, so each word after the first must
        // hold one '=' and no blanks; a doubled space would give an empty word with no value at
        // split("=")[1].
        for (String instance : instances.split(";")) {
            String[] w = instance.trim().split(" ");
            // 'vol1' gives a name only, while 'n1/n1:kernel:system' gives name n1 and uuid
            // n1:kernel:system.
            String[] id = w[0].split("/");
            b.append("<instance-data><name>").append(id[0]).append(id.length > 1 ? "</name><uuid>" + id[1] + "</uuid>" : "</name>").append("<counters>");
            for (int i = 1; i < w.length; i++)
                b.append("<counter-data><name>").append(w[i].split("=")[0]).append("</name><value>").append(w[i].split("=")[1]).append("</value></counter-data>");
            b.append("</counters></instance-data>");
        }
        return b.append("</instances>").toString();
    }

    /** Writes the answer files, then starts the agent as netapp_Collector.main does after the licence check (agginterval 1). */
    static String start(String sid, String mode, String... answers) throws Exception {
        Path dir = Files.createDirectories(Path.of("target", "netapp", mode));
        // answers alternates file name and XML body, so it needs an even length; each body is
        // wrapped in a passed results element and saved as name.xml.
        for (int i = 0; i < answers.length; i += 2)
            Files.writeString(dir.resolve(answers[i] + ".xml"), "<results status=\"passed\">" + answers[i + 1] + "</results>\n");
        // The folder is published as the netapp.standin system property before the first server is
        // created.
        System.setProperty("netapp.standin", dir.toString());
        String url = TestRepository.create("netapp_" + mode);
        TestRepository.secretHome();
        Global.theArchiver = new archiver("org.mariadb.jdbc.Driver", url, TestRepository.USER, TestRepository.PASSWORD, sid, "velvelin.key");
        // A short-lived server only asks for system-get-version; its is-clustered answer chooses
        // the collector, and populateCounters runs before either collector starts.
        NaServer s = cmodeCollector.server("127.0.0.1", "admin", "pw", 80, false);
        NaElement out = s.invokeElem(new NaElement("system-get-version"));
        s.close();
        Global.populateCounters();
        if ("true".equals(out.getChildContent("is-clustered"))) {
            // isCmode is set only on this branch and is never reset here.
            Global.isCmode = true;
            new cmodeCollector("127.0.0.1", "admin", "pw", 1000, 1, sid, 80, false).start();
        } else {
            new mode7Collector("127.0.0.1", "admin", "pw", 1000, 1, sid, 80, false).start();
        }
        return url;
    }

    /** The rows' columns joined with '|', rows with ';'. */
    static String rows(String url, String sql) throws Exception {
        return String.join(";", TestRepository.rows(url, sql));
    }
}
