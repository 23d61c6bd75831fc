/*
 * Drives the appha endpoints (check, query, exception and indicatorconfig) and the indicator
 * start-up initialisation. They run against the test host's node list, its health history and the
 * t_monitor_config rows of module healthindicator. rows() reads those rows into sorted maps at
 * both levels, so string comparisons do not depend on database order. The check test adds three hr
 * nodes to the shared HostState node list and removes them in a finally block. The indicator tests
 * change the stored rows and the values in force in HostState.
 */
package kd.bos.eye.api.appha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dlock.DLock;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.launcher.HostState;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppHealthHandlersTest {
    /**
     * The half-hour window shared by the query and exception requests.
     */
    private static final String RANGE = "\"startTime\":\"2026-01-01 10:00:00\",\"endTime\":\"2026-01-01 10:30:00\"";

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // start-up seeds the indicator rows and registers the config service on its own thread
        EyeTestSupport.waitUntil(() -> UnifiedConfigManager.getEyeConfigService() != null && rows().size() == 2);
    }

    /**
     * Asserts HTTP 200 and code 0 before returning data. OrderedField keeps the server's key
     * order, so re-serialised objects such as the timeline compare as exact strings.
     */
    private static JSONObject data(String[] reply) {
        assertEquals(reply[1], "200", reply[0]);
        JSONObject body = JSON.parseObject(reply[1], Feature.OrderedField);
        assertEquals(reply[1], 0, body.getIntValue("code"));
        return body.getJSONObject("data");
    }

    /**
     * SQLException is rethrown unchecked so this can be called inside the waitUntil lambda in
     * start.
     */
    private static Map<String, Object> rows() {
        try {
            Map<String, Object> rows = new TreeMap<>();
            for (Map<String, Object> row : EyeTestSupport.query(
                    "select fkey, fvalue from t_monitor_config where fmodule = 'healthindicator'")) {
                rows.put((String) row.get("fkey"), new TreeMap<>(JSON.parseObject((String) row.get("fvalue"))));
            }
            return rows;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void checkCountsNodesPerLevelAndWarns() throws Exception {
        JSONArray nodes = HostState.array("nodes");
        JSONObject[] added = {node("hr-1", "NORMAL"), node("hr-2", "NORMAL"), node("hr-3", "ERROR")};
        // The shared node array is locked while the three hr nodes are added and again while they
        // are removed.
        synchronized (nodes) {
            nodes.addAll(Arrays.asList(added));
        }
        JSONArray apps;
        try {
            apps = JSON.parseObject(EyeTestSupport.get("appha/check")[1]).getJSONArray("data");
        } finally {
            synchronized (nodes) {
                nodes.removeAll(Arrays.asList(added));
            }
        }
        // Three apps come back in the order fi, hr, mservice-web.
        assertEquals(3, apps.size());
        JSONObject fi = apps.getJSONObject(0);
        assertEquals("fi", fi.getString("appName"));
        assertEquals(1, fi.getIntValue("overloadNode"));
        assertEquals("Application fi has a total of 1 node, and high availability deployment has not been performed.",
                fi.getString("warnMessage"));
        JSONObject hr = apps.getJSONObject(1);
        // hr has 3 nodes: 2 NORMAL are counted healthy, the ERROR one is counted as an exception,
        // none are busy or overloaded, and the warning is empty.
        assertEquals("[3, 2, 0, 0, 1, ]", "[" + hr.getIntValue("totalNode") + ", " + hr.getIntValue("healthNode") + ", "
                + hr.getIntValue("busyNode") + ", " + hr.getIntValue("overloadNode") + ", " + hr.getIntValue("exceptionNode")
                + ", " + hr.getString("warnMessage") + "]");
        JSONObject web = apps.getJSONObject(2);
        assertEquals(1, web.getIntValue("busyNode"));
        assertEquals("Application mservice-web has a total of 2 nodes, with 1 nodes experiencing overload or exceptions, "
                + "and only 1 healthy node. There is a risk.", web.getString("warnMessage"));
    }

    private static JSONObject node(String id, String level) {
        JSONObject node = new JSONObject();
        node.put("instanceId", id);
        node.put("appName", "hr");
        node.put("healthLevel", level);
        return node;
    }

    @Test
    public void queryCountsTheHistoryPerAppAndTimeInTheRange() throws Exception {
        JSONObject data = data(EyeTestSupport.post("appha/query", "{" + RANGE + ",\"appName\":\"fi\"}"));
        // appNames lists every app in the history, not only the requested fi, and the health data
        // covers mservice-web as well.
        assertEquals("[\"fi\",\"mservice-web\"]", data.getJSONArray("appNames").toJSONString());
        JSONObject web = data.getJSONArray("appHealthData").getJSONObject(1);
        assertEquals("mservice-web", web.getString("appName"));
        // Per sample time inside the range, the timeline counts nodes by health level. At 10:00
        // one node is NORMAL and one BUSY; at 10:05 one is NORMAL and one ERROR.
        assertEquals("{\"2026-01-01 10:00:00\":{\"NORMAL\":1,\"BUSY\":1},\"2026-01-01 10:05:00\":{\"NORMAL\":1,\"ERROR\":1}}",
                web.getJSONObject("timeline").toJSONString());

        // An unparseable startTime gives code -1 instead of data.
        JSONObject bad = JSON.parseObject(EyeTestSupport.post("appha/query", "{\"startTime\":\"yesterday\"}")[1]);
        assertEquals(-1, bad.getIntValue("code"));
    }

    @Test
    public void exceptionListsTheUnhealthyNodesOfTheAppInTheRange() throws Exception {
        JSONArray details = data(EyeTestSupport.post("appha/exception", "{" + RANGE + ",\"appName\":\"mservice-web\"}"))
                .getJSONArray("exceptionData");
        assertEquals(2, details.size());
        assertEquals("web-2 BUSY cpu usage 82% >= busyThreshold 70", line(details.getJSONObject(0)));
        assertEquals("web-2 ERROR no heartbeat for 60 s", line(details.getJSONObject(1)));

        // A POST with no body still answers code 0, with an empty exception list.
        assertEquals(0, data(EyeTestSupport.request("POST", "appha/exception", null, null)).getJSONArray("exceptionData").size());
    }

    private static String line(JSONObject detail) {
        return detail.getString("instanceId") + " " + detail.getString("healthLevel") + " " + detail.getString("detail");
    }

    @Test
    public void indicatorConfigShowsStoredValuesAndEditReachesTheChainAndTheOpLog() throws Exception {
        // An empty request shows each indicator's stored thresholds as defaultValue, here memory's
        // overload threshold of 85.
        JSONObject shown = data(EyeTestSupport.post("appha/indicatorconfig", "{}"));
        assertEquals(85, shown.getJSONObject("memory").getJSONObject("overloadThreshold").getIntValue("defaultValue"));

        // An edit of cpu is checked in four places: the response, the stored row, the value in
        // force in HostState, and an EDIT entry in the operation log for admin.
        JSONObject edited = data(EyeTestSupport.post("appha/indicatorconfig",
                "{\"requestType\":\"edit\",\"indicatorName\":\"cpu\",\"indicatorItems\":{\"busyThreshold\":75,\"overloadThreshold\":95}}"));
        assertEquals(75, edited.getJSONObject("cpu").getJSONObject("busyThreshold").getIntValue("defaultValue"));
        assertEquals("{busyThreshold=75, overloadThreshold=95}", rows().get("cpu").toString());
        JSONObject chain = HostState.object("healthIndicators").getJSONObject("cpu");
        assertEquals(95, chain.getJSONObject("overloadThreshold").getIntValue("value"));
        List<Map<String, Object>> logs = EyeTestSupport.query(
                "select fusername, ftype from t_monitor_oplog where fdesc like ?", "%cpu");
        assertEquals("[{fusername=admin, ftype=EDIT}]", logs.toString());
    }

    private static int busyThresholdInForce() {
        return HostState.object("healthIndicators").getJSONObject("cpu").getJSONObject("busyThreshold").getIntValue("value");
    }

    @Test
    public void initStoresMissingAndChangedIndicatorsOnlyUnderTheLock() throws Exception {
        EyeTestSupport.update("delete from t_monitor_config where fmodule = 'healthindicator' and fkey = 'memory'");
        // Deletes the memory row and gives the remaining cpu row busyThreshold 76, an unknown key
        // "old" and no overloadThreshold.
        EyeTestSupport.update("update t_monitor_config set fvalue = '{\"busyThreshold\":76,\"old\":1}' where fmodule = 'healthindicator'");
        // Holding the initialiser's own dlock path stands in for another node doing the init, so
        // initIndicatorConfigs writes nothing.
        DLock otherNode = DLock.create("/dlock/monitor/initConfig/initHealthIndicatorConfig");
        assertTrue(otherNode.tryLock());
        try {
            HealthIndicatorConfigHelper.initIndicatorConfigs();
            // The rows stay as they were, yet the stored 76 is in force: values are still applied
            // without the lock.
            assertEquals("{cpu={busyThreshold=76, old=1}}", rows().toString());
            assertEquals(76, busyThresholdInForce());
        } finally {
            otherNode.unlock();
        }
        // With the lock free, the missing memory row is added and the cpu row is rewritten to its
        // defaults of 70 and 90, dropping "old".
        HealthIndicatorConfigHelper.initIndicatorConfigs();
        assertEquals("{cpu={busyThreshold=70, overloadThreshold=90}, memory={overloadThreshold=85}}", rows().toString());
        assertEquals(2, EyeTestSupport.query("select fkey from t_monitor_config where fmodule = 'healthindicator'").size());
        // Polled, because the value in force reaches HostState on another thread.
        EyeTestSupport.waitUntil(() -> busyThresholdInForce() == 70);

        // A row with exactly the default keys but a different value (80 rather than 85) survives
        // re-initialisation unchanged.
        EyeTestSupport.update("update t_monitor_config set fvalue = '{\"overloadThreshold\":80}' where fmodule = 'healthindicator' and fkey = 'memory'");
        HealthIndicatorConfigHelper.initIndicatorConfigs();
        assertEquals("{overloadThreshold=80}", rows().get("memory").toString());
    }
}
