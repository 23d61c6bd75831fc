/*
 * Runs one alarm record pass against a live gauge and checks its three outputs: a stored ALARM
 * record, the serious-alarm counter in the Prometheus export, and the actions handed to the
 * platform. Two alarms watch the same gauge with thresholds 5 (SERIOUS) and 100 (LOW). One fires
 * on any metric and the other needs all of them. With the gauge at 8 only the first threshold is
 * passed, so only the "any" alarm fires.
 */
package kd.bos.eye.api.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.instance.Instance;
import kd.bos.launcher.HostState;
import kd.bos.metric.MetricSystem;

public class AlarmRecordTaskTest {

    /**
     * Multiline pattern that finds the kd_metrics_alarm_count_serious sample line whatever its
     * labels are. Group 1 is the sample value.
     */
    private static final Pattern SERIOUS = Pattern.compile("(?m)^kd_metrics_alarm_count_serious\\{[^}]*} (\\S+)$");

    private static MetricInfo metric(double threshold, AlarmLevel level) {
        MetricInfo metric = new MetricInfo();
        metric.setMetric("test.alarm.queue");
        metric.setThreshold(threshold);
        metric.setLevel(level);
        return metric;
    }

    /**
     * andMetric false means one metric over its threshold is enough, and true means every metric
     * must be. The action list puts LOGGER before an SMS action whose parameter is the alarm name.
     */
    private static AlarmInfo alarm(long id, String name, boolean andMetric) {
        AlarmInfo alarm = new AlarmInfo();
        alarm.setId(id);
        alarm.setName(name);
        alarm.setAndMetric(andMetric);
        alarm.setActionEnabled(true);
        alarm.setUpdateTime(LocalDateTime.now());
        alarm.addMetricInfoList(Arrays.asList(metric(5, AlarmLevel.SERIOUS), metric(100, AlarmLevel.LOW)));
        ActionInfo sms = new ActionInfo();
        sms.setAction(SupportAction.SMS);
        sms.setParam(name);
        ActionInfo logger = new ActionInfo();
        logger.setAction(SupportAction.LOGGER);
        alarm.addActionInfoList(Arrays.asList(logger, sms));
        return alarm;
    }

    /**
     * Reads the counter from the prometheusmetrics endpoint, whose body is element 1 of the reply.
     * It fails outright if the series is missing, which is why the test first waits for the gauge.
     */
    private static double countedSerious() throws Exception {
        Matcher m = SERIOUS.matcher(EyeTestSupport.get("prometheusmetrics")[1]);
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void metricOverThresholdIsRecordedCountedAndActedOn() throws Exception {
        EyeTestSupport.start();
        // Waits for the serious-alarm count gauge to be registered so that countedSerious can find
        // its series.
        EyeTestSupport.waitUntil(() -> MetricSystem.getGauges().containsKey("kd.metrics.alarm.count.serious"));
        // The gauge returns a constant 8: above the SERIOUS threshold 5 and below the LOW
        // threshold 100.
        MetricSystem.registerGauge("test.alarm.queue", () -> 8);
        System.setProperty("gov.reporter.alarmmetric.enable", "true");
        System.setProperty("gov.reporter.apimetric.interval", "0");
        AlarmConfigDbHelper.saveAlarm(alarm(11L, "queue any", false));
        AlarmConfigDbHelper.saveAlarm(alarm(12L, "queue all", true));
        try {
            // The counter is compared against its value before the pass rather than against zero,
            // since it is shared by the whole process.
            double before = countedSerious();
            new AlarmRecordTask().run();

            // only the "any" alarm fires, once, for the metric over its threshold
            List<Map<String, Object>> rows = EyeTestSupport.query(
                    "select fname, flevel, fip from t_monitor_alarm_record where fstate = 'ALARM' and fname like 'queue %'");
            assertEquals(1, rows.size());
            assertEquals("queue any", rows.get(0).get("fname"));
            assertEquals("SERIOUS", rows.get(0).get("flevel"));
            // The record's fip column holds the instance id.
            assertEquals(Instance.getInstanceId(), rows.get(0).get("fip"));
            // The pass adds exactly one to the counter: one alarm firing at SERIOUS level.
            assertEquals(before + 1, countedSerious(), 0);

            // the non-LOGGER action goes to the platform
            assertEquals(Collections.singletonList("Sms:queue any"), HostState.array("alarmActions").stream()
                    .map(a -> ((JSONObject) a).getString("type") + ":" + ((JSONObject) a).getString("param"))
                    .collect(Collectors.toList()));
        } finally {
            AlarmConfigDbHelper.delAlarmById(11L);
            AlarmConfigDbHelper.delAlarmById(12L);
            // Only the interval property is cleared afterwards.
            System.clearProperty("gov.reporter.apimetric.interval");
        }
    }
}
