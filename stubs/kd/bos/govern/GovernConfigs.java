// Stand-in for the hosting platform's governance switches: read from the settings gov.breaker.enable and gov.trace.enable.
package kd.bos.govern;

public class GovernConfigs {
    public static boolean getBreakerEnable() {
        return Boolean.parseBoolean(System.getProperty("gov.breaker.enable", "true"));
    }

    public static boolean getTraceEnable() {
        return Boolean.parseBoolean(System.getProperty("gov.trace.enable", "true"));
    }
}
