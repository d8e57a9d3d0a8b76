/*
 * Runs the shared start path against a second in-memory database whose version setting makes
 * getSybaseType return IQ, then checks the archived sessions and statistics. Order matters as in
 * the ASE test: seed, start, then change counters, so the archived figures are differences between
 * two samples. Both tests write the same static Global fields.
 */
package com.velvelin.sybase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvelin.TestRepository;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class IqCollectorTest {

    static final String IQ = "jdbc:standin:sybase:jdbc:h2:mem:iq9;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

    @Test
    void archivesTwoConnectionsAndTheIqStatusFigures() throws Exception {
        String repo = TestRepository.create("sybase9iq");
        Statement s = DriverManager.getConnection(IQ, "sa", "").createStatement();
        // Must precede start(), because the version is read once there to choose the collector.
        s.execute("update dbo.standin_settings set value = 'SAP IQ/16.1.040/stand-in' where name = 'version'");
        // The two processors count later: the CPU figure is divided by them.
        s.execute("insert into server_properties values(1, 'NumLogicalProcessors', '2'), (2, 'RequestsReceived', '100'), (3, 'ProcessCPU', '14.75')");
        s.execute("insert into iqconnection values(101, 'a', 'DBA', '10.0.0.5', 'QUERY'), (102, 'etl', 'etl', '10.0.0.6', 'INSERT')");
        s.execute("insert into iqcontext values(101, 'iqdemo', 'CONNECTION', 'select count(*) from sales'), "
                + "(102, 'iqdemo', 'CONNECTION', 'insert into sales select * from staging')");
        s.execute("insert into conn_properties values(101, 'AppInfo', 'HOST=web1;EXE=dbisql'), (102, 'AppInfo', 'HOST=;EXE=')");
        // The text values are parsed into numbers: '2 = 1.5Gb' gives a count of 2 and 1.5 × 1024 =
        // 1536 MB; '1 = C:2Mb/D:0Mb' gives count 1, create 2 MB, delete 0 MB.
        s.execute("insert into iqstatus(name, value) values(' Other Versions:', '2 = 1.5Gb'), "
                + "(' Temporary IQ Buffers:', 'Used: 5, Locked: 0'), (' Active Txn Versions:', '1 = C:2Mb/D:0Mb')");

        AseCollectorTest.start(repo, IQ, "IQ9");
        assertEquals("IQ", Global.sVersion);
        // 100 to 130 archives RequestsReceived as 30.
        s.execute("update server_properties set value = '130' where propname = 'RequestsReceived'");
        // 14.75 to 74.75 is 60 CPU seconds; over 2 processors that gives 30.
        s.execute("update server_properties set value = '74.75' where propname = 'ProcessCPU'"); // CPU seconds over 2 CPUs

        // The having clause returns no row until all nine statistics are stored.
        assertEquals(9, TestRepository.awaitCount(repo, 130,
                "select count(*) from statistics where host='IQ9' having count(*) >= 9"));
        try (Connection r = TestRepository.connect(repo)) {
            assertEquals(List.of("101|DBA|iqdemo|web1|dbisql|select count(*) from sales",
                    "102|etl|iqdemo|10.0.0.6|etl|insert into sales select * from staging"), TestRepository.rows(r,
                    "select a.sessionid, a.user, a.db, a.client, a.program, s.sql_text from activity a "
                    + "join sql_statements s on s.id = a.sql_id where a.host='IQ9' order by 1"));
            assertEquals(List.of("ActiveVersionsCount|1", "ActiveVersionsCreateMB|2", "ActiveVersionsDeleteMB|0",
                    "OtherVersionsCount|2", "OtherVersionsMB|1536", "ProcessCPU|30", "RequestsReceived|30", "TempBufferLockedCount|0",
                    "TempBufferUsedCount|5"), TestRepository.rows(r, "select t.statistic_name, round(s.statistic_value) "
                    + "from statistics s join statistic_type t on t.id = s.statistic_id order by 1"));
        }
    }
}
