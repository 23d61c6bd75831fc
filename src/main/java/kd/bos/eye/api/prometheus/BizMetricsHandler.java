/*
 * Serves this node's own Prometheus metrics. Once the Authorization header passes
 * BizMetricsService.auth, the default CollectorRegistry is written in text format 0.0.4. The
 * output is gzip-compressed when the client accepts gzip and monitor.biz.compression.disable is
 * not "true". Refusals and errors are answered with a 200 plain-text message.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsHandler implements HttpHandler {
    private static final Log logger = LogFactory.getLog(BizMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // A missing header makes auth throw IllegalArgumentException, which becomes an
        // access-denied message. Any other exception is reported by its message.
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        try {
            if (BizMetricsService.auth(authorization))
                writeDataInner(httpExchange);
            else {
                writeDataInner(httpExchange, "Access denied: auth failed.");
            }
        } catch (IllegalArgumentException e) {
            writeDataInner(httpExchange, "Access denied: auth failed." + e.getMessage());
        } catch (Exception e) {
            writeDataInner(httpExchange, "An error occurred: " + e.getMessage());
        }
    }

    /**
     * Writes the message with its exact byte length and closes the exchange in every case.
     */
    private void writeDataInner(HttpExchange exchange, String response) throws IOException {
        try {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void writeDataInner(HttpExchange exchange) throws IOException {
        boolean useGzip = BizMetricsService.isAcceptGzip(exchange)
                && !Boolean.getBoolean("monitor.biz.compression.disable");

        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");
        // The 200 status is sent before any sample is serialized. A failure while writing can
        // therefore only be logged, not reported as an error status.
        exchange.sendResponseHeaders(200, 0);

        // Closing the writer first flushes all text into the gzip stream before that stream writes
        // its trailer.
        try (final OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
             final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {

            TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
        } catch (Exception e) {
            logger.warn("An error occurred when write response", e);
        } finally {
            exchange.close();
        }

    }
}
