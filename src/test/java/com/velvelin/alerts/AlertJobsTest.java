/*
 * Runs each scheduled job of the alert package once against a repository shared by the class. Rows
 * are inserted just before each run, and definitions use cron 1, so every definition is due. After
 * the run, the test reads alert_history, purge_history, activity or activity_baseline to check the
 * outcome. The helpers open a fresh connection per call; define inserts a definition and reads its
 * id back, and status reads the status of that id's history row. Each test uses its own host
 * names, so rows from other tests do not enter its results.
 */
package com.velvelin.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelin.TestRepository;
import com.velvelin.TestRepository.TrackedDriver;

/** The web app's scheduled jobs, each run() once on rows written here (cron 1: every minute is due). */
class AlertJobsTest {

    static String url;
    static final String DRIVER = "org.mariadb.jdbc.Driver";

    @BeforeAll
    static void repository() throws Exception {
        url = TestRepository.create("issue13_jobs");
    }

    static void sql(String... sqls) throws Exception {
        try (Connection c = TestRepository.connect(url); Statement s = c.createStatement()) {
            for (String q : sqls)
                s.execute(q);
        }
    }

    /**
     * Binds the parameters by position with setObject, then returns the first column of the first
     * row, or null when there is none.
     */
    static String value(String sql, Object... params) throws Exception {
        try (Connection c = TestRepository.connect(url); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** An alert definition due every minute; returns its id. */
    static int define(String host, String type, double threshold, String p1, String p2, String p3, String p4) throws Exception {
        // The name is built as type, a space and host, so define("hc1", "CPU", ...) is named "CPU
        // hc1"; all values are spliced into the SQL text.
        sql("insert into alert_definitions (hostname, name, alertType, cron, threshold, param1, param2, param3, param4) values ('"
                + host + "', '" + type + " " + host + "', '" + type + "', 1, " + threshold + ", '" + p1 + "', '" + p2 + "', '" + p3 + "', '" + p4 + "')");
        // The id is read back as max(id), on the premise that the row just inserted has the
        // highest id.
        return Integer.parseInt(value("select max(id) from alert_definitions"));
    }

    static int status(int alertId) throws Exception {
        // Expects a history row for the id; with none, value returns null and parseInt throws.
        return Integer.parseInt(value("select status from alert_history where alert_id = ?", alertId));
    }

    @Test
    void purgeDeletesOnlyOldRowsNotKept() throws Exception {
        // Retention 30 days: the 31-day row with keep 0 goes; the kept row and the 29-day row
        // stay. That leaves "2,3", with 1 row deleted.
        sql("insert into purge_config (period, retention) values ('DAY', 30)",
            "insert into activity (timeslice, host, keep, sql_id, wait_time) values (now() - interval 31 day, 'hp', 0, 1, 1),"
                    + " (now() - interval 31 day, 'hp', 1, 2, 1), (now() - interval 29 day, 'hp', 0, 3, 1)");
        new purgeTask(url, "root", "", DRIVER).run();
        assertEquals("2,3", value("select group_concat(sql_id order by sql_id) from activity where host = 'hp'"));
        assertEquals("1", value("select rows_deleted from purge_history where table_name = 'activity'"));
    }

    @Test
    void cpuAlertStatusFromOsStats() throws Exception {
        // hc3 gets no os_stats row, which the job reports as status -1.
        int over = define("hc1", "CPU", 50, "", "", "", ""), under = define("hc2", "CPU", 50, "", "", "", ""),
                none = define("hc3", "CPU", 50, "", "", "", "");
        // CPU is 100 minus idle: hc1 gives 80, above 50, so status 1; hc2 gives 20, so status 0.
        sql("insert into os_stats (timeslice, host, idle_cpu) values (now(), 'hc1', 20), (now(), 'hc2', 80)");
        new cpuTask(url, "root", "", DRIVER).run();
        assertEquals(1, status(over));
        assertEquals(0, status(under));
        assertEquals(-1, status(none));
        assertEquals("80", value("select return_value from alert_history where alert_id = ?", over));
    }

    @Test
    void statisticsAlertStatusFromTheAggregate() throws Exception {
        // The statistic is referenced by its id in statistic_type, which the definition stores in
        // param1.
        String stat = value("select id from statistic_type where statistic_name = 'Questions' and dbtype = 'MYSQL'");
        // Both hosts get 150 and 10: MAX is 150, above 100, so status 1; AVG is 80, below 100, so
        // status 0.
        int over = define("hs1", "STATISTICS", 100, stat, "MAX", "ASC", ""), under = define("hs2", "STATISTICS", 100, stat, "AVG", "ASC", "");
        sql("insert into statistics (timeslice, host, statistic_id, statistic_value) values (now(), 'hs1', " + stat + ", 150),"
                + " (now(), 'hs1', " + stat + ", 10), (now(), 'hs2', " + stat + ", 150), (now(), 'hs2', " + stat + ", 10)");
        new statisticsTask(url, "root", "", DRIVER).run();
        assertEquals(1, status(over));
        assertEquals(0, status(under));
    }

    @Test
    void activityAlertStatusFromSummedWaits() throws Exception {
        int over = define("ha1", "ACTIVITY", 10, "ASC", "", "", ""), under = define("ha2", "ACTIVITY", 10, "ASC", "", "", "");
        // ha1's waits sum to 6 + 6 = 12, above 10, so status 1; ha2's single 6 stays below, so
        // status 0.
        sql("insert into activity (timeslice, host, sql_id, wait_time) values (now(), 'ha1', 1, 6), (now(), 'ha1', 1, 6), (now(), 'ha2', 1, 6)");
        new activityTask(url, "root", "", DRIVER).run();
        assertEquals(1, status(over));
        assertEquals(0, status(under));
    }

    @Test
    void netappAlertStatusFromVolumeLatency() throws Exception {
        // ONTAP 8.3 reports microseconds; param4 is the NFS limit in ms, '' = no limit
        int over = define("fa", "NETAPP", 0, "", "", "", "10"), under = define("fb", "NETAPP", 0, "", "", "", "10");
        // With the version row, the latencies are read as microseconds: 20000 is 20 ms, over the
        // 10 ms limit; 5000 is 5 ms, under it.
        sql("insert into dbproperties (hostname, name, value, type) values ('fa', 'ontap_version', 'NetApp Release 8.3', 'NETAPP'),"
                + " ('fb', 'ontap_version', 'NetApp Release 8.3', 'NETAPP')",
            "insert into storage_stats (timeslice, host, volume, percent_used, nfs_read_latency, nfs_write_latency) values"
                + " (now(), 'fa', 'vol1', 50, 20000, 20000), (now(), 'fb', 'vol1', 50, 5000, 5000)");
        new netappTask(url, "root", "", DRIVER).run();
        assertEquals(1, status(over));
        assertEquals(0, status(under));
        // The details carry one heading per volume.
        assertTrue(value("select return_details from alert_history where alert_id = ?", over).contains("<h2>vol1</h2>"));
    }

    @Test
    void failedRunsCloseTheirConnection() throws Exception {
        // a condition the statistics alert does not know, a NetApp limit that is no number
        define("hx", "STATISTICS", 100, "1", "MEDIAN", "ASC", "");
        define("hx", "NETAPP", 0, "", "", "", "10ms");
        // Gives the filer job a volume row for host hx, so it reaches the limit "10ms".
        sql("insert into storage_stats (timeslice, host, volume, percent_used) values (now(), 'hx', 'vol1', 50)");
        try {
            TrackedDriver.open();
            // Both jobs connect through the tracked driver's URL and class, so the open count
            // covers every connection they make.
            new statisticsTask(TrackedDriver.url(url), "root", "", TrackedDriver.class.getName()).run();
            new netappTask(TrackedDriver.url(url), "root", "", TrackedDriver.class.getName()).run();
            // Zero open after both failing runs shows each job released its connection on the
            // error path.
            assertEquals(0, TrackedDriver.open());
        } finally {
            // Removes the hx definitions even on failure, so later job runs in this class do not
            // meet them.
            sql("delete from alert_definitions where hostname = 'hx'");
        }
    }

    @Test
    void baselineSumsTheLastFiveMinutes() throws Exception {
        // Only the rows of the last five minutes count: 3 + 4 = 7; the 10-minute-old 100 is left
        // out.
        sql("insert into activity (timeslice, host, sql_id, wait_time) values (now(), 'hb', 1, 3), (now() - interval 2 minute, 'hb', 1, 4),"
                + " (now() - interval 10 minute, 'hb', 1, 100)",
            "insert into statistics (timeslice, host, statistic_id, statistic_value) select now(), 'hb', id, 5 from statistic_type"
                + " where dbtype = 'MYSQL' and statistic_name in ('Com_select', 'Com_insert', 'Threads_connected')",
            "insert into os_stats (timeslice, host, idle_cpu) values (now(), 'hb', 70), (now(), 'hb', 50)");
        new baselineTask(url, "root", "", DRIVER).run();
        assertEquals("7 10 40", value("select concat_ws(' ', wait_time, executions, cpu) from activity_baseline where host = 'hb'"));
    }

    @Test
    void dailyReportComparesYesterdayWithTheSameWeekday() throws Exception {
        int id = define("ALL", "DAILY_PERF", 0, "", "", "", "");
        // y is 10:00 yesterday and w is 10:00 eight days ago, the same weekday one week before.
        String y = "curdate() - interval 1 day + interval 10 hour", w = "curdate() - interval 8 day + interval 10 hour";
        // hd's waits go from 100 to 200 and its executions from 25 to 50, both reported as 100.0%.
        sql("insert into activity_baseline (timeslice, host, wait_time, executions, cpu) values (" + y + ", 'hd', 200, 50, 30), (" + w + ", 'hd', 100, 25, 30)",
            "insert into dbproperties (hostname, name, value, type) values ('fd', 'ontap_version', '8.3', 'NETAPP')",
            "insert into storage_stats (timeslice, host, volume, size_used, percent_used, total_ops, avg_latency) values"
                + " (" + y + ", 'fd', 'vold', 2048, 50, 200, 3000), (curdate() - interval 7 day + interval 10 hour, 'fd', 'vold', 1024, 25, 100, 1500),"
                + " (" + y + ", 'fe', 'vole', 1024, 50, 10, 4)",
            "insert into system_stats (timeslice, host, node, cpu) values (" + y + ", 'fd', 'n1', 40), (" + y + ", 'fe', 'n1', 40)");
        new dailyReportTask(url, "root", "", DRIVER).run();
        String db = value("select return_details from alert_history where alert_id = ?", id);
        // time in DB and executions: yesterday is twice the same weekday a week before
        assertTrue(db.contains("<a href=\"#hd\">hd</a></b></td><td>" + com.velvelin.utils.stringUtils.toHMS(200.0) + "</td><td>100.0%</td><td>50</td><td>100.0%</td>"), db);
        // The filer report is stored under the negated definition id.
        String filer = value("select return_details from alert_history where alert_id = ?", -id);
        assertTrue(filer.contains("<td><b>vold</b></td><td>2.00 GB</td><td>50.00%</td><td>2.00 GB (50.00%)</td><td>1.00 GB (100.00%)</td>"
                + "<td>200.00</td><td>100.00%</td><td>3.00</td><td>100.00%</td>"), filer);
        // a filer without an ontap_version row: latency as stored
        assertTrue(filer.contains("<td><b>vole</b></td><td>1.00 GB</td>") && filer.contains("<td>10.00</td><td>0.00%</td><td>4.00</td>"), filer);
    }
}
