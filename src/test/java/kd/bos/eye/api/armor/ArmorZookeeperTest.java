/*
 * Checks that, with the zookeeper config type, flow rules for the cluster named zkc are kept as
 * child nodes under the armor data source's path and flow back into FlowRuleManager. Setup starts
 * an in-process ZooKeeper test server and points configUrl at it. It then seeds one database row
 * and registers the flow rule data source again so the source is built from these properties.
 * Teardown puts the cluster name back and registers again, so later tests no longer read from the
 * closed server. The single test adds a rule, edits a node directly in ZooKeeper, deletes a rule,
 * tries a clashing create and writes directly, polling the live rules after each step.
 */
package kd.bos.eye.api.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.armor.config.dataSource.zk.ZookeeperDataSource;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.dataSource.ZookeeperWritableSource;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * eye.config.type=zookeeper, for a cluster of its own so the flow rules get a data source of their own.
 */
public class ArmorZookeeperTest {

    private static TestingServer server;
    /**
     * Holds the clusterName property as it was before setup, or null if it was unset, so stop can
     * restore it.
     */
    private static String clusterName;

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        ArmorRuleTest.awaitRegistered();
        // Passing true starts the server at once, so its connect string is usable on the next
        // lines.
        server = new TestingServer(true);
        clusterName = System.getProperty("clusterName");
        System.setProperty("configUrl", server.getConnectString());
        System.setProperty("eye.config.type", "zookeeper");
        System.setProperty("clusterName", "zkc");
        // Removes rows left by an earlier run, so the seed insert does not clash and seed is the
        // only zkc rule.
        ArmorRuleTest.sql("delete from t_monitor_armor_rule where fclustername = 'zkc'");
        ArmorRuleTest.sql("insert into t_monitor_armor_rule values ('seed', 'zkc', 'flow', '-kapi-seed', '{\"id\":\"seed\",\"resource\":\"/kapi/seed\"}', now())");
        // Must come after the properties above are set, since the new source is built under them.
        EyeFlowRuleManager.registerFlowRuleDataSource();
    }

    @AfterClass
    public static void stop() throws Exception {
        System.clearProperty("eye.config.type");
        if (clusterName == null) {
            System.clearProperty("clusterName");
        } else {
            System.setProperty("clusterName", clusterName);
        }
        // Registers again under the restored properties so the flow rules stop depending on the
        // server closed next.
        EyeFlowRuleManager.registerFlowRuleDataSource();
        server.close();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, until the live rule resources equal the
     * given list in order; the final assert makes a timeout fail showing both lists.
     */
    private static void await(String... resources) throws InterruptedException {
        List<String> expected = Arrays.asList(resources);
        for (int i = 0; i < 100 && !expected.equals(ArmorRuleTest.resources(FlowRuleManager.getRules())); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, ArmorRuleTest.resources(FlowRuleManager.getRules()));
    }

    @Test
    public void rulesLiveInZookeeper() throws Exception {
        // The cast holds only because setup chose the zookeeper type; each rule sits in a child
        // node named by its id.
        String path = ((ZookeeperDataSource<?>) EyeFlowRuleManager.getArmorDataSource()).getPath();
        CuratorFramework client = ZKFactory.getZKClient(server.getConnectString());
        assertNotNull(client.checkExists().forPath(path + "/seed"));

        JSONObject data = ArmorRuleTest.post("armor/flow", "{\"requestType\":0,\"id\":\"z1\",\"resource\":\"/kapi/z1\"}").getJSONObject("data");
        assertEquals(2, data.getJSONArray("rules").size());
        await("/kapi/seed", "/kapi/z1");

        // Writes the node directly, bypassing the API, so the following wait shows the source
        // watches ZooKeeper and reloads.
        client.setData().forPath(path + "/seed", "{\"id\":\"seed\",\"resource\":\"/kapi/changed\"}".getBytes(StandardCharsets.UTF_8));
        await("/kapi/changed", "/kapi/z1");

        // requestType 3 deletes: the node must be gone at once, while the live rules catch up
        // through polling.
        ArmorRuleTest.post("armor/flow", "{\"requestType\":3,\"id\":\"z1\",\"resource\":\"/kapi/z1\"}");
        assertNull(client.checkExists().forPath(path + "/z1"));
        await("/kapi/changed");

        // A node that already exists fails the create, and the new row is taken back.
        client.create().forPath(path + "/z2", "{\"id\":\"z2\",\"resource\":\"/kapi/z2\"}".getBytes(StandardCharsets.UTF_8));
        // -1 is the error code; the count of 1 on the next line shows only the seed row is left
        // for flow.
        assertEquals(-1, ArmorRuleTest.post("armor/flow", "{\"requestType\":0,\"id\":\"z2\",\"resource\":\"/kapi/z2\"}").getIntValue("code"));
        assertEquals(1, EyeFlowRuleManager.getRule("flow").size());

        // A new writable source, given no path, still writes under the same path as the registered
        // source.
        new ZookeeperWritableSource().write(ArmorRuleTest.rule("z3", 0, 1000));
        assertNotNull(client.checkExists().forPath(path + "/z3"));
    }
}
