package kd.bos.eye.api.alarm.config.metric;

/**
 * 告警指标: a monitor gauge, the threshold it must exceed and the level of the alarm it raises.
 */
public class MetricInfo {

    private String metric;
    private double threshold;
    private AlarmLevel level;

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public AlarmLevel getLevel() {
        return level;
    }

    public void setLevel(AlarmLevel level) {
        this.level = level;
    }
}
