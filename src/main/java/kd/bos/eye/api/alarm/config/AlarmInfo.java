/*
 * Holds one alarm configuration: its identity, its description, its two switches and two lists.
 * The metric and action lists start empty and have no setters; they only grow through the add
 * methods. getMetricInfoList and getActionInfoList therefore always return a list, possibly empty,
 * and AlarmRecordTask iterates both without null checks.
 */
package kd.bos.eye.api.alarm.config;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;

/**
 * 告警配置: the metrics that raise the alarm and the actions run when it fires.
 */
public class AlarmInfo {

    private long id;
    private String name;
    private String des;
    /**
     * When false, AlarmRecordTask still writes the records of a firing alarm but runs none of its
     * actions.
     */
    private boolean actionEnabled;
    // true: every metric must fire; false: any one is enough.
    private boolean andMetric;
    /**
     * Each entry is compared against the current gauges; an empty list means the alarm can never
     * fire.
     */
    private List<MetricInfo> metricInfoList = new ArrayList<>();
    private List<ActionInfo> actionInfoList = new ArrayList<>();
    private String updateUser;
    private LocalDateTime updateTime;
    /**
     * No default; it stays null unless set.
     */
    private AlarmExtInfo alarmExtInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public boolean isAndMetric() {
        return andMetric;
    }

    public void setAndMetric(boolean andMetric) {
        this.andMetric = andMetric;
    }

    public List<MetricInfo> getMetricInfoList() {
        return metricInfoList;
    }

    /**
     * Appends rather than replaces, so passing the same list twice stores its entries twice; a
     * null argument changes nothing.
     */
    public void addMetricInfoList(List<MetricInfo> metricInfos) {
        if (metricInfos != null) {
            metricInfoList.addAll(metricInfos);
        }
    }

    public List<ActionInfo> getActionInfoList() {
        return actionInfoList;
    }

    /**
     * Same append rule as addMetricInfoList: entries accumulate and null is ignored.
     */
    public void addActionInfoList(List<ActionInfo> actionInfos) {
        if (actionInfos != null) {
            actionInfoList.addAll(actionInfos);
        }
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public AlarmExtInfo getAlarmExtInfo() {
        return alarmExtInfo;
    }

    public void setAlarmExtInfo(AlarmExtInfo alarmExtInfo) {
        this.alarmExtInfo = alarmExtInfo;
    }
}
