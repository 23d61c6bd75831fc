package kd.bos.eye.api.config.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature switches of the config/govern page. Each field stands for the system property the
 * platform reads (gov.breaker.enable, gov.trace.enable), which is also its key in the database.
 */
public class GovConfigInfo {
    private static final String BREAKER_KEY = "gov.breaker.enable";
    private static final String TRACE_KEY = "gov.trace.enable";

    private int requestType;
    private String breakerEnable;
    private String traceEnable;

    /**
     * The reply key of a stored switch key, or null for a key this page does not know.
     */
    public static String conversionKey(String govKey) {
        if (BREAKER_KEY.equals(govKey)) {
            return "breakerEnable";
        }
        if (TRACE_KEY.equals(govKey)) {
            return "traceEnable";
        }
        return null;
    }

    /**
     * The posted switches by their keys; switches left out of the request are left out here.
     */
    public static Map<String, String> objToMap(GovConfigInfo info) {
        Map<String, String> map = new HashMap<>(4);
        if (info.getBreakerEnable() != null) {
            map.put(BREAKER_KEY, info.getBreakerEnable());
        }
        if (info.getTraceEnable() != null) {
            map.put(TRACE_KEY, info.getTraceEnable());
        }
        return map;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getBreakerEnable() {
        return breakerEnable;
    }

    public void setBreakerEnable(String breakerEnable) {
        this.breakerEnable = breakerEnable;
    }

    public String getTraceEnable() {
        return traceEnable;
    }

    public void setTraceEnable(String traceEnable) {
        this.traceEnable = traceEnable;
    }
}
