/*
 * Runs a database's explain command on a caller-supplied SQL statement and turns the plan rows
 * into a JSON array. explain builds a JDBC URL from the type, address and schema, opens a
 * connection through getConnection from JDBCConnectionHelper, runs the command and hands the rows
 * to getResult. Oracle goes through oracleExplain, which first records the plan and then reads it
 * back on the same connection. Any SQL or driver-loading error is logged and rethrown as
 * KDException.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SqlExplainExecutorImpl implements SqlExplainExecutor, JDBCConnectionHelper {
    private static final Log log = LogFactory.getLog(SqlExplainExecutorImpl.class);

    @Override
    public JSONArray explain(ExplainParam db) {
        // MySQL and PostgreSQL use this plain prefix; only the Oracle branch replaces it.
        String cmd = "EXPLAIN";
        // 根据数据源信息 执行相关类型数据库的EXPLAIN查询语句
        String URL_PATH = db.getAddress() + "/" + db.getSchema();
        String url;
        switch (db.getType()) {
            case "MySQL":
                url = "jdbc:mysql://" + URL_PATH;
                break;
            case "PostgreSQL":
                url = "jdbc:postgresql://" + URL_PATH;
                break;
            case "Oracle":
                cmd = "EXPLAIN PLAN FOR ";
                url = "jdbc:oracle:thin:@" + URL_PATH;
                // Oracle leaves here because EXPLAIN PLAN FOR only stores the plan and returns no
                // plan rows, so a second query is needed.
                return oracleExplain(url, cmd, db);
            default:
                // Any other type string gets an empty URL, which is passed to getConnection
                // unchanged.
                url = "";
                break;
        }
        try (Connection conn = this.getConnection(url, db);
             PreparedStatement statement = conn.prepareStatement(cmd + " " + db.getSql());
             ResultSet resultSet = statement.executeQuery()) {
            // getResult reads every row before returning, which it must do because the resources
            // close as soon as this block exits.
            return getResult(resultSet);
        } catch (SQLException | ClassNotFoundException e) {
            log.error("sql explain query error: ", e);
            throw new KDException("explain error", e);
        }
    }

    private JSONArray oracleExplain(String url, String cmd, ExplainParam db) {
        try (Connection conn = getConnection(url, db);
             PreparedStatement statement = conn.prepareStatement(cmd + " " + db.getSql());
             ResultSet resultSet = statement.executeQuery()) {
            // DBMS_XPLAN.DISPLAY shows the plan most recently explained in the session, so it has
            // to run on the same connection as the EXPLAIN PLAN statement.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM TABLE(DBMS_XPLAN.DISPLAY)")) {
                return getResult(stmt.executeQuery());
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("oracle explain query error: ", e);
            throw new KDException("explain error", e);
        }
    }

    /**
     * Each row becomes an object keyed by column position "0", "1", … whose entries hold the
     * column name and the value as text, with null shown as "". For example, a row with id=1 and
     * type=null gives {"0":{"key":"id","value":"1"},"1":{"key":"type","value":""}}.
     */
    private JSONArray getResult(ResultSet resultSet) throws SQLException {
        JSONArray result = new JSONArray();
        List<String> keys = new ArrayList<>(16);
        ResultSetMetaData metaData = resultSet.getMetaData();
        // JDBC columns are numbered from 1, while the keys list and the position keys below start
        // at 0.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            keys.add(metaData.getColumnName(i));
        }
        while (resultSet.next()) {
            JSONObject jsonObject = new JSONObject();
            for (int j = 0; j < keys.size(); j++) {
                Object obj = resultSet.getObject(keys.get(j));
                JSONObject fieldObj = new JSONObject();
                fieldObj.put("key", keys.get(j));
                fieldObj.put("value", obj == null ? "" : String.valueOf(obj));
                jsonObject.put(String.valueOf(j), fieldObj);
            }
            result.add(jsonObject);
        }
        return result;
    }
}
