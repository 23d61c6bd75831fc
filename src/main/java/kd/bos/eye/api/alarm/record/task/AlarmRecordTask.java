/*
 * Meant to run repeatedly. Each run loads all alarm configs, takes one snapshot of the gauge
 * values and evaluates every alarm against that same snapshot. Failures are caught per alarm, so
 * one broken config does not stop the others. A failure while loading is logged too, so no
 * Exception escapes run.
 */
package kd.bos.eye.api.alarm.record.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.prometheus.PrometheusMetricsUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.alarm.AlarmActions;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Checks every saved alarm against this monitor's gauges. A firing alarm gets one ALARM record per
 * metric over its threshold (level and this instance id, as ApiMetricsCollector counts them), then
 * its actions when they are enabled.
 */
public class AlarmRecordTask implements Runnable {

    private static final Log log = LogFactory.getLog(AlarmRecordTask.class);
    /**
     * Names its seven columns explicitly, so the parameter list built in check must follow exactly
     * this order.
     */
    private static final String INSERT_RECORD_SQL = "insert into t_monitor_alarm_record "
            + "(fid,fname,fstate,flevel,fip,fcontent,fcreatetime) values (?,?,?,?,?,?,?)";

    @Override
    public void run() {
        // Without a configured database there is nothing to read or write, so the run ends
        // quietly.
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        try {
            List<AlarmInfo> alarmInfos = AlarmConfigDbHelper.getAlarmInfos();
            if (alarmInfos == null) {
                return;
            }
            // A metric missing from this map counts as not firing.
            Map<String, Double> gauges = PrometheusMetricsUtils.getGaugeValues();
            for (AlarmInfo alarmInfo : alarmInfos) {
                try {
                    check(alarmInfo, gauges);
                } catch (Exception e) {
                    log.error("alarm check failed: " + alarmInfo.getName(), e);
                }
            }
        } catch (Exception e) {
            log.error("alarm record task failed", e);
        }
    }

    private void check(AlarmInfo alarmInfo, Map<String, Double> gauges) {
        List<MetricInfo> metricInfos = alarmInfo.getMetricInfoList();
        List<MetricInfo> fired = new ArrayList<>(metricInfos.size());
        for (MetricInfo metricInfo : metricInfos) {
            Double value = gauges.get(metricInfo.getMetric());
            // Strictly greater: with threshold 80, a value of 80.0 does not fire and 80.1 does.
            if (value != null && value > metricInfo.getThreshold()) {
                fired.add(metricInfo);
            }
        }
        // No fired metric means no alarm. With andMetric set, fewer fired than configured also
        // ends here: with 3 metrics and 2 over threshold, the alarm fires in OR mode but not in
        // AND mode.
        if (fired.isEmpty() || alarmInfo.isAndMetric() && fired.size() < metricInfos.size()) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        for (MetricInfo metricInfo : fired) {
            Double value = gauges.get(metricInfo.getMetric());
            // Placeholders {0} to {4} are filled in order with the alarm name, the metric, the
            // current value, the threshold and the level description.
            String content = LangRes.get("AlarmRecordTask_1", "告警[{0}]: 指标 {1} 当前值 {2} 超过阈值 {3}, {4}",
                    alarmInfo.getName(), metricInfo.getMetric(), String.valueOf(value),
                    String.valueOf(metricInfo.getThreshold()), metricInfo.getLevel().getDesc());
            // Each record gets a fresh string id and the state ALARM.
            List<Object> params = Arrays.asList(ID.genStringId(), alarmInfo.getName(), "ALARM",
                    metricInfo.getLevel().getCode(), Instance.getInstanceId(), content, LocalDateTime.now());
            // Rows are inserted before any action runs, so the records stay even if an action
            // later throws.
            MetadataFactory.getStatement().executeInsert(
                    new DBRequest().setInsertRequest(new DBRequest.InsertRequest(INSERT_RECORD_SQL, params)));
            // All contents, joined with "; ", form the one message that every action receives.
            contents.append(contents.length() == 0 ? "" : "; ").append(content);
        }
        if (alarmInfo.isActionEnabled()) {
            for (ActionInfo actionInfo : alarmInfo.getActionInfoList()) {
                SupportAction action = actionInfo.getAction();
                // LOGGER writes to this class's log; every other action goes to AlarmActions with
                // its type and param.
                if (action == SupportAction.LOGGER) {
                    log.warn(action.getName() + ": " + contents);
                } else {
                    AlarmActions.execute(action.getType(), actionInfo.getParam(), contents.toString());
                }
            }
        }
    }
}
