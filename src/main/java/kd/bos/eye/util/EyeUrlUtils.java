package kd.bos.eye.util;

import com.sun.net.httpserver.HttpExchange;

/**
 * Builds links below the monitor's home path as the request reached it, without domain.contextUrl:
 * nodes append them to each other's monitor URL.
 */
public class EyeUrlUtils {
    private static final String HOME = "/monitor/eye/";

    public static String getHomeUrl(HttpExchange exchange, String sub) {
        String path = exchange.getRequestURI().getPath();
        int pos = path.indexOf(HOME);
        String home = pos < 0 ? HOME : path.substring(0, pos + HOME.length());
        return sub == null ? home : home + sub;
    }
}
