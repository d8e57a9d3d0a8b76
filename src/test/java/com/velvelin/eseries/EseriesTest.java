/*
 * The first test writes an array description, points a system property at it and runs the archiver
 * and collector for host ES1 with a 60 s aggregation interval. It then checks the per-volume and
 * per-controller rates derived from readings 2 and 4, which are 60 s apart. The second test pipes
 * two answers through System.in to the interactive Utility prompts.
 */
package com.velvelin.eseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;

import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.PhysicalDriveType;
import devmgr.versioned.symbol.Tray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * An array (stand-in description written to target/eseries/array.properties) read four times, archived at a boundary. The
 * first sample and the read at the second boundary fail: the first boundary's reading is the base, the third's archived.
 */
class EseriesTest {

    @Test
    void twoReadingsGiveVolumeAndControllerRows() throws Exception {
        Path file = Files.createDirectories(Path.of("target", "eseries")).resolve("array.properties");
        // Volume 03's writeOps falls from 4294967000 to 904, a rise of 296 + 904 = 1200 across the
        // 2^32 wrap, so write_data is 1200 / 60 = 20 and its write latency is 600000 us / 1200 =
        // 0.5 ms.
        Files.writeString(file, String.join("\n", "wwn=600a0b80006e", "controllers=0a,0b",
                "controller.0a.slot=1", "controller.0a.manufacturer=NETAPP", "controller.0a.product=INF-01-00", "controller.0a.version=08.20", "controller.0a.model=5600",
                "controller.0b.slot=2", "controller.0b.manufacturer=NETAPP", "controller.0b.product=INF-01-00", "controller.0b.version=08.20", "controller.0b.model=5600",
                "volumes=01,02,03", "volume.01.label=db_data", "volume.01.controller=0a", "volume.02.label=db_logs", "volume.02.controller=0a",
                "volume.03.label=backup", "volume.03.controller=0b",
                // readOps, readBytes, readTimeTotal (us), writeOps, writeBytes, writeTimeTotal; 03's writeOps wraps at 2^32
                "reading.1.fail=link down", "reading.3.fail=link down",
                "reading.2.time=1000", "reading.2.01=1000,1024000,0,500,0,0", "reading.2.02=0,0,0,0,0,0", "reading.2.03=0,0,0,4294967000,0,0",
                "reading.4.time=1060", "reading.4.01=1600,2252800,1200000,800,614400,1500000", "reading.4.02=120,122880,120000,0,0,0",
                "reading.4.03=0,0,0,904,2457600,600000"));
        System.setProperty("eseries.standin", file.toString());
        String url = TestRepository.create("eseries");
        TestRepository.secretHome();
        // eseries_Collector.main after the licence check, for a monitoredservers row with agginterval 1
        Global.aggIntervalSecs = 1 * 60;
        Global.theArchiver = new archiver("org.mariadb.jdbc.Driver", url, TestRepository.USER, TestRepository.PASSWORD, "ES1", "", "", "", "velvelin.key");
        new collector("ES1", "127.0.0.1", "admin", "", 1, 22).start();

        TestRepository.awaitCount(url, 250, "select count(*) from system_stats where host = ?", "ES1");
        // For db_data, 600 reads and 300 writes over 60 s give 10 and 5 ops per second, 15 in
        // total; 1200000 us over 600 reads is 2 ms, 1500000 us over 300 writes is 5 ms, and both
        // over 900 ops is 3 ms; 1228800 bytes read is 20 KB per second.
        assertEquals("A|db_data|3|15|10|5|20|2|10|5;A|db_logs|1|2|2|0|2|1|0|0;B|backup|0.5|20|0|20|0|0|40|0.5", rows(url, "select vserver, volume, avg_latency,"
                + " total_ops, read_data, write_data, nfs_read_data, nfs_read_latency, nfs_write_data, nfs_write_latency from storage_stats where host = 'ES1' order by vserver, volume"));
        // Controller rows sum their volumes' rates, A being 0a with db_data and db_logs, so
        // read_ops is (600 + 120) / 60 = 12; latencies are the mean of the volumes, (2 + 1) / 2 =
        // 1.5 ms for reads and (5 + 0) / 2 = 2.5 ms for writes.
        assertEquals("A|0|2.5|1.5|22|10|12|5;B|0|0.5|0|0|40|0|20", rows(url, "select node, cpu, sys_write_latency, sys_read_latency, disk_data_read,"
                + " disk_data_written, read_ops, write_ops from system_stats where host = 'ES1' order by node"));
        assertEquals("agg_interval_secs|60", rows(url, "select name, value from dbproperties where hostname = 'ES1'"));
    }

    @Test
    void chainedPromptsTakePipedAnswersInTurn() throws Exception {
        ObjectBundle array = new ObjectBundle() {
            public Tray[] getTray() {
                return new Tray[] {new Tray() {
                    public PhysicalDriveType[] getDriveTechnologies() {
                        return new PhysicalDriveType[] {new PhysicalDriveType(2)};
                    }
                }};
            }
        };
        InputStream stdin = System.in;
        // getArrayPassword takes the first line and getPhysicalDriveType the next, so answer 1
        // picks the bundle's only drive type, value 2.
        System.setIn(new ByteArrayInputStream("secret\n1\n".getBytes()));
        try {
            assertEquals("secret", Utility.getArrayPassword());
            assertEquals(2, Utility.getPhysicalDriveType(array).getValue());
        } finally {
            // Restored even on failure, so later tests read the real standard input.
            System.setIn(stdin);
        }
    }

    /** The rows' columns joined with '|', rows with ';'. */
    private static String rows(String url, String sql) throws Exception {
        return String.join(";", TestRepository.rows(url, sql));
    }
}
