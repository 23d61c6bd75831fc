/*
 * Serves the trace UI's static files from the classpath. The part of the request path after the
 * context is resolved under the configured resource path, given a content type by its extension
 * and streamed back. For index.html, the {baseUrl} placeholder is filled with the home URL's path,
 * so the page can build its links relative to where the console is mounted.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.EyeUrlUtils;

public class TraceResourceHandler extends AbstractHttpHandler {

    private static final String HEADER = "Content-Type";
    /**
     * Classpath prefix that request paths are appended to when loading resources.
     */
    private final String path;
    private String context;

    public TraceResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        final Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String reqPath = uri.getPath();
        // Strips everything up to and including the context, so with context /trace a path
        // /x/trace/app.js becomes /app.js.
        int pos = reqPath.indexOf(context);
        reqPath = reqPath.substring(pos+context.length());

        if (!reqPath.startsWith("/")) reqPath = "/" + reqPath;
        // A bare slash maps to the index page.
        if ("/".equals(reqPath)) reqPath = "/index.html";

        try (
            InputStream in = MetricApiHandler.class.getResourceAsStream(path + reqPath);
            OutputStream os = exchange.getResponseBody();
        ) {
            if (in == null) {
                exchange.sendResponseHeaders(404, 0);
                exchange.close();
            } else {
                // Other extensions get no Content-Type header.
                if (reqPath.endsWith(".js")) {
                    exchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
                } else if (reqPath.endsWith(".css")) {
                    exchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
                } else if (reqPath.endsWith(".html")) {
                    exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
                } else if (reqPath.endsWith(".json")) {
                    exchange.getResponseHeaders().set(HEADER, "application/json; charset=UTF-8");
                } else if (reqPath.endsWith(".properties")) {
                    exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
                }
                String baseUrl = EyeUrlUtils.getHomeUrl(exchange, "tc");
                if (baseUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                    baseUrl = baseUrl.substring(baseUrl.indexOf("//")+2);
                    baseUrl = baseUrl.substring(baseUrl.indexOf('/'));
                }
                byte[] response = readBytes(in);
                if (reqPath.endsWith("/index.html")) {
                    response = replaceIndex(response, params, baseUrl);
                }
                exchange.sendResponseHeaders(202, response.length);
                os.write(response);
                exchange.close();
            }
        }
    }

    private byte[] replaceIndex(byte[] response, Map<String, String> params, String baseUrl)
            throws UnsupportedEncodingException {
        // Placeholder replacement works on the UTF-8 decoded text, so the file is read as UTF-8.
        String text = new String(response, "UTF-8");
        text = text.replace("{baseUrl}", baseUrl);
        return text.getBytes("UTF-8");
    }

    /**
     * Copies the stream one byte at a time into memory; the whole file is held before sending, so
     * its length can go in the response headers.
     */
    private byte[] readBytes(InputStream input) throws IOException {
        int value;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            while ((value = input.read()) != -1) bos.write(value);
            bos.flush();
             return bos.toByteArray();
        }
    }
}
