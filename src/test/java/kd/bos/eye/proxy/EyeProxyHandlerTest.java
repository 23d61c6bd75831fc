/*
 * Starts a local HttpServer on a free loopback port that echoes the method, query, proxy header
 * and body of each request under /monitor/goldeye/. It then sends proxy?url=... requests through
 * EyeTestSupport and reads back the echo. The echo shows what the proxy forwarded: the query with
 * proxyurl added, the proxy header, and a PUT arriving as POST. Other tests check refusals: a
 * request with no headers, a wrong scheme, path or host, and a pauseService target that never
 * answers.
 */
package kd.bos.eye.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.EyeTestSupport;

public class EyeProxyHandlerTest {
    /**
     * Echo server shared by all tests; created once in start and stopped in stop.
     */
    private static HttpServer target;
    /**
     * URL of the echo context, ending in a slash so tests append the endpoint name.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // Port 0 lets the system pick a free port; the port actually bound is read back from
        // getAddress when base is built.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/monitor/goldeye/", exchange -> {
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("query", exchange.getRequestURI().getQuery());
            echo.put("proxyHeader", exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY));
            // Reads the whole request body as UTF-8 so the test can compare it with what it sent.
            echo.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            byte[] bytes = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the string length, since the two differ for
            // non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        target.start();
        base = "http://127.0.0.1:" + target.getAddress().getPort() + "/monitor/goldeye/";
    }

    @AfterClass
    public static void stop() {
        target.stop(0);
    }

    /**
     * Encodes the target URL so its own ? and & stay inside the url parameter instead of becoming
     * parameters of the proxy request.
     */
    private static String proxy(String url) throws Exception {
        return "proxy?url=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void forwardsGetAndPostToARegisteredHost() throws Exception {
        JSONObject got = JSON.parseObject(EyeTestSupport.get(proxy(base + "metric?a=1"))[1]);
        assertEquals("GET", got.getString("method"));
        // The forwarded query keeps the caller's a=1 first and has proxyurl appended; startsWith
        // allows more to follow, and the message argument prints the actual query on failure.
        assertTrue(got.getString("query"), got.getString("query").startsWith("a=1&proxyurl=/monitor/eye/proxy"));
        assertEquals(EyeProxyHandler.PROXY_HEADER_VALUE, got.getString("proxyHeader"));

        // A PUT with a JSON body and admin authorization reaches the target as POST with the body
        // unchanged, angle brackets included.
        JSONObject posted = JSON.parseObject(EyeTestSupport.request("PUT", proxy(base + "datasource"), "{\"x\":\"<b>\"}",
                Collections.singletonMap("Authorization", EyeTestSupport.adminAuth()))[1]);
        assertEquals("POST", posted.getString("method"));
        assertEquals("{\"x\":\"<b>\"}", posted.getString("body"));
    }

    @Test
    public void rejectsNonAdminsAndTargetsOutsideRegisteredMonitors() throws Exception {
        // Sent with no headers at all, so no admin authorization reaches the proxy, and it answers
        // code -1 with "No permission".
        JSONObject anonymous = JSON.parseObject(EyeTestSupport.request("GET", proxy(base + "metric"), null, null)[1]);
        assertEquals(-1, anonymous.getIntValue("code"));
        assertEquals("No permission", anonymous.getString("msg"));

        String port = String.valueOf(target.getAddress().getPort());
        // Each row is a target URL and the start of the expected refusal: https and a path outside
        // /monitor/goldeye/ report IP null, while the hostname localhost is named as written
        // rather than resolved.
        String[][] cases = {
                {"https://127.0.0.1:" + port + "/monitor/goldeye/metric", "当前IP[null]"},
                {"http://127.0.0.1:" + port + "/other/metric", "当前IP[null]"},
                {"http://localhost:" + port + "/monitor/goldeye/metric", "当前IP[localhost]"},
        };
        for (String[] c : cases) {
            JSONObject r = JSON.parseObject(EyeTestSupport.get(proxy(c[0]))[1]);
            assertEquals(-1, r.getIntValue("code"));
            assertTrue(r.getString("msg"), r.getString("msg").startsWith(c[1]));
        }
    }

    @Test
    public void silentPauseServiceTargetIsUnregistered() throws Exception {
        String url = "http://127.0.0.9:" + EyeTestSupport.freePort() + "/monitor/goldeye/pauseService";
        JSONObject paused = JSON.parseObject(EyeTestSupport.get(proxy(url))[1]);
        assertEquals("The target server is not responding,and forcePaused success", paused.getString("data"));

        JSONObject again = JSON.parseObject(EyeTestSupport.get(proxy(url))[1]);
        assertEquals(-1, again.getIntValue("code"));
        assertTrue(again.getString("msg").startsWith("当前IP[127.0.0.9]"));
    }
}
