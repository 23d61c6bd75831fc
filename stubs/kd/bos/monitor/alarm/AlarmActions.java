// Stand-in for the hosting platform's alarm actions: notices go to the host state's "alarmActions"; PauseService marks this instance paused.
package kd.bos.monitor.alarm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;

public class AlarmActions {

    public static void execute(String type, String param, String content) {
        JSONObject action = new JSONObject();
        action.put("type", type);
        action.put("param", param);
        action.put("content", content);
        action.put("time", System.currentTimeMillis());
        JSONArray actions = HostState.array("alarmActions");
        synchronized (actions) {
            actions.add(action);
        }
        if ("PauseService".equals(type)) {
            JSONObject instance = HostState.object("instance");
            synchronized (instance) {
                instance.put("pausedByMonitor", true);
            }
        }
    }
}
