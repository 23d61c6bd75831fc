// Stand-in for the hosting platform's HTTP helper: a GET through Apache HttpClient, null when it fails.
package kd.bos.monitor.util;

import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpClients {
    private static final Log LOG = LogFactory.getLog(HttpClients.class);

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) {
        HttpGet get = new HttpGet(url);
        get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (headers != null) {
            headers.forEach(get::setHeader);
        }
        try (CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            LOG.warn("get " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
