/*
 * STAND-IN, not Sybase: the Java part of the Sybase ASE and Sybase IQ stand-in (H2 with NON_KEYWORDS=VALUE, script
 * standin/sybase.sql) for the Sybase agents (com.velvelin.sybase). As a dialect it rewrites what H2 cannot run:
 * @@version (answered from the stand-in's setting 'version', so a run chooses ASE or IQ), @@spid, master.. and
 * master.dbo. names, bare procedure calls (sp_sysmon begin_sample, sp_iqstatus), the batch
 * "select ... into #t from ... select * from #t" (to its select), #t names, back-quoted names, and select-list aliases
 * used again in the same select. Its static methods are the server functions and procedures the agents call, bound as
 * H2 aliases by the script; the procedures that return rows give the rows of the stand-in table behind them.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybaseDialect implements UnaryOperator<String> {

    static final Pattern BATCH = Pattern.compile("(?is)\\s*(select\\s.*?)\\s+into\\s+#(\\w+)\\s+(from\\s.*?)\\s*select\\s+\\*\\s+from\\s+#\\2\\s*");
    static final Pattern CALL = Pattern.compile("(?is)\\s*(sp_\\w+)\\s*(\\w*)\\s*");
    static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.*?)\\s+(from\\s.*)");
    static final Pattern ITEM = Pattern.compile("(?is)\\s*(.*?)\\s+as\\s+(\\w+)\\s*");
    static final Pattern WORD = Pattern.compile("'[^']*'|(?<![.\\w])(\\w+)(?![\\w(])");

    public String apply(String sql) {
        Matcher m = BATCH.matcher(sql);
        if (m.matches())
            sql = m.group(1) + " " + m.group(3);
        m = CALL.matcher(sql);
        if (m.matches())
            sql = "call " + m.group(1) + "(" + (m.group(2).isEmpty() ? "" : "'" + m.group(2) + "'") + ")";
        sql = sql.replaceAll("(?i)@@version", "(select value from dbo.standin_settings where name = 'version')")
                .replaceAll("(?i)@@spid", "session_id()").replaceAll("(?i)\\bmaster\\.(dbo)?\\.", "dbo.")
                .replaceAll("#(\\w+)", "$1");
        sql = Pattern.compile("`(\\w+)`").matcher(sql).replaceAll(r -> "\"" + r.group(1).toUpperCase() + "\"");
        return aliases(sql);
    }

    /** A select whose list names an alias that a later item or the where clause uses: each use becomes the expression. */
    static String aliases(String sql) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches())
            return sql;
        Map<String, String> defined = new HashMap<>();
        StringBuilder list = new StringBuilder();
        for (String item : m.group(1).split(",(?![^(]*\\))")) {
            Matcher a = ITEM.matcher(item);
            boolean named = a.matches();
            String expr = substitute(named ? a.group(1) : item, defined);
            if (named)
                defined.put(a.group(2).toLowerCase(), expr);
            list.append(list.length() > 0 ? ", " : "").append(expr).append(named ? " as " + a.group(2) : "");
        }
        return defined.isEmpty() ? sql : "select " + list + " " + substitute(m.group(2), defined);
    }

    static String substitute(String text, Map<String, String> defined) {
        return WORD.matcher(text).replaceAll(r -> Matcher.quoteReplacement(r.group(1) != null
                && defined.containsKey(r.group(1).toLowerCase()) ? "(" + defined.get(r.group(1).toLowerCase()) + ")" : r.group()));
    }

    static String one(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** ASE show_role(): the roles of this login, the stand-in's setting 'roles'. */
    public static String showRole(Connection c) throws SQLException {
        return one(c, "select value from dbo.standin_settings where name = 'roles'");
    }

    /** ASE db_name(dbid): the name of a database in master.dbo.sysdatabases. */
    public static String dbName(Connection c, Integer dbid) throws SQLException {
        return one(c, "select name from dbo.sysdatabases where dbid = ?", dbid);
    }

    /** ASE sp_sysmon begin_sample / end_sample: starts or ends a sample of the sysmonitors counters (setting 'sysmon'). */
    public static void spSysmon(Connection c, String option) throws SQLException {
        if (!option.equalsIgnoreCase("begin_sample") && !option.equalsIgnoreCase("end_sample"))
            throw new SQLException("sp_sysmon: unknown option " + option);
        try (PreparedStatement ps = c.prepareStatement("merge into dbo.standin_settings key(name) values('sysmon', ?)")) {
            ps.setString(1, option.toLowerCase());
            ps.executeUpdate();
        }
    }

    /** IQ property(name or number): a server property; LastServerProperty is the highest property number. */
    public static String property(Connection c, String property) throws SQLException {
        if (property.equalsIgnoreCase("LastServerProperty"))
            return one(c, "select max(propnum) from server_properties");
        return one(c, "select value from server_properties where lower(propname) = lower(?) or cast(propnum as varchar) = ?",
                property, property);
    }

    /** IQ property_name(number, class): the name of a server property. */
    public static String propertyName(Connection c, Integer number, String propertyClass) throws SQLException {
        return one(c, "select propname from server_properties where propnum = ?", number);
    }

    /** IQ connection_property(name, connection handle): a property of a connection. */
    public static String connectionProperty(Connection c, String property, Integer handle) throws SQLException {
        return one(c, "select value from conn_properties where connhandle = ? and lower(propname) = lower(?)", handle, property);
    }

    /** IQ dbo.sa_rowgenerator(from, to): one row_num per number from..to. */
    public static ResultSet saRowgenerator(Connection c, Integer from, Integer to) throws SQLException {
        PreparedStatement ps = c.prepareStatement("select * from system_range(?, ?) r(row_num)");
        ps.setObject(1, from);
        ps.setObject(2, to);
        return ps.executeQuery();
    }

    /** IQ sp_iqconnection(): the server's connections (table iqconnection). */
    public static ResultSet spIqconnection(Connection c) throws SQLException {
        return c.createStatement().executeQuery("select * from iqconnection");
    }

    /** IQ sp_iqcontext(): what each connection runs (table iqcontext). */
    public static ResultSet spIqcontext(Connection c) throws SQLException {
        return c.createStatement().executeQuery("select * from iqcontext");
    }

    /** IQ sp_iqstatus: the status lines of the IQ store (table iqstatus). */
    public static ResultSet spIqstatus(Connection c) throws SQLException {
        return c.createStatement().executeQuery("select name, value from iqstatus order by seq");
    }
}
