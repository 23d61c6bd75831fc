/*
 * Serves this node's Prometheus metrics text from PrometheusMetricsUtils to callers whose
 * Authorization header passes the health-check account check. Refusals are sent as 200 responses
 * whose text starts with "access denied".
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.HealthCheckConfig;

public class MetricsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        try {
            if (auth(httpExchange)) {
                writeData(PrometheusMetricsUtils.getPrometheusMetricsText(), httpExchange);
            } else {
                writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    /**
     * One fixed-length UTF-8 body per request, status 200 whatever the outcome.
     */
    protected void writeData(String body, HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Throws IllegalArgumentException when the header is absent, and Base64 decoding does the same
     * on malformed input; handle reports both as access denied. Example: "Basic " plus Base64 of
     * "user:pw" yields account user and secret pw.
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
            // With any other scheme the first six characters are dropped regardless of their
            // content.
            auth = auth.substring(6);
        }

        String userPass = new String(Base64.getDecoder().decode(auth));
        int colonIndex = userPass.indexOf(":");
        String account = userPass.substring(0, colonIndex);
        String secret = userPass.substring(colonIndex + 1);

        // The secret is passed through Encrypters.decode before being checked with the account.
        return HealthCheckConfig.checkAuth(account, Encrypters.decode(secret));
    }
}
