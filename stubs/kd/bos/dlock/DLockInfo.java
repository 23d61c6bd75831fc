// Stand-in for the hosting platform's lock description: a copy of one held lock taken when listed.
package kd.bos.dlock;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DLockInfo {
    private final JSONObject info;

    DLockInfo(JSONObject info) {
        this.info = JSON.parseObject(info.toJSONString());
    }

    public String getKey() {
        return info.getString("key");
    }

    public String getOwner() {
        return info.getString("owner");
    }

    public String getInstance() {
        return info.getString("instance");
    }

    public long getCreateTime() {
        return info.getLongValue("createTime");
    }

    public long getPttl() {
        return info.getLongValue("pttl");
    }

    public String getDesc() {
        return info.getString("desc");
    }

    public String getStorePath() {
        return info.getString("storePath");
    }

    public List<String> getWaitingLocks() {
        JSONArray waiting = info.getJSONArray("waitingLocks");
        return waiting == null ? new ArrayList<>() : waiting.toJavaList(String.class);
    }
}
