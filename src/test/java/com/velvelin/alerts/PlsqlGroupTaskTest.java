/*
 * Checks that plsqlGroupTask rebuilds the plsql_<server> SQL groups for each Oracle server. An H2
 * database in Oracle mode supplies a version, package-to-id rows and id-to-sql_id rows, and the
 * repository lists two servers on it, only one with the right password. The scheduler gets a
 * PL/SQL cron job, which is stopped once it shows active, and then the task is run directly.
 */
package com.velvelin.alerts;

import static com.velvelin.TestRepository.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvelin.TestRepository;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class PlsqlGroupTaskTest {

    static final String ORA = "jdbc:standin:oracle:jdbc:h2:mem:ora16;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

    @Test
    void rebuildsTheMappingOfEachOracleServer() throws Throwable {
        String secret = Files.readString(TestRepository.secretHome().resolve(".shared_secret"));
        String repo = TestRepository.create("plsql16");
        Connection ora = DriverManager.getConnection(ORA, "velvelin", "orapw");
        Statement o = ora.createStatement();
        o.execute("insert into v$instance values('19.3.0.0.0')");
        o.execute("insert into velvelin_groups values('SCOTT.PKG_ORDERS', 111), ('SCOTT.PKG_ORDERS', 112), ('SCOTT.PKG_STOCK', 222)");
        // Ids 111 and 112 lead to 1001 and 1003 under SCOTT.PKG_ORDERS, and 222 leads to 1002
        // under SCOTT.PKG_STOCK; 333 has no package, so 1004 gets no group.
        o.execute("insert into v$sql values(111, '1001'), (112, '1003'), (222, '1002'), (333, '1004')");

        try (Connection r = TestRepository.connect(repo); Statement s = r.createStatement()) {
            PreparedStatement ps = r.prepareStatement("insert into monitoredservers(servername, dbtype, connectionstring, "
                    + "username, password, drivername) values(?, 'ORACLE', ?, 'velvelin', AES_ENCRYPT(?, ?), 'standin.StandInDriver')");
            // ORA16B's password is 'wrong', so its connection fails; the assertions expect its old
            // group and description gone and no new ones.
            for (String[] row : new String[][]{{"ORA16", "orapw"}, {"ORA16B", "wrong"}}) {
                ps.setString(1, row[0]);
                ps.setString(2, ORA);
                ps.setString(3, row[1]);
                ps.setString(4, secret);
                ps.executeUpdate();
            }
            // Stale rows: the '999' row of plsql_ORA16 must be replaced, not kept beside the new
            // mapping.
            s.execute("insert into sql_groups values('999', 'OLD', 'plsql_ORA16'), ('1001', 'X', 'plsql_ORA16B')");
            s.execute("insert into sql_group_desc(name, description) values('plsql_ORA16', 'old'), ('plsql_ORA16B', 'old')");

            velvelinScheduler scheduler = new velvelinScheduler();
            scheduler.setPWUrl(repo);
            scheduler.setPWUsername(TestRepository.USER);
            scheduler.setPWPassword(TestRepository.PASSWORD);
            scheduler.setPWDriver("org.mariadb.jdbc.Driver");
            scheduler.setPLSQLJob("0 3 * * *");
            assertTrue(scheduler.isPLSQLJobActive());
            // Stopped after being shown active, so the mapping is built only by the direct run
            // below.
            scheduler.stopJob("VELVELIN_PLSQL");

            new plsqlGroupTask(repo, TestRepository.USER, TestRepository.PASSWORD, "org.mariadb.jdbc.Driver").run();

            assertEquals(List.of("1001|SCOTT.PKG_ORDERS|plsql_ORA16", "1002|SCOTT.PKG_STOCK|plsql_ORA16",
                    "1003|SCOTT.PKG_ORDERS|plsql_ORA16"), rows(r, "select sql_id, category, group_name from sql_groups order by 1, 3"));
            assertEquals(List.of("plsql_ORA16|VelveLin automatically created PL/SQL to SQL mapping.|0"),
                    rows(r, "select name, description, parent_id from sql_group_desc"));
        }
    }
}
