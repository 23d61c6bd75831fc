// Stand-in for the hosting platform's health history query: filters and counts the host state's "healthHistory".
package kd.bos.mservice.monitor.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;
import kd.bos.mservice.monitor.HealthLevel;

public class HealthQuery {
    public static Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date start, Date end) {
        Map<String, TotalAppHealthData> healthDataMap = new TreeMap<>();
        for (JSONObject record : inRange(start, end)) {
            healthDataMap.computeIfAbsent(record.getString("appName"), TotalAppHealthData::new)
                    .count(record.getString("time"), HealthLevel.of(record.getString("healthLevel")));
        }
        return healthDataMap;
    }

    /**
     * Unhealthy records in the range; an empty appName or ip matches every one.
     */
    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName, String ip, Date start, Date end) {
        List<NodehealthDetailInfo> details = new ArrayList<>();
        for (JSONObject record : inRange(start, end)) {
            if (HealthLevel.of(record.getString("healthLevel")) != HealthLevel.NORMAL
                    && (appName == null || appName.isEmpty() || appName.equals(record.getString("appName")))
                    && (ip == null || ip.isEmpty() || ip.equals(record.getString("ip")))) {
                details.add(new NodehealthDetailInfo(record));
            }
        }
        return details;
    }

    private static List<JSONObject> inRange(Date start, Date end) {
        List<JSONObject> records = new ArrayList<>();
        JSONArray history = HostState.array("healthHistory");
        synchronized (history) {
            for (Object o : history) {
                JSONObject record = (JSONObject) o;
                Date time = record.getDate("time");
                if (!time.before(start) && !time.after(end)) {
                    records.add(record);
                }
            }
        }
        return records;
    }
}
