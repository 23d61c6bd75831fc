/*
 * Covers armor flow and degrade rules, both through the HTTP endpoints and directly through the
 * writable data source. As the flow test shows, requestType 0 adds, 1 lists, 2 edits and 3
 * deletes. The tests check that rules reach FlowRuleManager and DegradeRuleManager, the breaker
 * switch, whole-batch rejection, rollback by id, and reloading from the table on a broadcast.
 * Class setup waits for the data source to register and stores API metadata for /kapi/order.
 * Before each test the rule table is emptied.
 */
package kd.bos.eye.api.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.armor.core.slots.block.Rule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.exception.KDException;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.armor.config.dataSource.ArmorBroadcastService;
import kd.bos.eye.api.armor.config.dataSource.ArmorWritableSourceManager;
import kd.bos.eye.api.armor.config.manager.EyeDegradeRuleManager;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.instance.Instance;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArmorRuleTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        awaitRegistered();
        sql("insert into t_monitor_api_metadata (fid, fclustername, fapiname) values ('1', '" + Instance.getClusterName() + "', '/kapi/order')");
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 s, and returns quietly if the data source never
     * appears.
     */
    static void awaitRegistered() throws InterruptedException {
        for (int i = 0; i < 200 && EyeDegradeRuleManager.getArmorDataSource() == null; i++) {
            Thread.sleep(100);
        }
    }

    @Before
    public void clean() throws Exception {
        sql("delete from t_monitor_armor_rule");
    }

    static void sql(String sql) throws Exception {
        EyeTestSupport.update(sql);
    }

    static JSONObject post(String path, String json) throws Exception {
        return JSON.parseObject(EyeTestSupport.post(path, json)[1]);
    }

    static List<String> resources(List<? extends Rule> rules) {
        return rules.stream().map(Rule::getResource).sorted().collect(Collectors.toList());
    }

    @Test
    public void flowRuleAddEditListDelete() throws Exception {
        JSONObject data = post("armor/flow", "{\"requestType\":0,\"resource\":\"/kapi/order\",\"count\":25,\"grade\":1}").getJSONObject("data");
        JSONObject rule = data.getJSONArray("rules").getJSONObject(0);
        assertEquals("/kapi/order", rule.getString("resource"));
        assertEquals(25, rule.getIntValue("count"));
        assertEquals(1, rule.getIntValue("grade"));
        // The API list comes from the metadata row inserted in setup, with the resource shown
        // under an /ierp prefix.
        assertEquals("/ierp/kapi/order", data.getJSONArray("apiList").getJSONObject(0).getString("signature"));
        assertTrue(data.containsKey("appNames"));
        assertTrue(data.getJSONArray("tenantIds").size() > 0);
        assertEquals(Arrays.asList("/kapi/order"), resources(FlowRuleManager.getRules()));

        // The returned rule, id included, is sent back with requestType 2 to edit its
        // statIntervalMs.
        rule.put("requestType", 2);
        rule.put("statIntervalMs", 500);
        data = post("armor/flow", rule.toJSONString()).getJSONObject("data");
        assertEquals(500, data.getJSONArray("rules").getJSONObject(0).getIntValue("statIntervalMs"));

        data = post("armor/flow", "{\"requestType\":1}").getJSONObject("data");
        assertEquals(1, data.getJSONArray("rules").size());
        // Flow and degrade rules are kept apart: listing degrade rules shows none after a flow
        // rule was added.
        assertEquals(0, post("armor/degrade", "{\"requestType\":1}").getJSONObject("data").getJSONArray("rules").size());

        rule.put("requestType", 3);
        // Deleting empties both the stored list and FlowRuleManager.
        assertEquals(0, post("armor/flow", rule.toJSONString()).getJSONObject("data").getJSONArray("rules").size());
        assertTrue(FlowRuleManager.getRules().isEmpty());
    }

    @Test
    public void degradeRuleReachesItsManager() throws Exception {
        JSONObject data = post("armor/degrade", "{\"requestType\":0,\"resource\":\"/kapi/pay\"}").getJSONObject("data");
        assertEquals("/kapi/pay", data.getJSONArray("rules").getJSONObject(0).getString("resource"));
        assertEquals(Arrays.asList("/kapi/pay"), resources(DegradeRuleManager.getRules()));
    }

    @Test
    public void breakerOffAndFailures() throws Exception {
        System.setProperty("gov.breaker.enable", "false");
        try {
            for (String path : new String[]{"armor/flow", "armor/degrade", "armor/apilink"}) {
                // With the breaker switched off, each of the three endpoints answers enable
                // "false".
                assertEquals("false", post(path, "{\"requestType\":0,\"resource\":\"/a\"}").getJSONObject("data").getString("enable"));
            }
        } finally {
            System.clearProperty("gov.breaker.enable");
        }
        // An add without a resource fails with code -1, and the message carries a TraceId.
        JSONObject reply = post("armor/flow", "{\"requestType\":0}");
        assertTrue(reply.getIntValue("code") == -1 && reply.getString("msg").contains("TraceId"));
    }

    static FlowRuleVo rule(String id, int requestType, int statIntervalMs) {
        FlowRuleVo rule = new FlowRuleVo();
        rule.setId(id);
        rule.setResource("/kapi/" + id);
        rule.setRequestType(requestType);
        rule.setStatIntervalMs(statIntervalMs);
        return rule;
    }

    /**
     * The batch must throw KDException and leave no flow rule stored, so a bad rule stops the
     * whole batch.
     */
    static void assertRejected(RuleVo... rules) throws Exception {
        try {
            EyeFlowRuleManager.getArmorDataSource().updateRuleLs(new ArrayList<>(Arrays.asList(rules)));
            fail();
        } catch (KDException expected) {
            assertEquals(0, EyeFlowRuleManager.getRule("flow").size());
        }
    }

    @Test
    public void batchWritesAndRollBack() throws Exception {
        // Rejected batches: an interval of 1005 ms, an edit of unknown rule b next to a valid add,
        // and a delete of rule a that does not exist. Intervals of 1000, 500 and 20 are accepted
        // below.
        assertRejected(rule("a", 0, 1005));
        assertRejected(rule("a", 0, 1000), rule("b", 2, 1000));
        assertRejected(rule("a", 3, 1000));

        EyeFlowRuleManager.getArmorDataSource().updateRuleLs(new ArrayList<>(Arrays.asList(rule("a", 0, 1000), rule("b", 0, 500))));
        assertEquals(Arrays.asList("/kapi/a", "/kapi/b"), resources(FlowRuleManager.getRules()));
        EyeFlowRuleManager.getArmorDataSource().updateRuleLs(new ArrayList<>(Arrays.asList(rule("b", 2, 20))));
        assertTrue(EyeFlowRuleManager.getRule("flow").toString().contains("\"statIntervalMs\":20"));

        // Rolling back a succeeds once and fails the second time. One stored flow rule, b,
        // remains.
        assertTrue(ArmorWritableSourceManager.rollBack("a"));
        assertFalse(ArmorWritableSourceManager.rollBack("a"));
        assertEquals(1, EyeFlowRuleManager.getRule("flow").size());
    }

    @Test
    public void broadcastReloadsOnePath() throws Exception {
        // Positional insert: id, cluster, rule type, a path key with dashes for slashes, the rule
        // JSON, and the time.
        sql("insert into t_monitor_armor_rule values ('x', '" + Instance.getClusterName()
                + "', 'flow', '-kapi-x', '{\"id\":\"x\",\"resource\":\"/kapi/x\"}', now())");
        // A change on the flowRule path reloads the flow rules from the table into
        // FlowRuleManager.
        ArmorBroadcastService.receiveConfigChange("/runtime/monitor/config/armorRule/flowRule", null, null);
        assertEquals(Arrays.asList("/kapi/x"), resources(FlowRuleManager.getRules()));
    }
}
