/*
 * Sends GET or JSON POST requests with Apache HttpClient and returns the reply body as a UTF-8
 * string. get and postjson only build the request; execute applies the timeouts and headers, runs
 * the request on a new client and reads the body.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls from one monitor to another node: the reply's body as text; a failed connection throws.
 */
public class EyeHttpClients {

    private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // Both timeouts are in milliseconds; the socket timeout bounds each wait for data of the
        // reply, not the whole call.
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (headers != null) {
            headers.forEach((k, v) -> {
                // Headers with a null value are skipped.
                if (v != null) {
                    request.setHeader(k, v);
                }
            });
        }
        // A new client per call, closed together with the response once the body has been read.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // The status code is not looked at, so the body of an error reply is returned like any
            // other; a reply without a body gives an empty string.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        return execute(new HttpGet(url), headers, connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, headers, connectTimeout, readTimeout);
    }
}
