/*
 * Shared helpers for the business metrics handlers: writing the default registry in Prometheus
 * text form, testing whether a request accepts gzip, and checking the Authorization header against
 * the health-check account.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsService {

    private static final Log logger = LogFactory.getLog(BizMetricsService.class);

    /**
     * The given stream is closed through the writer. An IOException is logged, not rethrown, so
     * the caller keeps whatever was written.
     */
    static void getMetrics(OutputStream outputStream) {
        try (Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
        } catch (IOException e) {
            logger.error("get biz prometheus metrics on local node failed", e);
        }
    }

    public static boolean isAcceptGzip(HttpExchange exchange) {
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // A plain substring test, so any header value containing "gzip" counts.
        return acceptEncoding != null && acceptEncoding.contains("gzip");
    }

    /**
     * Throws IllegalArgumentException when the header is absent; only the first header value is
     * used.
     */
    public static boolean auth(List<String> authorization) {
        if (authorization == null)
            throw new IllegalArgumentException("authorization information can not be null.");

        String auth = authorization.get(0);

        // The scheme word is cut, then an optional fixed leading marker. A value with neither
        // known scheme still loses its first six characters.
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

        // What remains must be Base64 of account:secret, split at the first colon, so the secret
        // may itself contain colons. Bad Base64 throws IllegalArgumentException, which the
        // handlers turn into an access-denied reply.
        String userPass = new String(Base64.getDecoder().decode(auth));
        int colonIndex = userPass.indexOf(":");
        String account = userPass.substring(0, colonIndex);
        String secret = userPass.substring(colonIndex + 1);

        return HealthCheckConfig.checkAuth(account, Encrypters.decode(secret));
    }
}
