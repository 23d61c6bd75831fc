/*
 * Merges Prometheus metrics from all cluster nodes into one plain-text response. After the
 * Authorization header is checked, this node's text from PrometheusMetricsUtils is placed first.
 * Every other node's prometheusmetrics endpoint is then queried in parallel on a shared two-thread
 * pool, using the same header, and each accepted body is appended. The request thread waits on a
 * latch until every peer task ends, then writes the whole string at once. Peers that fail with an
 * IOException, or whose body begins with "access denied", are left out.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ClusterMetricsHandler implements HttpHandler {

    /**
     * Shared by all requests, so at most two peer fetches run at once across the whole server; the
     * rest queue.
     */
    private final static ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);

    /**
     * Milliseconds, applied to getting a connection, connecting, and waiting between reads.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;

    private static final Log logger = LogFactory.getLog(ClusterMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        try {
            if (auth(httpExchange)) {
                String metrics = collectAllNodesMetrics(getAuth(httpExchange));
                writeData(metrics, httpExchange);
            } else {
                writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    /**
     * Sends the whole body as one fixed-length UTF-8 response, with status 200 even for refusals.
     */
    protected void writeData(String body, HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * For example, "Basic " followed by Base64 of "user:pw" gives account user and secret pw. The
     * secret is passed through Encrypters.decode before the check.
     */
    private boolean auth(HttpExchange httpExchange) {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        if (authorization == null)
            throw new IllegalArgumentException("authorization information can not be null.");

        String auth = authorization.get(0);

        if (auth.startsWith("Bearer ")) {
            auth = auth.substring(7);
            if (auth.startsWith("123456"))
                auth = auth.substring(6);
        } else if (auth.startsWith("Basic ")) {
            auth = auth.substring(6);
            if (auth.startsWith("123456"))
                auth = auth.substring(6);
        } else {
            auth = auth.substring(6);
        }

        String userPass = new String(Base64.getDecoder().decode(auth));
        int colonIndex = userPass.indexOf(":");
        String account = userPass.substring(0, colonIndex);
        String secret = userPass.substring(colonIndex + 1);

        return HealthCheckConfig.checkAuth(account, Encrypters.decode(secret));
    }

    /**
     * Returns the raw first header value so it can be forwarded unchanged to peers.
     */
    private String getAuth(HttpExchange httpExchange) {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        if (authorization == null)
            throw new IllegalArgumentException("authorization information can not be null.");
        return authorization.get(0);
    }

    private String collectAllNodesMetrics(String auth) {
        List<NodeInfo> sortedNodeInfos = ClusterUtils.getSortedNodeInfos().stream()
                .filter(node -> !node.getInstanceId().equals(Instance.getInstanceId()))
                .collect(Collectors.toList());
        // One count per peer, and each task counts down in finally, so await returns once all
        // peers have succeeded or failed. With no peers the count is 0 and await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(sortedNodeInfos.size());
        // appended from several pool threads at once
        StringBuffer metrics = new StringBuffer(PrometheusMetricsUtils.getPrometheusMetricsText());

        for (NodeInfo nodeInfo : sortedNodeInfos) {
            EXECUTOR_SERVICE.submit(new Thread(() -> {
                HashMap<String, String> header = new HashMap<>();
                header.put("Authorization", auth);
                String url = "http://" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort() + "/monitor/eye/prometheusmetrics";
                try {
                    String result = getMetricsByHttp(url, header, CONNECTION_TIMEOUT, READ_TIMEOUT);
                    // A peer that rejects the forwarded credentials still answers 200, so this
                    // prefix test is how its refusal text is kept out of the merge.
                    if (!result.startsWith("access denied"))
                        metrics.append(result);
                } catch (IOException e) {
                    logger.error("collect prometheus metrics on " + nodeInfo.getHostIp() + " failed. ERROR_INFO: ", e);
                } finally {
                    countDownLatch.countDown();
                }
            }, "Monitor-CollectPrometheusMetrics"));
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("Thread of prometheus metrics is interrupted.", e);
        }
        return metrics.toString();
    }

    /**
     * Builds a new client per call and closes it on return. The body is read fully into a string
     * first, so nothing is read after the close.
     */
    private String getMetricsByHttp(String url, Map<String, String> headers, int connectionTimeout, int readTimeout) throws IOException {
        try (final CloseableHttpClient client = HttpClientBuilder
                .create()
                .useSystemProperties()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectionRequestTimeout(connectionTimeout)
                                .setConnectTimeout(connectionTimeout)
                                .setSocketTimeout(readTimeout)
                                .build())
                .build()) {
            HttpGet httpGet = new HttpGet(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpGet.setHeader(entry.getKey(), entry.getValue());
            }
            HttpResponse response = client.execute(httpGet);
            return EntityUtils.toString(response.getEntity());
        }
    }
}
