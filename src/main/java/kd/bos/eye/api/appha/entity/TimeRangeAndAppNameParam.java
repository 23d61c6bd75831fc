/*
 * Shared query parameters for the appha requests. The time range is kept as text, and
 * Utils.getQueryDateTimeRange turns it into dates and fills in a missing end.
 */
package kd.bos.eye.api.appha.entity;

/**
 * 时间范围（yyyy-MM-dd HH:mm:ss）和应用名查询参数
 */
public class TimeRangeAndAppNameParam {
    /**
     * Empty or null means one hour before the end time.
     */
    private String startTime;
    private String endTime;
    private String appName;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
