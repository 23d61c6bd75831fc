// Stand-in for the hosting platform's unhealthy node record: one entry of the host state's "healthHistory".
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mservice.monitor.HealthLevel;

public class NodehealthDetailInfo {
    private final JSONObject record;

    NodehealthDetailInfo(JSONObject record) {
        this.record = record;
    }

    public String getTime() {
        return record.getString("time");
    }

    public String getAppName() {
        return record.getString("appName");
    }

    public String getInstanceId() {
        return record.getString("instanceId");
    }

    public String getIp() {
        return record.getString("ip");
    }

    public HealthLevel getHealthLevel() {
        return HealthLevel.of(record.getString("healthLevel"));
    }

    public String getDetail() {
        return record.getString("detail");
    }
}
