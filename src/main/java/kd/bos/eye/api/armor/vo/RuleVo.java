package kd.bos.eye.api.armor.vo;

/**
 * A rule as the rule pages post it: requestType 0 adds, 1 only lists, 2 edits, 3 deletes.
 */
public class RuleVo {

    private String id;
    private int requestType;
    private int statIntervalMs = 1000;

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
}
