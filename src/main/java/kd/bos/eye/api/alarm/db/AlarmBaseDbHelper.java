package kd.bos.eye.api.alarm.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;

import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.StringUtils;

/**
 * SQL builders for the alarm tables. Values are bound as parameters in the order of the fields.
 */
public class AlarmBaseDbHelper {

    private static volatile DBConfig escapeCheckedConfig;
    private static volatile boolean containEscape;

    /**
     * "insert into t values (?,?,...)" with one placeholder per column, in table column order.
     */
    protected static String buildInsertSql(String tableName, int fieldCount) {
        StringBuilder sql = new StringBuilder("insert into ").append(tableName).append(" values (");
        for (int i = 0; i < fieldCount; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.append(')').toString();
    }

    /**
     * "update t set a = ?,b = ? where x = ?": set values first, then filter values.
     */
    protected static String buildUpdateSql(String tableName, String[] updateFields, String[] filterFields) {
        StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set ");
        for (int i = 0; i < updateFields.length; i++) {
            sql.append(i == 0 ? "" : ",").append(updateFields[i]).append(" = ?");
        }
        return appendWhere(sql, filterFields).toString();
    }

    protected static String buildDeleteSql(String tableName, String[] filterFields) {
        return appendWhere(new StringBuilder("delete from ").append(tableName), filterFields).toString();
    }

    protected static String buildQuerySql(String tableName, String[] queryFields, String[] filterFields) {
        return appendWhere(new StringBuilder("select ").append(String.join(",", queryFields))
                .append(" from ").append(tableName), filterFields).toString();
    }

    /**
     * One page in the platform's form "select top size,offset ..."; pages start at 1.
     */
    protected static String buildTopQuerySql(String tableName, String[] queryFields, String[] filterFields,
                                             int page, int size) {
        return appendWhere(new StringBuilder("select top ").append(size).append(',').append((page - 1) * size)
                .append(' ').append(String.join(",", queryFields)).append(" from ").append(tableName),
                filterFields).toString();
    }

    /**
     * The row count comes back in the column total.
     */
    protected static String buildTotalSql(String tableName, String[] filterFields) {
        return appendWhere(new StringBuilder("select count(*) as total from ").append(tableName), filterFields)
                .toString();
    }

    private static StringBuilder appendWhere(StringBuilder sql, String[] filterFields) {
        if (filterFields != null && filterFields.length > 0) {
            sql.append(" where ");
            for (int i = 0; i < filterFields.length; i++) {
                sql.append(i == 0 ? "" : " and ").append(filterFields[i]).append(" = ?");
            }
        }
        return sql;
    }

    /**
     * A stored time as text, "yyyy-MM-dd HH:mm:ss" with or without fraction (or ISO with 'T').
     */
    protected static LocalDateTime parseStrToLDT(String time) {
        if (StringUtils.isEmpty(time)) {
            return null;
        }
        return LocalDateTime.parse(time.trim().replace(' ', 'T'));
    }

    /**
     * Whether a like with a backslash escape needs "escape '\'". MySQL takes the backslash as its
     * default escape and reads '\' in a literal as an escape itself, so it gets no clause. The
     * answer is kept per database config.
     */
    protected static boolean needContainEscape() {
        DBConfig dbConfig = DBHelper.getDbConfig();
        if (dbConfig != escapeCheckedConfig) {
            try (Connection connection = DBHelper.getDBConnection(dbConfig)) {
                containEscape = !"MySQL".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName());
            } catch (SQLException e) {
                return true;
            }
            escapeCheckedConfig = dbConfig;
        }
        return containEscape;
    }
}
