package kd.bos.eye.api.dashboard.metrics.entity;

import java.util.Date;

/**
 * Selects the API-call reports of one ip (any ip when null) from start to end.
 */
public class ArmorCondition {

    private String ip;
    private Date start;
    private Date end;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
