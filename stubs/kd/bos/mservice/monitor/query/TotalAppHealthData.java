// Stand-in for the hosting platform's app health history: per sample time, the app's node count per health level.
package kd.bos.mservice.monitor.query;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.mservice.monitor.HealthLevel;

public class TotalAppHealthData {
    private final String appName;
    private final Map<String, Map<HealthLevel, Integer>> timeline = new TreeMap<>();

    TotalAppHealthData(String appName) {
        this.appName = appName;
    }

    void count(String time, HealthLevel level) {
        timeline.computeIfAbsent(time, k -> new TreeMap<>()).merge(level, 1, Integer::sum);
    }

    public String getAppName() {
        return appName;
    }

    public Map<String, Map<HealthLevel, Integer>> getTimeline() {
        return timeline;
    }
}
