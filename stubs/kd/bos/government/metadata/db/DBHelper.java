// Stand-in for the hosting platform's monitor database holder: the settings in use and JDBC connections to PostgreSQL.
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.encrypt.Encrypters;

public class DBHelper {
    private static volatile DBConfig dbConfig;

    public static boolean dbIsConfigured() {
        return dbConfig != null;
    }

    public static DBConfig getDbConfig() {
        return dbConfig;
    }

    public static void setDbConfig(DBConfig config) {
        dbConfig = config;
    }

    /**
     * The monitor database is PostgreSQL whatever type the settings name; the password may be encoded.
     */
    public static Connection getDBConnection(DBConfig config) throws SQLException {
        String url = "jdbc:postgresql://" + config.getIp() + ":" + config.getPort() + "/" + config.getDbName()
                + "?stringtype=unspecified&connectTimeout=5";
        return DriverManager.getConnection(url, config.getUserName(), Encrypters.decode(config.getPassword()));
    }

    static Connection getConnection() throws SQLException {
        DBConfig config = dbConfig;
        if (config == null) {
            throw new SQLException("monitor database is not configured");
        }
        return getDBConnection(config);
    }
}
