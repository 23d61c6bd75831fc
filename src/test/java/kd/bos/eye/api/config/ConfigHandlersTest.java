/*
 * Drives the config/db, config/govern and config/rpc handlers over HTTP against a started test
 * monitor. Setup sets the encryption key and points the database config file at a temp path that
 * is deleted first, so a test can tell from the file's existence whether a save wrote it. It then
 * waits until both the govern and rpc config services exist. Passwords travel AES-encrypted with
 * KEY. Saved values are checked in the file, in system properties and in database tables. Govern
 * rows added by a test are removed in finally blocks so other tests start without them.
 */
package kd.bos.eye.api.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.util.Encrypt;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;

public class ConfigHandlersTest {
    /**
     * Given to the server through monitor.encrypt.key; every password in the requests below is
     * encrypted with it.
     */
    private static final String KEY = "0123456789abcdef";
    private static File dbFile;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("monitor.encrypt.key", KEY);
        dbFile = File.createTempFile("monitor-db", ".properties");
        // Only the unique name is kept; the file is removed so that its existence after a request
        // proves a save happened.
        dbFile.delete();
        System.setProperty("monitor.db.config.file", dbFile.getPath());
        EyeTestSupport.start();
        EyeTestSupport.waitUntil(() -> GovernConfigManager.getEyeConfigService() != null && RpcConfigManager.getEyeConfigService() != null);
    }

    /**
     * Fails unless the HTTP status is 200; handler errors still come back as 200 with code -1 in
     * the body, as the tests below check.
     */
    private static JSONObject post(String path, String json) throws Exception {
        String[] r = EyeTestSupport.post(path, json);
        assertEquals("200", r[0]);
        return JSON.parseObject(r[1]);
    }

    /**
     * requestType 2 saves; the database name is taken from the test database, and extra is
     * appended verbatim, so it must be empty or start with a comma.
     */
    private static String dbJson(String password, String extra) throws Exception {
        return "{\"requestType\":2,\"dbType\":2,\"ip\":\"127.0.0.1\",\"port\":\"5432\",\"dbName\":\"" + EyeTestSupport.dbConfig().getDbName() + "\",\"userName\":\"eye\",\"password\":\""
                + Encrypt.encryptAes(password, KEY) + "\"" + extra + "}";
    }

    @Test
    public void dbConfigSavesAndAnswersSettings() throws Exception {
        // With this property set, the save reply carries the password itself rather than a mask.
        System.setProperty("monitor.db.pwd.show", "true");
        try {
            String clientKey = "fedcba9876543210";
            // encryptKey is sent encrypted with KEY; the reply uses it to encrypt the returned
            // password, which the assert below decrypts with the plain key.
            JSONObject r = post("config/db", dbJson("eye", ",\"encryptKey\":\"" + Encrypt.encryptAes(clientKey, KEY) + "\""));
            assertEquals(r.toJSONString(), 0, r.getIntValue("code"));
            JSONObject info = r.getJSONObject("data").getJSONArray("dbConfigInfo").getJSONObject(0);
            assertEquals("eye", Encrypt.decryptAes(info.getString("password"), clientKey));
        } finally {
            System.clearProperty("monitor.db.pwd.show");
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(dbFile)) {
            props.load(in);
        }
        // The file stores the password in Encrypters form, not in the AES form it was sent in.
        assertEquals(Encrypters.encode("eye"), props.getProperty("password"));

        // requestType 1 reads; with the show property cleared, the password comes back masked.
        JSONObject read = post("config/db", "{\"requestType\":1}");
        JSONObject info = read.getJSONObject("data").getJSONArray("dbConfigInfo").getJSONObject(0);
        assertEquals("******", info.getString("password"));
    }

    @Test
    public void dbConfigRejectsWrongPasswordAndMissingAdmin() throws Exception {
        // Removes the file left by the other test, so the assert below proves this failing save
        // wrote nothing.
        dbFile.delete();
        JSONObject r = post("config/db", dbJson("wrong", ""));
        assertEquals(-1, r.getIntValue("code"));
        assertTrue(r.getString("msg"), r.getString("msg").contains("password"));
        assertFalse(dbFile.exists());
        // The live config still holds password eye, so the rejected save changed nothing in memory
        // either.
        assertEquals("eye", Encrypters.decode(DBHelper.getDbConfig().getPassword()));

        // Null headers send no Authorization, so the handler answers with no permission.
        String[] denied = EyeTestSupport.request("POST", "config/db", "{\"requestType\":1}", null);
        JSONObject d = JSON.parseObject(denied[1]);
        assertEquals(-1, d.getIntValue("code"));
        assertTrue(d.getString("msg"), d.getString("msg").contains("No permission!"));
    }

    @Test
    public void governSavesKnownSwitches() throws Exception {
        // Adds a row whose key is not one of the known switches; the save below must not turn it
        // into a system property.
        EyeTestSupport.update("insert into t_monitor_govern_config values(?,?,?,?,now())", 424242L, "demo", "gov.unknown.enable", "true");
        try {
            JSONObject r = post("config/govern", "{\"requestType\":2,\"breakerEnable\":\"true\",\"traceEnable\":\"false\"}");
            JSONObject info = r.getJSONObject("data").getJSONObject("govConfigInfo");
            // Only the two switches sent come back.
            assertEquals(2, info.size());
            assertEquals("true", info.getString("breakerEnable"));
            assertEquals("false", info.getString("traceEnable"));
            // breakerEnable is applied as gov.breaker.enable and traceEnable as gov.trace.enable.
            assertEquals("true", System.getProperty("gov.breaker.enable"));
            assertNull(System.getProperty("gov.unknown.enable"));
            assertEquals("false", GovernConfigManager.getAllGovConfigMap().get("gov.trace.enable"));

            r = post("config/govern", "{\"requestType\":2,\"breakerEnable\":\"false\",\"traceEnable\":\"false\"}");
            assertEquals("false", r.getJSONObject("data").getJSONObject("govConfigInfo").getString("breakerEnable"));
            // Saving the same switch again updates its row rather than adding another.
            assertEquals(1, EyeTestSupport.query("select fid from t_monitor_govern_config where fgovkey = 'gov.breaker.enable'").size());
        } finally {
            EyeTestSupport.update("delete from t_monitor_govern_config");
            EyeTestSupport.update("delete from t_monitor_config where fmodule = ?", "govern");
            System.clearProperty("gov.breaker.enable");
            System.clearProperty("gov.trace.enable");
        }

        DBConfig config = DBHelper.getDbConfig();
        // With no database config, the govern read reports enable false and the db read returns a
        // null entry.
        DBHelper.setDbConfig(null);
        try {
            assertEquals("false", post("config/govern", "{\"requestType\":1}").getJSONObject("data").getString("enable"));
            assertNull(post("config/db", "{\"requestType\":1}").getJSONObject("data").getJSONArray("dbConfigInfo").get(0));
        } finally {
            DBHelper.setDbConfig(config);
        }
    }

    @Test
    public void governSwitchSavedOnOneMonitorIsInForceOnTheOther() throws Exception {
        // The returned number addresses the second monitor in the request call below.
        int second = EyeTestSupport.startSecondMonitor();
        try {
            post("config/govern", "{\"requestType\":2,\"traceEnable\":\"true\"}");
            // The second monitor gets the admin Authorization header passed explicitly.
            String[] r = EyeTestSupport.request(second, "POST", "config/govern", "{\"requestType\":2,\"traceEnable\":\"false\"}",
                    Collections.singletonMap("Authorization", EyeTestSupport.adminAuth()));
            assertEquals(r[1], 0, JSON.parseObject(r[1]).getIntValue("code"));
            // The value saved through the second monitor must reach gov.trace.enable here;
            // waitUntil polls because it arrives later.
            EyeTestSupport.waitUntil(() -> "false".equals(System.getProperty("gov.trace.enable")));
        } finally {
            EyeTestSupport.update("delete from t_monitor_govern_config");
            EyeTestSupport.update("delete from t_monitor_config where fmodule = ?", "govern");
            System.clearProperty("gov.trace.enable");
        }
    }

    @Test
    public void rpcListsPagesFiltersAndSaves() throws Exception {
        // This default timeout is shown for entries that have no saved value.
        System.setProperty("dubbo.consumer.timeout", "3000");
        // Only r1 to r3 are demo dubbo entries; r4 belongs to another app and r5 uses feign, and
        // the total of 3 below shows both are left out.
        EyeTestSupport.update("insert into t_monitor_api_metadata values('r1','demo','qing','OrderService.save','dubbo'),"
                + "('r2','demo',' ','OrderService.query','dubbo'),('r3','demo',' ','UserService.get','dubbo'),"
                + "('r4','other',' ','OrderService.x','dubbo'),('r5','demo',' ','OrderService.y','feign')");
        List<String> published = Collections.synchronizedList(new ArrayList<>());
        // The hook key is appId.apiName in the rpc module; it records each value published for
        // that entry.
        UnifiedConfigManager.registHookService(ConfigModule.RPC_CONFIG.getNumber(), "qing.OrderService.save",
                (key, param) -> published.add(param.getValue()));

        // Page 1 of size 2 holds 2 of the 3 entries, and page 2 holds the remaining 1.
        JSONObject page1 = post("config/rpc", "{\"requestType\":1,\"page\":1,\"size\":2}").getJSONObject("data");
        assertEquals(3, page1.getIntValue("total"));
        assertEquals(2, page1.getJSONArray("rpcConfigList").size());
        // No timeout is saved yet, so the dubbo.consumer.timeout value set above is shown.
        assertEquals("3000", page1.getJSONArray("rpcConfigList").getJSONObject(0).getString("timeout"));
        assertEquals(1, post("config/rpc", "{\"requestType\":1,\"page\":2,\"size\":2}").getJSONObject("data").getJSONArray("rpcConfigList").size());

        // The apiName filter matches part of a name: 'Order' keeps OrderService.save and
        // OrderService.query, for a total of 2.
        JSONObject filtered = post("config/rpc", "{\"requestType\":1,\"page\":1,\"size\":10,\"apiName\":\"Order\"}").getJSONObject("data");
        assertEquals(2, filtered.getIntValue("total"));

        // A save that also carries page and size answers with the list, and the saved entry comes
        // first.
        JSONObject saved = post("config/rpc", "{\"requestType\":2,\"page\":1,\"size\":10,\"appId\":\"qing\",\"apiName\":\"OrderService.save\",\"timeout\":\"9000\"}");
        JSONArray list = saved.getJSONObject("data").getJSONArray("rpcConfigList");
        assertEquals("OrderService.save", list.getJSONObject(0).getString("apiName"));
        assertEquals("9000", list.getJSONObject(0).getString("timeout"));
        assertEquals(Collections.singletonList("9000"), published);
        // The value is stored under module rpc with key appId.apiName.
        assertEquals("9000", EyeTestSupport.query("select fvalue from t_monitor_config where fmodule = 'rpc' and fkey = 'qing.OrderService.save'").get(0).get("fvalue"));
    }
}
