/*
 * Each close method skips null and swallows any exception thrown by close, so a failed close
 * cannot replace an earlier exception or stop the closes after it.
 */
package com.velvelin.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

// Null-safe, silent closing of JDBC resources, for finally blocks.
public class JDBCUtils {

    public static void closeConnection(Connection connection) {
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
        }
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (Exception e) {
        }
    }

    public static void closeStatement(Statement statement) {
        try {
            if (statement != null)
                statement.close();
        } catch (Exception e) {
        }
    }

    /**
     * A null array is skipped, and each element goes through closeStatement, so a null or failing
     * statement does not stop the rest from closing.
     */
    public static void closeStatements(Statement[] statements) {
        if (statements != null)
            for (Statement statement : statements)
                closeStatement(statement);
    }
}
