// Stand-in for the hosting platform's HTTP helper: a GET through the monitor's own HTTP client, null when it fails.
package kd.bos.monitor.util;

import java.util.Map;

import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpClients {
    private static final Log LOG = LogFactory.getLog(HttpClients.class);

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) {
        try {
            return EyeHttpClients.get(url, headers, connectTimeout, readTimeout);
        } catch (Exception e) {
            LOG.warn("get " + url + " failed: " + e.getMessage());
            return null;
        }
    }
}
