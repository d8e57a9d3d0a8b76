/*
 * STAND-IN, not a vendor driver: the database servers that cannot run here (Oracle, SQL Server, DB2, Sybase) are
 * replaced by an H2 database behind this JDBC driver. Its URLs are jdbc:standin:DIALECT:H2URL, e.g.
 * jdbc:standin:mssql:jdbc:h2:mem:master;MODE=MSSQLServer;DB_CLOSE_DELAY=-1. On each connection it runs the
 * dialect's script standin/DIALECT.sql (the server's views as tables, its functions as aliases), then hands every
 * statement to H2 after the dialect class standin.<Dialect>Dialect has rewritten the forms H2 cannot parse.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

public class StandInDriver implements Driver {

    static final String PREFIX = "jdbc:standin:";

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        String dialect = rest.substring(0, rest.indexOf(':'));
        Properties h2Info = new Properties();
        h2Info.setProperty("user", info.getProperty("user", "sa"));
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection h2 = new org.h2.Driver().connect(rest.substring(dialect.length() + 1), h2Info);
        try (Statement s = h2.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/standin/" + dialect + ".sql'");
        }
        return wrap(h2, Connection.class, rewriter(dialect));
    }

    @SuppressWarnings("unchecked")
    static UnaryOperator<String> rewriter(String dialect) throws SQLException {
        try {
            String name = "standin." + Character.toUpperCase(dialect.charAt(0)) + dialect.substring(1) + "Dialect";
            return (UnaryOperator<String>) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("No stand-in dialect " + dialect, e);
        }
    }

    /** A proxy that rewrites the SQL text (the first String argument) of every call, and wraps the statements it makes. */
    @SuppressWarnings("unchecked")
    static <T> T wrap(T target, Class<T> type, UnaryOperator<String> rewrite) {
        return (T) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set")
                    && !method.getName().equals("nativeSQL") && !method.getName().startsWith("get"))
                args[0] = rewrite.apply((String) args[0]);
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return wrapResult(result, method, rewrite);
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object wrapResult(Object result, Method method, UnaryOperator<String> rewrite) {
        Class<?> type = method.getReturnType();
        if (result != null && Statement.class.isAssignableFrom(type))
            return wrap(result, (Class) type, rewrite);
        return result instanceof ResultSet ? hexBinary((ResultSet) result) : result;
    }

    /** Vendor drivers give binary columns through getString as hex digits, where H2 would decode the bytes as text. */
    static ResultSet hexBinary(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
            try {
                if (method.getName().equals("getString")) {
                    int column = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
                    int type = rs.getMetaData().getColumnType(column);
                    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
                        byte[] bytes = rs.getBytes(column);
                        return bytes == null ? null : HexFormat.of().withUpperCase().formatHex(bytes);
                    }
                }
                return method.invoke(rs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
