/*
 * Result bean for one application's health check: the total node count, the per-level counts and a
 * warning text. The bean is filled through setters and read through getters. Nothing here ties the
 * counts together, so totalNode is never checked against the sum of the four level counts.
 */
package kd.bos.eye.api.appha.entity;

/**
 * 应用健康检查结果：应用各健康等级的节点数及预警提示
 */
public class AppHealthCheckResult {
    private String appName;
    private int totalNode;
    private int healthNode;
    private int busyNode;
    private int overloadNode;
    private int exceptionNode;
    /**
     * Stays null when no warning was set.
     */
    private String warnMessage;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getTotalNode() {
        return totalNode;
    }

    public void setTotalNode(int totalNode) {
        this.totalNode = totalNode;
    }

    public int getHealthNode() {
        return healthNode;
    }

    public void setHealthNode(int healthNode) {
        this.healthNode = healthNode;
    }

    public int getBusyNode() {
        return busyNode;
    }

    public void setBusyNode(int busyNode) {
        this.busyNode = busyNode;
    }

    public int getOverloadNode() {
        return overloadNode;
    }

    public void setOverloadNode(int overloadNode) {
        this.overloadNode = overloadNode;
    }

    public int getExceptionNode() {
        return exceptionNode;
    }

    public void setExceptionNode(int exceptionNode) {
        this.exceptionNode = exceptionNode;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }
}
