/*
 * Checks the appinfo endpoint's node listing and the lookup of instance nodes across clusters. The
 * first test adds a node to HostState "nodes" and expects the list ordered by app name, then by
 * start time; removing that node's appName makes the endpoint fail with code 1. The second starts
 * an in-process ZooKeeper with Curator's TestingServer and points configUrl at it. It then expects
 * another cluster's nodes to be read from /<cluster>/runtime/monitor/nodes, with a "(ip)" suffix
 * stripped, while cluster demo yields its three known nodes.
 */
package kd.bos.eye.api.appinfo;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.service.EyeServerService;
import kd.bos.launcher.HostState;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppInfoApiTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
    }

    @Test
    public void listsNodesByAppNameThenStartTime() throws Exception {
        JSONArray nodes = HostState.array("nodes");
        // fi-0 is expected just before fi-1 within app fi, ahead of the mservice-web nodes.
        JSONObject early = JSON.parseObject("{\"instanceId\":\"fi-0\",\"appName\":\"fi\",\"clusterName\":\"demo\",\"ip\":\"127.0.0.1\","
                + "\"monitorPort\":\"9996\",\"startTimestamp\":1765800000000,\"startTime\":\"2025-12-15 12:00:00\"}");
        nodes.add(early);
        try {
            String[] reply = EyeTestSupport.get("appinfo");
            JSONObject data = JSON.parseObject(reply[1]).getJSONObject("data");
            assertEquals("demo", data.getString("clusterName"));
            List<String> ids = new ArrayList<>();
            for (Object node : data.getJSONArray("appNameList")) {
                ids.add(((JSONObject) node).getString("instanceId"));
            }
            assertEquals(Arrays.asList("fi-0", "fi-1", "web-1", "web-2"), ids);

            // Changes the object already held in the shared list, so the next request sees a node
            // with no appName.
            early.remove("appName");
            JSONObject failed = JSON.parseObject(EyeTestSupport.get("appinfo")[1]);
            assertEquals(1, failed.getIntValue("code"));
            assertEquals("Get monitor node error", failed.getString("msg"));
        } finally {
            // Restores the shared node list for other tests.
            nodes.remove(early);
        }
    }

    @Test
    public void otherClustersNodesComeFromZookeeper() throws Exception {
        String configUrl = System.getProperty("configUrl");
        try (TestingServer server = new TestingServer(true)) {
            System.setProperty("configUrl", server.getConnectString());
            CuratorFramework client = ZKFactory.getZKClient(server.getConnectString());
            // The node name carries its IP in parentheses, and the lookup returns only "o-1". The
            // second node has no data and no suffix.
            client.create().creatingParentsIfNeeded().forPath("/other/runtime/monitor/nodes/o-1(10.0.0.1)", "{}".getBytes(StandardCharsets.UTF_8));
            client.create().forPath("/other/runtime/monitor/nodes/o-2");

            List<String> other = EyeServerService.getAllInstanceNodesForCrossCluster("other");
            // Sorted, since the order of ZooKeeper children is not fixed.
            other.sort(null);
            assertEquals(Arrays.asList("o-1", "o-2"), other);
            assertEquals(Arrays.asList("web-1", "web-2", "fi-1"), EyeServerService.getAllInstanceNodesForCrossCluster("demo"));
            client.close();
        } finally {
            // Puts configUrl back as it was, clearing it if it had been unset.
            if (configUrl == null) {
                System.clearProperty("configUrl");
            } else {
                System.setProperty("configUrl", configUrl);
            }
        }
    }
}
