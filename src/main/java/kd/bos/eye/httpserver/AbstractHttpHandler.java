package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the monitor's handlers: runs handle0 and answers 500 with the stack trace when it fails.
 */
public abstract class AbstractHttpHandler implements HttpHandler {
    private static final Log log = LogFactory.getLog(AbstractHttpHandler.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handle0(exchange);
        } catch (Throwable e) {
            log.error("handle " + exchange.getRequestURI() + " error", e);
            write(ExceptionHandler.getExceptionStackTrace(e), "text/plain; charset=UTF-8", 500, exchange);
        } finally {
            exchange.close();
        }
    }

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    private void write(String body, String contentType, int status, HttpExchange exchange) throws IOException {
        if (exchange.getResponseCode() != -1) {
            // answered already: EyeProxyHandler writes its (empty) page after process has replied
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        write(json, "application/json; charset=UTF-8", 200, exchange);
    }

    protected void writeHtml(String html, HttpExchange exchange) throws IOException {
        write(html, "text/html; charset=UTF-8", 200, exchange);
    }

    /**
     * Escapes the markup characters of a JSON reply as JSON unicode escapes, so its data stays the same.
     */
    protected String cleanXSSResponse(String response) {
        return response.replace("<", "\\u003c").replace(">", "\\u003e");
    }

    /**
     * The query's parameters; with decode the raw values are URL-decoded one by one, so an encoded
     * "&" stays inside its value.
     */
    protected Map<String, String> getParams(HttpExchange exchange, boolean decode) {
        if (!decode) {
            return EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery()).entrySet()) {
            try {
                params.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return params;
    }
}
