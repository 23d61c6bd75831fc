package kd.bos.eye.spi;

/**
 * A dashboard chart query: the metric name, the range in epoch milliseconds, the step in seconds
 * and optionally one node's ip.
 */
public class BaseQueryParameter {

    private String metrics;
    private Long startTime;
    private Long endTime;
    private Integer step;
    private String ip;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
