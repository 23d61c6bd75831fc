// Stand-in for the hosting platform's instance facts: from the host state's "instance", settings first.
package kd.bos.instance;

import kd.bos.launcher.HostState;

public class Instance {
    private static String get(String key, String defaultValue) {
        String value = System.getProperty(key, HostState.object("instance").getString(key));
        return value == null ? defaultValue : value;
    }

    public static String getClusterName() {
        return get("clusterName", "cluster");
    }

    public static String getAppName() {
        return get("appName", "monitor");
    }

    public static String getInstanceId() {
        return get("instanceId", "monitor-1");
    }

    public static boolean isAppSplit() {
        return Boolean.parseBoolean(get("appSplit", "false"));
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.parseBoolean(get("pausedByMonitor", "false"));
    }
}
