/*
 * Tests the Prometheus endpoints of the monitor: per-node gauges, the cluster join of every
 * reachable node, business metrics from the client's default registry, and credential checks.
 * Setup adds report, slow-log and alarm records to HostState and to the alarm table. It serves
 * web-2 from an in-process HttpServer with MetricsHandler and BizMetricsHandler and points fi-1 at
 * an unused port. tearDown removes every record kept in added and restores the node ports and
 * system properties. The asserted gauge values follow from these records, as traced at the
 * assertions.
 */
package kd.bos.eye.api.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.prometheus.client.Counter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.EyeTestSupport;
import kd.bos.government.storage.Storage;
import kd.bos.launcher.HostState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PrometheusMetricsTest {

    /**
     * Label set on each series of this node in exposition form, trailing comma included; the tests
     * match it literally.
     */
    private static final String LABELS = "{appName=\"mservice-web\",instanceId=\"web-1\",ip=\"127.0.0.1\",}";
    private static HttpServer secondNode;
    /**
     * Original monitorPort per rewritten node id, restored in tearDown.
     */
    private static final Map<String, String> ports = new HashMap<>();
    /**
     * Every record pushed into HostState, so tearDown removes exactly those.
     */
    private static final List<JSONObject> added = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        EyeTestSupport.start();
        System.setProperty("gov.reporter.apimetric.interval", "0");
        System.setProperty("gov.reporter.alarmmetric.enable", "true");
        // Records are added only once the qps gauge exists.
        EyeTestSupport.waitUntil(() -> PrometheusMetricsUtils.getGaugeValues().containsKey("kd.metrics.api.qps"));
        record(Storage.REPORTS, "ip", "127.0.0.1", "resource", "/api/a", "count", 200, "rt", 15);
        record(Storage.REPORTS, "ip", "127.0.0.1", "resource", "/api/b", "count", 40, "rt", 45);
        record(Storage.REPORTS, "ip", "10.0.0.2", "count", 1000, "rt", 1000);
        record(Storage.REPORTS, "ip", "127.0.0.1", "count", 500, "rt", 500, "time", System.currentTimeMillis() - 60000);
        for (String ip : new String[]{"127.0.0.1", "127.0.0.1", "10.0.0.2"}) {
            record(Storage.LOGS, "ip", ip, "className", "kd.bos.slowlog.SlowLogger", "slowQueryType", "SlowLogger-JDBC");
        }
        // Two of the three SlowLogger JDBC logs are from this ip, giving the sql count of 2; this
        // log from another class is not counted.
        record(Storage.LOGS, "ip", "127.0.0.1", "className", "kd.bos.Other", "slowQueryType", "SlowLogger-JDBC");
        // Two ALARM SERIOUS rows on web-1 give the serious count of 2; the RECOVERED row and the
        // LOW alarm on web-2 add nothing for this node.
        String[][] rows = {{"ALARM", "SERIOUS", "web-1"}, {"ALARM", "SERIOUS", "web-1"}, {"RECOVERED", "SERIOUS", "web-1"}, {"ALARM", "LOW", "web-2"}};
        for (int i = 0; i < rows.length; i++) {
            EyeTestSupport.update("insert into t_monitor_alarm_record(fid,fname,fstate,flevel,fip,fcontent,fcreatetime) values(?,?,?,?,?,?,?)",
                    "pm-" + i, "cpu", rows[i][0], rows[i][1], rows[i][2], "cpu high", new Timestamp(System.currentTimeMillis()));
        }
        // web-2 is a second monitor serving the first commit's handlers; fi-1 is down.
        int port = EyeTestSupport.freePort();
        secondNode = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // web-2 answers with the same handler classes at the same paths, so its reply repeats this
        // node's lines.
        secondNode.createContext("/monitor/eye/prometheusmetrics", new MetricsHandler());
        secondNode.createContext("/monitor/eye/biz/prometheusmetrics", new BizMetricsHandler());
        secondNode.start();
        for (Object node : HostState.array("nodes")) {
            JSONObject n = (JSONObject) node;
            String id = n.getString("instanceId");
            if ("web-2".equals(id) || "fi-1".equals(id)) {
                ports.put(id, n.getString("monitorPort"));
                // web-2 gets the in-process server's port, and fi-1 a free port with no listener.
                n.put("monitorPort", String.valueOf("web-2".equals(id) ? port : EyeTestSupport.freePort()));
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (secondNode != null) {
            secondNode.stop(0);
        }
        for (Object node : HostState.array("nodes")) {
            JSONObject n = (JSONObject) node;
            if (ports.containsKey(n.getString("instanceId"))) {
                n.put("monitorPort", ports.get(n.getString("instanceId")));
            }
        }
        HostState.array(Storage.REPORTS).removeAll(added);
        HostState.array(Storage.LOGS).removeAll(added);
        EyeTestSupport.update("delete from t_monitor_alarm_record where fid like 'pm-%'");
        System.clearProperty("gov.reporter.apimetric.interval");
        System.clearProperty("gov.reporter.alarmmetric.enable");
    }

    /**
     * Stamps the current time first and then applies the key-value pairs in order, so a later time
     * key overrides the stamp, as the minute-old record does. The arguments must come in pairs.
     */
    private static void record(String key, Object... keyValues) {
        JSONObject record = new JSONObject();
        record.put("time", System.currentTimeMillis());
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put((String) keyValues[i], keyValues[i + 1]);
        }
        added.add(record);
        HostState.array(key).add(record);
    }

    @Test
    public void metricsAnswersTheGaugesOfThisNode() throws IOException {
        // the secret may come encoded
        String auth = EyeTestSupport.basicAuth("admin", Encrypters.encode("admin123"));
        String text = EyeTestSupport.request("GET", "prometheusmetrics", null, Collections.singletonMap("Authorization", auth))[1];
        assertTrue(text, text.contains("# TYPE kd_metrics_api_totalRequest gauge"));
        // 240 = 200 + 40 requests, 4800 = 200×15 + 40×45 ms, and the average 20 = 4800 / 240.
        assertTrue(text, text.contains("kd_metrics_api_totalRequest" + LABELS + " 240.0"));
        assertTrue(text, text.contains("kd_metrics_api_totalRt" + LABELS + " 4800.0"));
        assertTrue(text, text.contains("kd_metrics_api_avgRt" + LABELS + " 20.0"));
        assertTrue(text, text.contains("kd_metrics_api_qps" + LABELS + " 20.0"));
        assertTrue(text, text.contains("kd_metrics_slowQuery_count_sql" + LABELS + " 2.0"));
        assertTrue(text, text.contains("kd_metrics_slowQuery_count_web" + LABELS + " 0.0"));
        assertTrue(text, text.contains("kd_metrics_alarm_count_serious" + LABELS + " 2.0"));
        assertTrue(text, text.contains("kd_metrics_alarm_count_low" + LABELS + " 0.0"));
    }

    @Test
    public void wrongOrMissingCredentialsAreDenied() throws IOException {
        Map<String, String> wrong = Collections.singletonMap("Authorization", EyeTestSupport.basicAuth("admin", "nope"));
        // The two endpoint families word the denial differently, lower-case and capital A, and the
        // messages are matched exactly.
        assertEquals("access denied: auth failed.", EyeTestSupport.request("GET", "prometheusmetrics", null, wrong)[1]);
        assertEquals("access denied: auth failed.", EyeTestSupport.request("GET", "clusterprometheusmetrics", null, wrong)[1]);
        assertEquals("access denied: authorization information can not be null.",
                EyeTestSupport.request("GET", "prometheusmetrics", null, null)[1]);
        assertEquals("Access denied: auth failed.", EyeTestSupport.request("GET", "biz/prometheusmetrics", null, wrong)[1]);
        assertEquals("Access denied: auth failed.", EyeTestSupport.request("GET", "biz/clusterprometheusmetrics", null, wrong)[1]);
    }

    @Test
    public void clusterMetricsJoinsEveryReachableNode() throws IOException {
        String text = EyeTestSupport.get("clusterprometheusmetrics")[1];
        // This node and web-2 each give one matching line and fi-1 gives none, so the count is 2.
        assertEquals(text, 2, count(text, "kd_metrics_api_totalRequest" + LABELS + " 240.0"));
    }

    @Test
    public void bizMetricsServeTheDefaultRegistry() throws IOException {
        // A counter raised by 3 in the default registry must appear in the biz output; it is
        // unregistered in finally so other tests do not see it.
        Counter counter = Counter.build("eye_test_orders_total", "orders").register();
        counter.inc(3);
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", EyeTestSupport.adminAuth());
            headers.put("Accept-Encoding", "gzip");
            String local = gunzip("biz/prometheusmetrics", headers);
            assertTrue(local, local.contains("eye_test_orders_total 3.0"));
            // The cluster reply holds the counter line once per reachable node.
            String cluster = gunzip("biz/clusterprometheusmetrics", headers);
            assertEquals(cluster, 2, count(cluster, "eye_test_orders_total 3.0"));
        } finally {
            io.prometheus.client.CollectorRegistry.defaultRegistry.unregister(counter);
        }
    }

    /**
     * Counts occurrences, overlapping ones included, by restarting each search one character after
     * the last hit; the result is 0 when there are none.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private static String gunzip(String path, Map<String, String> headers) throws IOException {
        // Opens the connection directly so the raw stream can be unzipped; the Content-Encoding
        // header must say gzip before the body is read.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + EyeTestSupport.port() + "/monitor/eye/" + path).openConnection();
        headers.forEach(conn::setRequestProperty);
        assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(conn.getInputStream())) {
            byte[] buf = new byte[8192];
            // The loop stops at end of stream, when read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
