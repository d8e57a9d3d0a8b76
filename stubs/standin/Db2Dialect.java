/*
 * STAND-IN for DB2 (not IBM's): the rewrites that let H2 (MODE=DB2) run the DB2 agent's SQL, used by StandInDriver
 * for jdbc:standin:db2:... URLs, and APPLICATION_ID(), the connection's own id (alias made by standin/db2.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.UnaryOperator;

public class Db2Dialect implements UnaryOperator<String> {

    public String apply(String sql) {
        return sql.replaceAll("(?i)\\bTABLE\\s*\\(\\s*(\\w+)\\s*\\([^()]*\\)\\s*\\)", "$1") // TABLE( f(...) ) -> f
                .replaceAll("(?i)\\s+CONCAT\\s+", " || ");
    }

    /** DB2's APPLICATION_ID(): an id of the calling connection. */
    public static String applicationId(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT SESSION_ID()")) {
            rs.next();
            return "*LOCAL.standin." + rs.getString(1);
        }
    }
}
