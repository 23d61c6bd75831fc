/*
 * Tests the dashboard metrics endpoints against four fixed reports added to the host's report
 * store before any test. metricsconfig lists the gauges, titled in Chinese by default and in
 * English when lang is en_US. querymetrics groups one ip's reports into windows of step seconds.
 * DashboardLangResBundle translates single terms and whole strings, and the @After clears lang so
 * each test starts in Chinese.
 */
package kd.bos.eye.api.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.government.storage.Storage;
import kd.bos.launcher.HostState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DashboardMetricsTest {

    /**
     * Start of the query range; reports are placed at millisecond offsets from it.
     */
    private static long t0;

    @BeforeClass
    public static void setUp() throws Exception {
        EyeTestSupport.start();
        t0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-01 08:00:00").getTime();
        for (JSONObject report : new JSONObject[]{report("127.0.0.1", t0 + 10000, 6, 20), report("127.0.0.1", t0 + 59999, 6, 0),
                report("127.0.0.1", t0 + 60000, 30, 30), report("10.0.0.2", t0 + 10000, 100, 100)}) {
            HostState.array(Storage.REPORTS).add(report);
        }
    }

    @After
    public void chinese() {
        System.clearProperty("lang");
    }

    private static JSONObject report(String ip, long time, int count, int rt) {
        JSONObject report = new JSONObject();
        report.put("ip", ip);
        report.put("time", time);
        report.put("count", count);
        report.put("rt", rt);
        return report;
    }

    private static JSONObject query(String metrics, Integer step) throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("metrics", metrics);
        parameter.put("startTime", t0);
        parameter.put("endTime", t0 + 120000);
        parameter.put("step", step);
        parameter.put("ip", "127.0.0.1");
        return JSONObject.parseObject(EyeTestSupport.post("dashboard/querymetrics", parameter.toJSONString())[1]);
    }

    @Test
    public void metricsConfigListsTheGaugesLocalised() throws Exception {
        JSONObject reply = JSONObject.parseObject(EyeTestSupport.get("dashboard/metricsconfig")[1]);
        assertEquals(0, reply.getIntValue("code"));
        JSONArray metrics = reply.getJSONArray("data");
        // Ten gauges, the first being total API requests.
        assertEquals(10, metrics.size());
        assertEquals("kd.metrics.api.totalRequest", metrics.getJSONObject(0).getString("name"));
        assertEquals("接口请求数", metrics.getJSONObject(0).getString("title"));
        System.setProperty("lang", "en_US");
        metrics = JSONObject.parseObject(EyeTestSupport.get("dashboard/metricsconfig")[1]).getJSONArray("data");
        assertEquals("API requests", metrics.getJSONObject(0).getString("title"));
    }

    @Test
    public void queryMetricsAnswersOneValuePerStep() throws Exception {
        JSONObject reply = query("kd.metrics.api.totalRequest", 60);
        assertEquals("success", reply.getString("msg"));
        JSONObject data = reply.getJSONObject("data");
        // Times are window starts, t0 and t0 + 60000; the report at exactly t0 + 60000 opens the
        // second window.
        assertEquals("[" + t0 + "," + (t0 + 60000) + "]", data.getJSONArray("times").toJSONString());
        // Counts are summed per window: 6 + 6 = 12, then 30.
        assertEquals("[12.0,30.0]", data.getJSONArray("values").toJSONString());
        // The first window averages rt 20 and 0 to 10, and the second has one report of 30.
        assertEquals("[10.0,30.0]", query("kd.metrics.api.avgRt", 60).getJSONObject("data").getJSONArray("values").toJSONString());
        // QPS is the count divided by the 60-second step: 12 / 60 = 0.2 and 30 / 60 = 0.5.
        assertEquals("[0.2,0.5]", query("kd.metrics.api.qps", 60).getJSONObject("data").getJSONArray("values").toJSONString());
    }

    @Test
    public void queryMetricsErrors() throws Exception {
        // An unknown metric still answers code 0, with the error in msg and an empty values array.
        JSONObject unknown = query("kd.metrics.unknown", 60);
        assertEquals(0, unknown.getIntValue("code"));
        assertTrue(unknown.getString("msg"), unknown.getString("msg").startsWith("query error:"));
        assertEquals(0, unknown.getJSONObject("data").getJSONArray("values").size());
        // Step 0 is rejected with a message that names the step.
        assertTrue(query("kd.metrics.api.qps", 0).getString("msg").startsWith("query error:step must be positive"));
    }

    @Test
    public void translatesInFileOrderWhenEnglish() {
        assertEquals("接口QPS", DashboardLangResBundle.translate("接口QPS"));
        System.setProperty("lang", "en_US");
        assertEquals("API QPS", DashboardLangResBundle.translate("接口QPS"));
        // A term with no English entry is returned unchanged.
        assertEquals("未知", DashboardLangResBundle.translate("未知"));
        // "接口QPS" comes before "接口" in the file, so it is replaced whole
        assertEquals("API QPS / API requests of Slow query", DashboardLangResBundle.translateAll("接口QPS / 接口请求数 of 慢查询"));
    }
}
