/*
 * STAND-IN, not Oracle: the Java part of the Oracle stand-in (H2 in MODE=Oracle, script standin/oracle.sql) for
 * the Oracle agent. As a dialect it makes integer literals that are divided decimal, since Oracle divides NUMBERs
 * exactly (sysdate-1/24/12 is five minutes ago, not now); its static methods are the Oracle functions the agent
 * calls, bound as H2 aliases by the script.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.UnaryOperator;

public class OracleDialect implements UnaryOperator<String> {

    public String apply(String sql) {
        return sql.replaceAll("(?<![\\w.])(\\d+)\\s*/", "$1.0/");
    }

    /** SYS_CONTEXT('USERENV', 'SESSIONID'): the audit session id of this session (the H2 session id). */
    public static String sysContext(Connection c, String namespace, String parameter) throws SQLException {
        if (!"USERENV".equalsIgnoreCase(namespace) || !"SESSIONID".equalsIgnoreCase(parameter))
            return null;
        try (ResultSet rs = c.createStatement().executeQuery("select session_id()")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** DBMS_APPLICATION_INFO.SET_MODULE: names the module of this session in v$session. */
    public static void setModule(Connection c, String module, String action) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("update v$session set module = ? where audsid = session_id()")) {
            ps.setString(1, module);
            ps.executeUpdate();
        }
    }
}
