// Stand-in for the hosting platform's database statement: runs each request over JDBC, in PostgreSQL's dialect.
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;

public class DBStatement implements Statement {
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+(distinct\\s+)?top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$");

    static String toPostgres(String sql) {
        Matcher m = TOP.matcher(sql);
        if (m.matches()) {
            sql = "select " + (m.group(1) == null ? "" : m.group(1)) + m.group(4)
                    + " LIMIT " + m.group(2) + " OFFSET " + m.group(3);
        }
        return sql.replaceAll("(?i)\\bISNULL\\(", "COALESCE(");
    }

    private static PreparedStatement prepare(Connection conn, DBRequest.SqlRequest request) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(toPostgres(request.getSql()));
        List<?> params = request.getParams();
        for (int i = 0; params != null && i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof LocalDateTime) {
                value = Timestamp.valueOf((LocalDateTime) value);
            } else if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    private static int update(Connection conn, DBRequest.SqlRequest request) throws SQLException {
        try (PreparedStatement ps = prepare(conn, request)) {
            return ps.executeUpdate();
        }
    }

    private static List<Result> query(Connection conn, DBRequest.SqlRequest request) throws SQLException {
        List<Result> results = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, request); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Result row = new Result();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                results.add(row);
            }
        }
        return results;
    }

    @Override
    public List<Result> executeQuery(DBRequest request) {
        try (Connection conn = DBHelper.getConnection()) {
            return query(conn, request.getQueryRequest());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int executeOne(DBRequest.SqlRequest request) {
        try (Connection conn = DBHelper.getConnection()) {
            return update(conn, request);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public int executeInsert(DBRequest request) {
        return executeOne(request.getInsertRequest());
    }

    @Override
    public int executeUpdate(DBRequest request) {
        return executeOne(request.getUpdateRequest());
    }

    @Override
    public int executeDelete(DBRequest request) {
        return executeOne(request.getDeleteRequest());
    }

    /**
     * Runs the query, then the update when a row exists, else the insert; true when a row changed.
     */
    @Override
    public boolean execute(DBRequest request) {
        try (Connection conn = DBHelper.getConnection()) {
            boolean exists = !query(conn, request.getQueryRequest()).isEmpty();
            return update(conn, exists ? request.getUpdateRequest() : request.getInsertRequest()) > 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void executeBatch(List<Request> requests, boolean insert) {
        try (Connection conn = DBHelper.getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (Request request : requests) {
                    DBRequest dbRequest = (DBRequest) request;
                    update(conn, insert ? dbRequest.getInsertRequest() : dbRequest.getUpdateRequest());
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void executeInsertBatch(List<Request> requests) {
        executeBatch(requests, true);
    }

    @Override
    public void executeUpdateBatch(List<Request> requests) {
        executeBatch(requests, false);
    }
}
