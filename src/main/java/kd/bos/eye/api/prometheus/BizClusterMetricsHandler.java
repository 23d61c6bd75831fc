/*
 * Merges business metrics from the whole cluster into one Prometheus text response. Once the
 * Authorization header passes BizMetricsService.auth, this node's registry output is written to a
 * new temp file. Each other node's business metrics endpoint is then fetched in turn with the same
 * header, and each body is appended to that file. Finally the file is streamed back,
 * gzip-compressed when the client accepts gzip and the disable property is not set. A node that
 * fails to answer is logged and skipped, so the reply still holds whatever was collected.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class BizClusterMetricsHandler implements HttpHandler {

    /**
     * Merged output files go under the JVM's temp directory.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Timeouts in milliseconds for calls to peer nodes: 1000 ms each for getting a connection,
     * connecting, and waiting between reads.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;

    private static final Log logger = LogFactory.getLog(BizClusterMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // A missing header makes auth throw IllegalArgumentException. A refusal and every other
        // exception all end as a 200 plain-text message, never as an error status.
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        try {
            if (BizMetricsService.auth(authorization))
                writeData(httpExchange);
            else {
                writeData(httpExchange, "Access denied: auth failed.");
            }
        } catch (IllegalArgumentException e) {
            writeData(httpExchange, "Access denied: auth failed." + e.getMessage());
        } catch (Exception e) {
            writeData(httpExchange, "An error occurred: " + e.getMessage());
        }
    }

    /**
     * Sends a fixed text body with its exact byte length, and closes the exchange even if the
     * write throws.
     */
    private void writeData(HttpExchange exchange, String response) throws IOException {
        try {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void writeData(HttpExchange exchange) throws IOException {
        // The raw header value is read again so it can be forwarded unchanged to peers; auth has
        // already ensured the header is present.
        String authorization = exchange.getRequestHeaders().get("Authorization").get(0);

        // Both must hold: the client's Accept-Encoding mentions gzip, and the system property
        // monitor.biz.compression.disable is not "true".
        boolean useGzip = BizMetricsService.isAcceptGzip(exchange)
                && !Boolean.getBoolean("monitor.biz.compression.disable");

        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
            exchange.getResponseHeaders().set("Transfer-Encoding", "chunked");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");

        try (final InputStream in = collectAllNodesMetrics(authorization)) {
            // Length 0 selects chunked streaming, because the merged size is only known while
            // copying. These headers go out only after the file is built, so a failure during
            // collection leaves them unsent.
            exchange.sendResponseHeaders(200, 0);
            // Closing the GZIP stream writes its trailer. The try-with-resources ensures that
            // happens before the exchange is closed.
            try (final OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                IOUtils.copy(in, out);
            }
        } catch (Exception e) {
            // If the 200 headers were already sent, the status can no longer change, so the client
            // only sees a cut-off body and the error is just logged.
            logger.warn("An error occurred when write response", e);
            if (exchange.getResponseCode() == -1) {
                // nothing was sent yet, so the client gets the failure as a status
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private InputStream collectAllNodesMetrics(String auth) throws IOException {
        // Peers are all sorted nodes except this instance, whose metrics are written locally
        // instead of fetched over HTTP.
        List<NodeInfo> sortedNodeInfos = ClusterUtils.getSortedNodeInfos().stream().
                filter(node -> !node.getInstanceId().equals(Instance.getInstanceId()))
                .collect(Collectors.toList());

        // Dashes are stripped from a random UUID so concurrent requests each get their own file.
        String path = FileUtils.checkFileUrl(TEMP_DIR + "/BIZMETRICS" + UUID.randomUUID().toString().replace("-", ""));
        // Removal of the file is scheduled after 2 * 60 * 1000 = 120000 ms, independent of whether
        // the response was read.
        FileTimeoutUtil.removeFile(path, null, 2 * 60 * 1000L);

        // Local samples come first, in a newly created file. getMetrics closes this stream through
        // its writer, so the later append opens find the local text complete.
        BizMetricsService.getMetrics(Files.newOutputStream(Paths.get(path)));

        for (NodeInfo nodeInfo : sortedNodeInfos) {
            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", auth);
            // The client built by getHttpClient decodes gzip content by default, so the bytes
            // appended to the file are plain text.
            header.put("Accept-Encoding", "gzip");

            String url = "http://" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort() + "/monitor/eye/biz/prometheusmetrics";
            // A fresh client per node, and the file reopened with append=true, so each peer's body
            // lands after the previous one in sorted order.
            try (final CloseableHttpClient client = getHttpClient();
                 FileOutputStream out = new FileOutputStream(path, true)) {

                IOUtils.copy(getMetricsByHttp(client, url, header), out);
            } catch (IOException e) {
                logger.error("collect biz prometheus metrics on " + nodeInfo.getHostIp() + " failed.", e);
            }
        }

        // The caller owns and closes this stream; writeData does it with try-with-resources.
        return Files.newInputStream(Paths.get(path));
    }

    /**
     * Copies every given header onto the GET and returns the entity stream unread. The client must
     * therefore stay open until the caller has copied it.
     */
    private InputStream getMetricsByHttp(final CloseableHttpClient client, final String url, final Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpGet.setHeader(entry.getKey(), entry.getValue());
        }
        HttpResponse response = client.execute(httpGet);
        return response.getEntity().getContent();
    }

    /**
     * useSystemProperties lets JVM-wide proxy and SSL settings apply to these calls.
     */
    private CloseableHttpClient getHttpClient() {
        return HttpClientBuilder
                .create()
                .useSystemProperties()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                                .setConnectTimeout(CONNECTION_TIMEOUT)
                                .setSocketTimeout(READ_TIMEOUT)
                                .build())
                .build();
    }
}
