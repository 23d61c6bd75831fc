/*
 * Tests the pktemptable endpoint, whose data object answers a version check, this node's
 * temp-table metric, browser settings and a cluster merge of metrics. Setup rewrites the node list
 * in HostState. web-2 points at a second monitor running in its own JVM, and fi-1 points at a port
 * with nothing listening. The cluster query therefore meets one reachable peer and one that fails.
 * web-2's old port is put back after the class.
 */
package kd.bos.eye.api.pktemptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.launcher.HostState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKTempTableHandlerTest {
    private static String web2Port;

    @BeforeClass
    public static void start() throws Exception {
        // web-2 is a second monitor in a JVM of its own; fi-1 does not answer.
        int port = EyeTestSupport.startSecondMonitor();
        // The old port is saved before the overwrite so stop can put it back.
        web2Port = node("web-2").getString("monitorPort");
        node("web-2").put("monitorPort", String.valueOf(port));
        node("fi-1").put("monitorPort", String.valueOf(EyeTestSupport.freePort()));
    }

    @AfterClass
    public static void stop() {
        node("web-2").put("monitorPort", web2Port);
    }

    /**
     * Finds the node entry by instance id in the live HostState list, so changing the returned
     * object changes shared state. It throws when the id is absent.
     */
    private static JSONObject node(String instanceId) {
        for (Object node : HostState.array("nodes")) {
            if (instanceId.equals(((JSONObject) node).getString("instanceId"))) {
                return (JSONObject) node;
            }
        }
        throw new IllegalStateException(instanceId);
    }

    /**
     * Requires HTTP 200 and code 0, and returns only the data object.
     */
    private static JSONObject data(String query) throws Exception {
        String[] reply = EyeTestSupport.get("pktemptable/" + query);
        assertEquals(reply[1], "200", reply[0]);
        JSONObject body = JSON.parseObject(reply[1]);
        assertEquals(0, body.getIntValue("code"));
        return body.getJSONObject("data");
    }

    @Test
    public void checkVersionAnswersNewVersion() throws Exception {
        assertTrue(data("?opt=checkVersion").getBooleanValue("newVersion"));
    }

    @Test
    public void queryMetricAnswersThisNodeAndSettingsForTheBrowser() throws Exception {
        JSONObject data = data("?opt=queryMetric");
        // Without browser=true no configs are sent.
        assertNull(data.get("configs"));
        JSONArray metric = data.getJSONArray("metric");
        assertEquals(1, metric.size());
        assertEquals("web-1", metric.getJSONObject(0).getString("instanceId"));
        assertEquals(18, metric.getJSONObject(0).getIntValue("poolSize"));

        // The property overrides the table size: while it is set, the third of 24 config entries
        // shows 50. It is cleared in finally.
        System.setProperty("db.temptable.table_size", "50");
        try {
            JSONArray configs = data("?browser=true").getJSONArray("configs");
            assertEquals(24, configs.size());
            assertEquals("db.temptable.table_size", configs.getJSONObject(2).getString("key"));
            assertEquals(50, configs.getJSONObject(2).getIntValue("value"));
        } finally {
            System.clearProperty("db.temptable.table_size");
        }
    }

    @Test
    public void clusterMergesOneMetricPerReachableNode() throws Exception {
        // The context path is set only around the cluster call and cleared right after it.
        System.setProperty("domain.contextUrl", "/ierp");
        JSONArray metric;
        try {
            metric = data("?opt=queryMetric&cluster=true").getJSONArray("metric");
        } finally {
            System.clearProperty("domain.contextUrl");
        }
        // Two metrics: this node's first with pool size 18, then web-2's with its own 9; the
        // unreachable fi-1 adds none.
        assertEquals(2, metric.size());
        assertEquals("web-1", metric.getJSONObject(0).getString("instanceId"));
        assertEquals(18, metric.getJSONObject(0).getIntValue("poolSize"));
        assertEquals("web-2", metric.getJSONObject(1).getString("instanceId"));
        assertEquals(9, metric.getJSONObject(1).getIntValue("poolSize"));
    }
}
