// Stand-in for the hosting platform's business database access: JDBC to the URL in the settings db.url, db.user, db.password.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.id.ID;

public class DB {
    public static String genStringId(String tableName) {
        return ID.genStringId();
    }

    private static Connection getConnection(DBRoute route) throws Exception {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/eye"),
                System.getProperty("db.user", "eye"), System.getProperty("db.password", "eye"));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = getConnection(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p != null && p.getClass() == java.util.Date.class ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
