// Stand-in for the hosting platform's cluster health: counts the host state's nodes per app and health level.
package kd.bos.mservice.monitor.healthmanage.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;
import kd.bos.mservice.monitor.HealthLevel;

public class ClusterHealth {
    public static Map<String, Map<Integer, AtomicInteger>> getClusterApplicationHealth() {
        Map<String, Map<Integer, AtomicInteger>> appHealths = new TreeMap<>();
        JSONArray nodes = HostState.array("nodes");
        synchronized (nodes) {
            for (Object o : nodes) {
                JSONObject node = (JSONObject) o;
                appHealths.computeIfAbsent(node.getString("appName"), k -> new HashMap<>())
                        .computeIfAbsent(HealthLevel.of(node.getString("healthLevel")).getLevel(), k -> new AtomicInteger()).incrementAndGet();
            }
        }
        return appHealths;
    }
}
