/*
 * Starts a local HTTP server as the monitored target and checks the eye's algoxfp forwarding and
 * algox page handlers against it. The server echoes the request path as JSON. For paths ending in
 * /systemproperties it instead reports a flydb.service property built from the mutable services
 * field, which the tests change to switch the page title. The algox.monitorurl.default property
 * points forwarding at the server's /flink prefix.
 */
package kd.bos.eye.api.algox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.EyeTestSupport;

public class FlinkHandlersTest {
    private static HttpServer target;
    private static String hostPort;
    /**
     * Volatile because the server's handler thread reads it while the tests write it.
     */
    private static volatile String services = "flydb-server, algox";

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // Port 0 lets the system pick a free port. The real port is read after start into
        // hostPort.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/systemproperties")
                    ? "{\"data\":[{\"key\":\"flydb.service\",\"value\":\"" + services + "\"}]}"
                    : "{\"path\":\"" + path + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        target.start();
        hostPort = "127.0.0.1:" + target.getAddress().getPort();
        System.setProperty("algox.monitorurl.default", "http://" + hostPort + "/flink");
    }

    @AfterClass
    public static void stop() {
        target.stop(0);
    }

    @Test
    public void algoxfpForwardsToTheRegionMonitor() throws Exception {
        // The path after algoxfp is appended to the /flink prefix of the default monitor URL.
        String[] r = EyeTestSupport.get("algoxfp/jobs/overview");
        assertEquals("200", r[0]);
        assertEquals("{\"path\":\"/flink/jobs/overview\"}", r[1]);
    }

    @Test
    public void pageIsTitledByTheTargetsFlydbServices() throws Exception {
        // The server parameter names the target through the algoxfp forwarding path, and the page
        // answers with status 202.
        String server = "/monitor/eye/algoxfp/abc/" + hostPort + "/monitor/goldeye";
        String[] r = EyeTestSupport.get("algox/?server=" + server);
        assertEquals("202", r[0]);
        // When the target's services include flydb-server the page is titled SuperQuery Monitor,
        // and the server path is rewritten relative to the page as ../algoxfp/...
        assertTrue(r[1], r[1].contains("<title>SuperQuery Monitor</title>"));
        assertTrue(r[1], r[1].contains("\"../algoxfp/abc/" + hostPort + "/monitor/goldeye\""));

        // Without flydb-server in the services the title becomes AlgoX Monitor. An unknown static
        // file gives 404.
        services = "algox-worker";
        r = EyeTestSupport.get("algox/i.html?server=" + server);
        assertTrue(r[1], r[1].contains("<title>AlgoX Monitor</title>"));
        assertEquals("404", EyeTestSupport.get("algox/missing.js")[0]);
    }

    @Test
    public void pageAsksOnlyClusterNodesAndEscapesTheServer() throws Exception {
        services = "flydb-server";
        // localhost reaches the target, but it is no node of the cluster
        String[] r = EyeTestSupport.get("algox/?server=/monitor/eye/algoxfp/abc/localhost:" + target.getAddress().getPort() + "/monitor/goldeye");
        assertTrue(r[1], r[1].contains("<title>AlgoX Monitor</title>"));

        // The URL-encoded quote and angle brackets must come back as HTML entities inside the
        // data-server attribute, never as a literal script tag.
        r = EyeTestSupport.get("algox/?server=/eye/x%22%3E%3Cscript%3Ealert(1)%3C/script%3E");
        assertTrue(r[1], r[1].contains("data-server=\"../x&quot;&gt;&lt;script&gt;alert(1)&lt;/script&gt;\""));
        assertFalse(r[1], r[1].contains("<script>alert"));
    }
}
