package kd.bos.eye.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a query string into its parameters; a name without "=" gets an empty value.
 */
public class EyeUriQuery {

    public static Map<String, String> toMap(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int pos = pair.indexOf('=');
            if (pos < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, pos), pair.substring(pos + 1));
            }
        }
        return map;
    }
}
