package kd.bos.eye.api.armor.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A rule as the rule pages post it: requestType 0 adds, 1 only lists, 2 edits, 3 deletes. Every
 * other posted property (count, grade, ...) is kept as it came, in both JSON libraries.
 */
public class RuleVo {

    private String id;
    private int requestType;
    private int statIntervalMs = 1000;
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getStatIntervalMs() {
        return statIntervalMs;
    }

    public void setStatIntervalMs(int statIntervalMs) {
        this.statIntervalMs = statIntervalMs;
    }

    @JsonAnyGetter
    @JSONField(unwrapped = true)
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }
}
