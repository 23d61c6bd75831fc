/*
 * Exercises the dlock endpoint against a started monitor. Each call posts a JSON body, requires
 * HTTP 200 and code 0, and reads the listed locks from the reply. The main test lists every
 * account's locks, forces an unlock in a named account, clears a path, and counts the
 * operation-log rows each action writes. Each step depends on the lock state left by the steps
 * before it, so their order must stay. The other test posts no body at all.
 */
package kd.bos.eye.api.dlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

public class DLockApiHandlerTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // the start-up's own locks are gone once its threads have ended
        EyeTestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getName().equals("startEyeConfigService-thread") || t.getName().equals("DashboardDataInitThread")));
    }

    /**
     * reply[0] is the status and reply[1] the body; the raw body is the assertion message, so a
     * failure shows what the handler answered.
     */
    private static JSONObject post(String json) throws Exception {
        String[] reply = EyeTestSupport.post("dlock", json);
        assertEquals(reply[1], "200", reply[0]);
        JSONObject body = JSON.parseObject(reply[1]);
        assertEquals(reply[1], 0, body.getIntValue("code"));
        return body;
    }

    /**
     * Linear search of the data array for the entry matching both account id and unLockPath. It
     * returns null when none matches, which the clear step relies on to prove removal.
     */
    private static JSONObject lock(JSONObject body, String accountId, String path) {
        for (Object o : body.getJSONArray("data")) {
            JSONObject lock = (JSONObject) o;
            if (accountId.equals(lock.getString("accountId")) && path.equals(lock.getString("unLockPath"))) {
                return lock;
            }
        }
        return null;
    }

    /**
     * Counts oplog rows whose description ends with the given text, since the pattern has a
     * leading wildcard only.
     */
    private static int opLogs(String desc) throws Exception {
        return EyeTestSupport.query("select fid from t_monitor_oplog where fdesc like ?", "%" + desc).size();
    }

    @Test
    public void listsEveryAccountsLocksAndForcesUnlockOrClear() throws Exception {
        JSONObject body = post("{\"accountId\":\"\"}");
        assertEquals("zookeeper", body.getString("dlockType"));
        assertTrue(body.getString("url").endsWith("/monitor/eye/dlock"));
        JSONObject save = lock(body, "a1", "/bill/save/1001");
        assertEquals("t1", save.getString("tenantId"));
        assertEquals("Account One", save.getString("accountName"));
        assertEquals("web-1:http-1", save.getString("owner"));
        assertEquals("A02", lock(body, "a2", "/gl/close/2025-12").getString("accountNumber"));
        // count must equal the listed entries; it is kept so the clear step can check exactly one
        // lock disappears.
        int count = body.getIntValue("count");
        assertEquals(count, body.getJSONArray("data").size());
        // a request without an account id lists them all the same
        assertEquals(body.getJSONArray("data"), post("{}").getJSONArray("data"));

        // the path is forced in the named account only
        post("{\"accountId\":\"a2\",\"unLockPath\":\"/bill/save/1001\"}");
        assertEquals("web-1:http-1", lock(post("{\"accountId\":\"\"}"), "a1", "/bill/save/1001").getString("owner"));

        // a forced unlock hands the lock to its first waiting lock; the reply still shows it as listed
        assertEquals("web-1:http-1", lock(post("{\"accountId\":\"a1\",\"unLockPath\":\"/bill/save/1001\"}"), "a1", "/bill/save/1001").getString("owner"));
        // Only a fresh listing shows the lock passed to its former waiter, with no waiters left.
        // The two oplog rows for the path come from both unlock posts, the one naming account a2
        // included.
        save = lock(post("{\"accountId\":\"\"}"), "a1", "/bill/save/1001");
        assertEquals("web-2:http-7", save.getString("owner"));
        assertEquals(new JSONArray(), save.getJSONArray("waitingLocks"));
        assertEquals(2, opLogs("/bill/save/1001"));

        post("{\"accountId\":\"a2\",\"clearPath\":\"/gl/close/2025-12\"}");
        body = post("{\"accountId\":\"\"}");
        assertEquals(null, lock(body, "a2", "/gl/close/2025-12"));
        assertEquals(count - 1, body.getIntValue("count"));
        assertEquals(1, opLogs("/gl/close/2025-12"));
    }

    @Test
    public void aRequestWithoutBodyAnswersMinusOne() throws Exception {
        // Null body and null headers; the reply still parses as JSON and carries code -1.
        String[] reply = EyeTestSupport.request("POST", "dlock", null, null);
        assertEquals(-1, JSON.parseObject(reply[1]).getIntValue("code"));
    }
}
