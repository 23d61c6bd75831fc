/*
 * Tests the localcacheinfo endpoint against cache entries held in HostState. It refuses to answer
 * until the instance is flagged as paused by the monitor. Once paused, it lists entries, filters
 * them by key, refuses a clear without admin credentials and clears by region and type with them.
 * The pause flag and the bulk entries are reset in finally, so later tests see the original state.
 */
package kd.bos.eye.api.localcache;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.EyeTestSupport;
import kd.bos.launcher.HostState;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalCacheInfoApiHandlerTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
    }

    /**
     * admin chooses the request that carries admin credentials; the other sends no headers. Both
     * must get HTTP 200, and refusals come as code and msg in the body.
     */
    private static JSONObject get(String query, boolean admin) throws Exception {
        String[] reply = admin ? EyeTestSupport.get("localcacheinfo" + query)
                : EyeTestSupport.request("GET", "localcacheinfo" + query, null, null);
        assertEquals(reply[1], "200", reply[0]);
        return JSON.parseObject(reply[1]);
    }

    private static List<String> keys(JSONObject body) {
        List<String> keys = new ArrayList<>();
        for (Object o : body.getJSONArray("data")) {
            keys.add(((JSONObject) o).getString("key"));
        }
        return keys;
    }

    @Test
    public void listsAndClearsCachesOnAPausedNodeOnly() throws Exception {
        JSONObject refused = get("", true);
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals("Only can query cache on paused node!", refused.getString("msg"));

        JSONObject instance = HostState.object("instance");
        instance.put("pausedByMonitor", true);
        JSONArray caches = HostState.array("localCaches");
        try {
            assertEquals(4, get("", true).getJSONArray("data").size());
            // cachekey filters by key; two of the four entries match.
            assertEquals(2, get("?cachekey=form_bd", true).getJSONArray("data").size());

            // Without admin rights the clear is refused and all four entries stay.
            JSONObject denied = get("?clearRegion=a1&clearType=meta", false);
            assertEquals("No permission!", denied.getString("msg"));
            assertEquals(4, caches.size());

            JSONObject cleared = get("?clearRegion=a1&clearType=meta", true);
            assertEquals(0, cleared.getIntValue("code"));
            // Clearing region a1 of type meta leaves two keys, listed in their original order.
            assertEquals("[perm_user_u1, form_gl_voucher]", keys(cleared).toString());

            // After adding 250 entries, the filtered listing is capped at 200 and starts from the
            // first one added.
            for (int i = 0; i < 250; i++) {
                caches.add(JSON.parseObject("{\"region\":\"bulk\",\"type\":\"meta\",\"key\":\"bulk" + i + "\"}"));
            }
            List<String> bulk = keys(get("?cachekey=bulk", true));
            assertEquals(200, bulk.size());
            assertEquals("bulk0", bulk.get(0));
        } finally {
            instance.put("pausedByMonitor", false);
            caches.removeIf(o -> "bulk".equals(((JSONObject) o).getString("region")));
        }
    }
}
