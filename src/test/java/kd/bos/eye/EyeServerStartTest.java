/*
 * Checks the webport and appinfo replies of the monitor that EyeTestSupport starts, and that a
 * second start on its port does not succeed.
 */
package kd.bos.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.service.EyeServerService;

/**
 * The monitor started as the platform starts it answers its home links and its nodes.
 */
public class EyeServerStartTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
    }

    @Test
    public void webportAndAppinfo() throws Exception {
        // Index 1 of the reply is the body; index 0 is the status.
        JSONObject webport = JSON.parseObject(EyeTestSupport.get("webport")[1]);
        assertEquals(0, webport.getIntValue("code"));
        // The home link carries no context prefix.
        assertEquals("/monitor/eye/", webport.getJSONObject("data").getString("homeUrl"));
        assertEquals(String.valueOf(EyeTestSupport.port()), webport.getJSONObject("data").getString("webPort"));
        assertEquals("8080", webport.getJSONObject("data").getString("jettyWebPort"));

        JSONObject appinfo = JSON.parseObject(EyeTestSupport.get("appinfo")[1]);
        assertEquals(0, appinfo.getIntValue("code"));
        assertEquals("demo", appinfo.getJSONObject("data").getString("clusterName"));
        assertEquals("fi", appinfo.getJSONObject("data").getJSONArray("appNameList").getJSONObject(0).getString("appName"));
    }

    @Test
    public void aStartOnAPortInUseIsNoStart() {
        // The monitor started in the class setup already holds the port in EYE_HTTP_PORT, so this
        // service cannot start; the test relies on that setup having run first.
        EyeServerService service = new EyeServerService();
        service.start();
        assertFalse(service.isStarted());
    }
}
