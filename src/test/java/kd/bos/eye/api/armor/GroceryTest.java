/*
 * Tests two Grocery helpers: the set of application names reported by the started test nodes, and
 * httpPost in both its map form and its string form. A local HTTP server echoes the request path,
 * Content-Type, proxy header and body joined by '|', so each post is checked against one string.
 */
package kd.bos.eye.api.armor;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.proxy.EyeProxyHandler;

import org.junit.Test;

public class GroceryTest {

    @Test
    public void appNamesOfTheNodes() throws Exception {
        EyeTestSupport.start();
        assertEquals(new HashSet<>(Arrays.asList("mservice-web", "fi")), Grocery.getAppNames());
    }

    @Test
    public void bothPostForms() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // Reads byte by byte until -1 so the whole body is echoed.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
            }
            byte[] out = (exchange.getRequestURI().getPath() + '|' + exchange.getRequestHeaders().getFirst("Content-Type") + '|'
                    + exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY) + '|' + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("a", "1");
            params.put("b", "x y");
            // The map form sends a form-encoded body in insertion order, with the space in 'x y'
            // encoded as '+'; no proxy header is sent, which shows as null.
            assertEquals("/setRules|application/x-www-form-urlencoded|null|a=1&b=x+y", Grocery.httpPost("127.0.0.1", port, params, Grocery.SET_RULES_PATH));
            // The cast picks the map overload; a null map sends no body and no Content-Type.
            assertEquals("/getRules|null|null|", Grocery.httpPost("127.0.0.1", port, (Map<String, String>) null, Grocery.GET_RULES_PATH));
            // The string form sends the JSON as the body with Content-Type application/json and
            // adds the proxy header.
            assertEquals("/getRules|application/json|" + EyeProxyHandler.PROXY_HEADER_VALUE + "|{\"k\":\"v\"}",
                    Grocery.httpPost("127.0.0.1", port, "{\"k\":\"v\"}", Grocery.GET_RULES_PATH));
        } finally {
            server.stop(0);
        }
    }
}
