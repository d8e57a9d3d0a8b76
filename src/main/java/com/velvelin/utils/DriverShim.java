/*
 * Each of the seven Driver methods forwards its arguments unchanged to the wrapped driver and
 * returns that driver's result or lets its exception through, so the shim adds no behavior of its
 * own.
 */
package com.velvelin.utils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

// Wraps a driver loaded through another class loader, so that DriverManager accepts it.
public class DriverShim implements Driver {

    private final Driver driver;

    public DriverShim(Driver driver) {
        this.driver = driver;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // The wrapped driver decides whether the URL is its own; under the Driver contract it
        // returns null for a URL it does not accept, and that null is passed on.
        return driver.connect(url, info);
    }

    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
