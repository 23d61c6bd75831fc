package kd.bos.eye.api.alarm.config;

import java.util.LinkedHashMap;

/**
 * 告警扩展信息: free extra properties of an alarm, kept as they were posted (column fextjson).
 */
public class AlarmExtInfo extends LinkedHashMap<String, Object> {
}
