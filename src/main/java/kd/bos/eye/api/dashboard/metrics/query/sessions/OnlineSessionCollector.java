/*
 * Registers a gauge whose value, read on each sample, counts the entries of the shared host-state
 * session array whose instanceId equals this instance's id.
 */
package kd.bos.eye.api.dashboard.metrics.query.sessions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.instance.Instance;
import kd.bos.launcher.HostState;
import kd.bos.metric.MetricSystem;

/**
 * Gauge kd.metrics.online.sessions: the number of sessions open on this instance.
 */
public class OnlineSessionCollector {

    public static void start() {
        MetricSystem.registerGauge("kd.metrics.online.sessions", OnlineSessionCollector::countSessions);
    }

    private static int countSessions() {
        JSONArray sessions = HostState.array("sessions");
        int count = 0;
        // Locks the shared array while iterating, so writers that also synchronize on it cannot
        // change it in mid-count.
        synchronized (sessions) {
            for (Object session : sessions) {
                // Calling equals on the instance id means a session without an instanceId is
                // simply not counted.
                if (Instance.getInstanceId().equals(((JSONObject) session).getString("instanceId"))) {
                    count++;
                }
            }
        }
        return count;
    }
}
