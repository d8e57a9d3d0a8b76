/*
 * STAND-IN for SQL Server (not Microsoft's): the rewrites that let H2 (MODE=MSSQLServer) run the SQL Server agent's
 * T-SQL, used by StandInDriver for jdbc:standin:mssql:... URLs, and the server functions H2 lacks (aliases made by
 * standin/mssql.sql). The server identifies itself as ProductVersion PRODUCT_VERSION.
 */
package standin;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.h2.tools.SimpleResultSet;

public class MssqlDialect implements UnaryOperator<String> {

    static final String PRODUCT_VERSION = "16.0.1000.6";
    private static final Pattern XP_MSVER = Pattern.compile("\\s*(?:EXEC(?:UTE)?\\s+)?xp_msver\\b(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ALIAS = Pattern.compile("(\\bSELECT\\s+|,\\s*)'(\\w+)'\\s*=", Pattern.CASE_INSENSITIVE);

    public String apply(String sql) {
        Matcher m = XP_MSVER.matcher(sql);
        if (m.matches())
            return "SELECT * FROM xp_msver(" + m.group(1) + ")";
        sql = sql.replaceAll("(?i)@@SPID\\b", "SESSION_ID()").replaceAll("::\\s*(fn_)", "$1")
                .replaceAll("(?i)\\bCAST\\(\\s*([\\w.]+)\\s+AS\\s+FLOAT\\s*\\)", "CAST_FLOAT($1)");
        // select item 'alias' = expr -> expr AS alias; expr ends at a top-level comma, FROM or closing parenthesis
        for (m = ALIAS.matcher(sql); m.find(); m = ALIAS.matcher(sql)) {
            int end = m.end(), depth = 0;
            boolean quoted = false;
            for (; end < sql.length(); end++) {
                char c = sql.charAt(end);
                if (c == '\'')
                    quoted = !quoted;
                else if (!quoted && c == '(')
                    depth++;
                else if (!quoted && c == ')' && depth-- == 0 || !quoted && depth == 0 && (c == ','
                        || sql.regionMatches(true, end, "FROM", 0, 4) && Character.isWhitespace(sql.charAt(end - 1))
                        && (end + 4 == sql.length() || !Character.isLetterOrDigit(sql.charAt(end + 4)))))
                    break;
            }
            sql = sql.substring(0, m.end(1)) + sql.substring(m.end(), end).trim() + " AS " + m.group(2) + " " + sql.substring(end);
        }
        return sql;
    }

    /** SERVERPROPERTY(name): the stand-in's version and edition; NULL for other names, as for unknown ones. */
    public static String serverProperty(Connection c, String name) throws SQLException {
        if (name.equalsIgnoreCase("ProductVersion"))
            return PRODUCT_VERSION;
        return name.equalsIgnoreCase("Edition") ? "Stand-in (H2 " + c.getMetaData().getDatabaseProductVersion() + ")" : null;
    }

    public static String dbName(Connection c, Integer id) throws SQLException {
        return first(c, "SELECT name FROM sys.databases WHERE database_id = ?", id);
    }

    public static String objectName(Connection c, Integer id, Integer dbid) throws SQLException {
        // dbid is ignored in this stub, unlike SQL Server's OBJECT_NAME, which looks the id up in
        // that database; here the id is looked up in sys.objects alone.
        return first(c, "SELECT name FROM sys.objects WHERE object_id = ?", id);
    }

    /** PATINDEX(pattern, text): 1-based start of the first match of the LIKE pattern, 0 when none. */
    public static Integer patindex(String pattern, String text) {
        if (pattern == null || text == null)
            return null;
        boolean anywhere = pattern.startsWith("%");
        StringBuilder re = new StringBuilder(anywhere ? "^.*?(" : "^(");
        for (int i = anywhere ? 1 : 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int close = pattern.indexOf(']', i);
            if (c == '[' && close > 0) {
                re.append(pattern, i, close + 1);
                i = close;
            } else
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Matcher m = Pattern.compile(re + ")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        return m.find() ? m.start(1) + 1 : 0;
    }

    /** CAST(x AS FLOAT): a datetime gives days since 1900-01-01, as on SQL Server; a number stays that number. */
    public static Double castFloat(String v) {
        if (v == null || !v.contains(":"))
            return v == null ? null : Double.valueOf(v);
        return Duration.between(LocalDateTime.of(1900, 1, 1, 0, 0), LocalDateTime.parse(v.replace(' ', 'T'))).toMillis() / 86400000.0;
    }

    /** xp_msver [name, ...]: this machine's values under the given names (all without names). */
    public static ResultSet xpMsver(Connection c, String... names) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("Index", Types.INTEGER, 10, 0);
        rs.addColumn("Name", Types.VARCHAR, 128, 0);
        rs.addColumn("Internal_Value", Types.INTEGER, 10, 0);
        rs.addColumn("Character_Value", Types.VARCHAR, 255, 0);
        long memory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() >> 20;
        int cpus = Runtime.getRuntime().availableProcessors();
        // Only six rows, taken from the host this JVM runs on, unlike SQL Server's xp_msver, which
        // lists more names, such as ProductName and ProcessorType.
        Object[][] rows = {{2, "ProductVersion", null, PRODUCT_VERSION}, {3, "Language", null, Locale.getDefault().getDisplayName(Locale.ENGLISH)},
                {4, "Platform", null, System.getProperty("os.arch")}, {15, "WindowsVersion", null, System.getProperty("os.name") + " " + System.getProperty("os.version")},
                {16, "ProcessorCount", cpus, String.valueOf(cpus)}, {19, "PhysicalMemory", (int) memory, memory + " (" + (memory << 20) + ")"}};
        List<String> wanted = Arrays.asList(names);
        for (Object[] row : rows)
            if (wanted.isEmpty() || wanted.stream().anyMatch(row[1].toString()::equalsIgnoreCase))
                rs.addRow(row);
        return rs;
    }

    /** ::fn_virtualfilestats(db, file): the file counters; NULL or -1 selects all. */
    public static ResultSet fnVirtualFileStats(Connection c, Integer db, Integer file) throws SQLException {
        PreparedStatement ps = c.prepareStatement("SELECT * FROM sys.standin_virtual_file_stats"
                + " WHERE (CAST(?1 AS INT) IS NULL OR ?1 = -1 OR DbId = ?1) AND (CAST(?2 AS INT) IS NULL OR ?2 = -1 OR FileId = ?2)");
        ps.setObject(1, db);
        ps.setObject(2, file);
        return ps.executeQuery();
    }

    /** sys.dm_exec_sql_text(sql_handle): the text of a batch. */
    public static ResultSet dmExecSqlText(Connection c, byte[] handle) throws SQLException {
        // Only three columns, read from a table, unlike SQL Server's dm_exec_sql_text, which also
        // returns number and encrypted.
        PreparedStatement ps = c.prepareStatement("SELECT dbid, objectid, text FROM sys.standin_sql_text WHERE sql_handle = ?");
        ps.setBytes(1, handle);
        return ps.executeQuery();
    }

    private static String first(Connection c, String sql, Object param) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
