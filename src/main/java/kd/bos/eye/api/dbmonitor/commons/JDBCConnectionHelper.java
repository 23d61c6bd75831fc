/*
 * Loads the JDBC driver class that matches the parameter's database type, then opens a connection
 * through DriverManager with the given URL and the parameter's user and password.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;

/**
 * Opens a JDBC connection to the database an ExplainParam names, loading the driver of its type.
 */
public interface JDBCConnectionHelper {

    /**
     * Another type loads no class, so DriverManager must already hold a driver that accepts the
     * URL, or it throws SQLException. A null type makes the string switch throw
     * NullPointerException.
     */
    default Connection getConnection(String url, ExplainParam db) throws SQLException, ClassNotFoundException {
        switch (db.getType()) {
            case "MySQL":
                Class.forName("com.mysql.cj.jdbc.Driver");
                break;
            case "PostgreSQL":
                Class.forName("org.postgresql.Driver");
                break;
            case "Oracle":
                Class.forName("oracle.jdbc.OracleDriver");
                break;
            default:
                break;
        }
        return DriverManager.getConnection(url, db.getUser(), db.getPassword());
    }
}
