package com.velvelin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/** Test repositories on the local MariaDB, made from the shipped schema, and the shared secret of the test JVM. */
public class TestRepository {

    public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    public static final String USER = "root";
    public static final String PASSWORD = "";
    private static Path home;

    /** Drops and creates database vt_NAME from src/main/resources/sql/repository.sql; returns its URL. */
    public static String create(String name) throws Exception {
        String db = "vt_" + name;
        try (Connection c = DriverManager.getConnection(SERVER, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("drop database if exists " + db);
            s.execute("create database " + db);
            s.execute("use " + db);
            String schema = Files.readString(Path.of("src/main/resources/sql/repository.sql"));
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
                if (!sql.isBlank())
                    s.execute(sql);
        }
        return SERVER + db;
    }

    public static Connection connect(String url) throws Exception {
        return DriverManager.getConnection(url, USER, PASSWORD);
    }

    /** catalina.home of this JVM, holding a .shared_secret; set once for every test. */
    public static synchronized Path secretHome() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("catalina");
            Files.writeString(home.resolve(".shared_secret"), "0123456789abcdef0123456789abcdef01234567");
            System.setProperty("catalina.home", home.toString());
        }
        return home;
    }

    /** Runs a count query until it gives at least one row or the seconds pass; returns the last count. */
    public static long awaitCount(String url, int seconds, String sql, Object... params) throws Exception {
        long count = 0;
        long end = System.currentTimeMillis() + seconds * 1000L;
        try (Connection c = connect(url); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            do {
                try (ResultSet rs = ps.executeQuery()) {
                    count = rs.next() ? rs.getLong(1) : 0;
                }
                if (count > 0)
                    return count;
                Thread.sleep(1000);
            } while (System.currentTimeMillis() < end);
        }
        return count;
    }

    /** The rows of a query, the columns of each joined with '|'. */
    public static List<String> rows(Connection c, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    public static List<String> rows(String url, String sql) throws Exception {
        try (Connection c = connect(url)) {
            return rows(c, sql);
        }
    }

    /** Driver for "jdbc:tracked:" + the rest of another driver's URL; keeps what it opens, so none is closed unseen. */
    public static class TrackedDriver implements Driver {
        static final List<Connection> opened = new ArrayList<>();

        static {
            try {
                DriverManager.registerDriver(new TrackedDriver());
            } catch (SQLException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /** "jdbc:tracked:..." for the URL "jdbc:...". */
        public static String url(String url) {
            return "jdbc:tracked:" + url.substring(5);
        }

        /** How many of the connections opened since the last call are still open. */
        public static synchronized long open() throws SQLException {
            long n = 0;
            for (Connection c : opened)
                n += c.isClosed() ? 0 : 1;
            opened.clear();
            return n;
        }

        public Connection connect(String url, Properties info) throws SQLException {
            if (!acceptsURL(url))
                return null;
            Connection c = DriverManager.getConnection("jdbc:" + url.substring(13), info);
            synchronized (TrackedDriver.class) {
                opened.add(c);
            }
            return c;
        }

        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:tracked:");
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
}
