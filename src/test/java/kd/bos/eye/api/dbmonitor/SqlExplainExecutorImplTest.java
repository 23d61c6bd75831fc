/*
 * Runs SqlExplainExecutorImpl against the test PostgreSQL database with the eye account. A valid
 * query yields a plan whose first row, under key "0", names the QUERY PLAN column and mentions the
 * scanned table. An invalid statement raises KDException with the message explain error.
 */
package kd.bos.eye.api.dbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.impl.SqlExplainExecutorImpl;
import kd.bos.eye.api.log.KDException;

public class SqlExplainExecutorImplTest {

    private static ExplainParam param(String sql) {
        ExplainParam param = new ExplainParam();
        param.setType("PostgreSQL");
        param.setAddress("127.0.0.1:5432");
        param.setSchema(EyeTestSupport.dbConfig().getDbName());
        param.setUser("eye");
        param.setPassword("eye");
        param.setSql(sql);
        return param;
    }

    @Test
    public void explainsOnPostgresqlAndFailsOnBadSql() {
        JSONArray plan = new SqlExplainExecutorImpl().explain(param("select relname from pg_class where relname = 'x'"));
        // Each row is an object keyed by column index, and each entry holds the column name as key
        // and the row's text as value.
        JSONObject first = plan.getJSONObject(0).getJSONObject("0");
        assertEquals("QUERY PLAN", first.getString("key"));
        assertTrue(first.getString("value"), first.getString("value").contains("pg_class"));

        try {
            // A syntax error; fail() runs only if no exception is thrown.
            new SqlExplainExecutorImpl().explain(param("selec nothing"));
            fail();
        } catch (KDException e) {
            assertEquals("explain error", e.getMessage());
        }
    }
}
