/*
 * Drives the ratelimiter endpoints for limiter scenes. Add and update post JSON built from a valid
 * base scene, and delete takes fid in the query. Each change is checked both in the list endpoint
 * and in ConcurrentSceneManager.scenes, keyed by scene code. A second test breaks one validation
 * rule at a time and expects code -1 with the matching message. It then checks a delete without
 * fid and an unknown action. Setup waits for the config service the scene manager needs.
 */
package kd.bos.eye.api.limiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.limiter.scene.ConcurrentSceneManager;

public class LimiterSceneHandlerTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // Polls at most 100 times at 100 ms, about ten seconds; if the service never appears the
        // loop just ends and the tests run anyway.
        for (int i = 0; i < 100 && LimiterSceneManager.getEyeConfigService() == null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A scene the add endpoint accepts. Each rule case below replaces exactly one of its keys, so
     * each rejection can be blamed on that key.
     */
    private static JSONObject scene(String code) {
        JSONObject s = new JSONObject();
        s.put("sceneCode", code);
        s.put("limitType", "0");
        s.put("range", "1");
        s.put("singleUserLimit1", "1");
        s.put("timeoutKillSql", "0");
        s.put("concurrency", 10);
        s.put("lockTimeout", 120);
        s.put("slowTime", 3);
        s.put("duplicateWindowTime", 3600);
        return s;
    }

    /**
     * Checks only HTTP 200; the JSON code is left to the caller, since the rule cases expect -1.
     */
    private static JSONObject post(String action, JSONObject body) throws Exception {
        String[] r = EyeTestSupport.post("ratelimiter/" + action, body.toJSONString());
        assertEquals("200", r[0]);
        return JSON.parseObject(r[1]);
    }

    /**
     * Fetches the whole list on each call and requires limiterTotal to be 1000. It returns null
     * when no scene has the code, which the delete and rule checks rely on.
     */
    private static JSONObject find(String code) throws Exception {
        JSONObject list = JSON.parseObject(EyeTestSupport.get("ratelimiter/list")[1]);
        assertEquals(0, list.getIntValue("code"));
        assertEquals(1000, list.getJSONObject("data").getIntValue("limiterTotal"));
        JSONArray scenes = list.getJSONObject("data").getJSONArray("limiterList");
        for (int i = 0; i < scenes.size(); i++) {
            if (code.equals(scenes.getJSONObject(i).getString("sceneCode"))) {
                return scenes.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void addUpdateDeleteReachTheDatabaseAndTheScenes() throws Exception {
        assertEquals(0, post("add", scene("TMP_TABLE_H8B")).getIntValue("code"));
        JSONObject saved = find("TMP_TABLE_H8B");
        assertEquals(10L, saved.getLongValue("concurrency"));
        String id = saved.getString("id");
        // The id from the list must match the in-memory scene, showing add reaches both the
        // database and the map.
        assertEquals(id, ConcurrentSceneManager.scenes.get("TMP_TABLE_H8B").getString("id"));

        // Adding the same code again is refused as not unique.
        JSONObject again = post("add", scene("TMP_TABLE_H8B"));
        assertEquals(-1, again.getIntValue("code"));
        assertTrue(again.getString("msg"), again.getString("msg").contains("场景编码不是唯一"));

        // Update keys on id, so renaming the code moves the map entry: the new code holds
        // concurrency 5 and the old code is gone.
        JSONObject changed = scene("H8B_RENAMED");
        changed.put("id", id);
        changed.put("concurrency", 5);
        assertEquals(0, post("update", changed).getIntValue("code"));
        assertEquals(5L, find("H8B_RENAMED").getLongValue("concurrency"));
        assertEquals(5L, ConcurrentSceneManager.scenes.get("H8B_RENAMED").getLongValue("concurrency"));
        assertFalse(ConcurrentSceneManager.scenes.containsKey("TMP_TABLE_H8B"));

        // Delete is a GET; it must remove the scene from both the list and the map.
        assertEquals(0, JSON.parseObject(EyeTestSupport.get("ratelimiter/delete?fid=" + id)[1]).getIntValue("code"));
        assertEquals(null, find("H8B_RENAMED"));
        assertFalse(ConcurrentSceneManager.scenes.containsKey("H8B_RENAMED"));
    }

    @Test
    public void eachBrokenRuleAnswersItsMessage() throws Exception {
        // Each row is key, bad value and expected message part. For example, lockTimeout 119 is
        // one below the 120 minimum and duplicateWindowTime 3601 one above 3600. A null slowTime
        // tests the empty case.
        Object[][] cases = {
                {"sceneCode", "a-b", "场景编码不是字母数字或下划线组合"},
                {"range", "0", "临时表限流数据配置不符合规则"},
                {"concurrency", 0, "最大并发度不能为空或不能为负数"},
                {"lockTimeout", 119, "并发锁定超时时间不能为空或不能小于120秒"},
                {"slowTime", null, "定义慢操作的时间不能为空或不能为负数"},
                {"duplicateWindowTime", 0, "去重时间窗口不能为空或不能为负数"},
                {"duplicateWindowTime", 3601, "去重时间窗口不能大于1小时"},
        };
        for (Object[] c : cases) {
            JSONObject s = scene("TMP_TABLE_RULES");
            s.put((String) c[0], c[1]);
            JSONObject r = post("add", s);
            assertEquals(-1, r.getIntValue("code"));
            assertTrue(r.getString("msg"), r.getString("msg").contains((String) c[2]));
        }
        // No refused add may leave a stored scene behind.
        assertEquals(null, find("TMP_TABLE_RULES"));

        JSONObject noFid = JSON.parseObject(EyeTestSupport.get("ratelimiter/delete")[1]);
        assertEquals(-1, noFid.getIntValue("code"));
        assertTrue(noFid.getString("msg").contains("the param fid can not be null!"));
        JSONObject unknown = JSON.parseObject(EyeTestSupport.get("ratelimiter/export")[1]);
        assertEquals(-1, unknown.getIntValue("code"));
        assertTrue(unknown.getString("msg").contains("unsupported actionType:export"));
    }
}
