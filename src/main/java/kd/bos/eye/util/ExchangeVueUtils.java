package kd.bos.eye.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Reads what the pages post: a JSON body as an object, or the parameters of the query and the body.
 */
public class ExchangeVueUtils {

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * An empty body gives null.
     */
    public static <T> T parseJsonFromPost(HttpExchange exchange, Class<T> clazz) throws IOException {
        String body = readBody(exchange);
        return StringUtils.isBlank(body) ? null : JSONUtils.cast(body, clazz);
    }

    public static Object parsePostJson(HttpExchange exchange, Class<?> clazz) throws IOException {
        return parseJsonFromPost(exchange, clazz);
    }

    /**
     * The query's parameters, then those of a JSON object or form body, which win.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> parseParameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>(EyeUriQuery.toMap(exchange.getRequestURI().getQuery()));
        String body = readBody(exchange).trim();
        if (body.startsWith("{")) {
            Map<String, Object> json = JSONUtils.cast(body, Map.class);
            json.forEach((k, v) -> params.put(k, v == null ? null : String.valueOf(v)));
        } else if (!body.isEmpty()) {
            for (Map.Entry<String, String> e : EyeUriQuery.toMap(body).entrySet()) {
                params.put(e.getKey(), java.net.URLDecoder.decode(e.getValue(), "UTF-8"));
            }
        }
        return params;
    }
}
