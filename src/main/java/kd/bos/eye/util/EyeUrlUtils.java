package kd.bos.eye.util;

import com.sun.net.httpserver.HttpExchange;

/**
 * Builds links below the monitor's home path as the request reached it, after domain.contextUrl when set.
 */
public class EyeUrlUtils {
    private static final String HOME = "/monitor/eye/";

    public static String getHomeUrl(HttpExchange exchange, String sub) {
        String path = exchange.getRequestURI().getPath();
        int pos = path.indexOf(HOME);
        String home = pos < 0 ? HOME : path.substring(0, pos + HOME.length());
        String contextUrl = System.getProperty("domain.contextUrl");
        if (contextUrl != null && !contextUrl.isEmpty()) {
            home = (contextUrl.endsWith("/") ? contextUrl.substring(0, contextUrl.length() - 1) : contextUrl) + home;
        }
        return sub == null ? home : home + sub;
    }
}
