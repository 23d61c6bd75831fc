/*
 * Exercises the alarm configuration store against the test host: it saves two alarms, pages and
 * filters them, overwrites one by id, then deletes them, and checks that key/value saves only
 * touch existing alarm-module entries. Each test calls EyeTestSupport.start() first. The first
 * test expects the store to start empty, and its finally block removes both ids so the next run
 * starts empty too.
 */
package kd.bos.eye.api.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigModule;

public class AlarmConfigDbHelperTest {

    /**
     * Builds an alarm with one SERIOUS metric on the same QPS name. Only id, name, update time and
     * threshold vary, which is enough to tell paging order, name filtering and overwriting apart.
     */
    static AlarmInfo alarm(long id, String name, LocalDateTime updateTime, double threshold) {
        MetricInfo metric = new MetricInfo();
        metric.setMetric("kd.metrics.api.qps");
        metric.setThreshold(threshold);
        metric.setLevel(AlarmLevel.SERIOUS);
        AlarmInfo alarm = new AlarmInfo();
        alarm.setId(id);
        alarm.setName(name);
        alarm.setUpdateUser("admin");
        alarm.setUpdateTime(updateTime);
        alarm.addMetricInfoList(Collections.singletonList(metric));
        return alarm;
    }

    @Test
    public void savePageFilterCountUpdateDelete() throws Exception {
        EyeTestSupport.start();
        // The helper gives null rather than an empty list when nothing is stored, so this fails if
        // an earlier run left alarm rows behind.
        assertNull(AlarmConfigDbHelper.getAlarmInfos());
        assertTrue(AlarmConfigDbHelper.saveAlarm(alarm(1L, "disk 50% full", LocalDateTime.of(2026, 1, 1, 10, 0), 50)));
        assertTrue(AlarmConfigDbHelper.saveAlarm(alarm(2L, "disk 500 full", LocalDateTime.of(2026, 1, 2, 10, 0), 500)));
        try {
            // newest first, one per page
            assertEquals("2", AlarmConfigDbHelper.findConfigPage(null, null, 1, 1).get(0).get("id"));
            // With page size 1, page 2 holds the second-newest alarm, alarm 1 of 2026-01-01. Its
            // update time comes back as text in yyyy-MM-dd HH:mm:ss form.
            List<Map<String, String>> page2 = AlarmConfigDbHelper.findConfigPage(null, null, 2, 1);
            assertEquals(1, page2.size());
            assertEquals("disk 50% full", page2.get(0).get("alarmConfigName"));
            assertEquals("2026-01-01 10:00:00", page2.get(0).get("updateTime"));
            assertEquals(2, AlarmConfigDbHelper.getConfigTotal(null, null));

            // "%" is matched literally: "50%" does not match "disk 500 full"
            List<Map<String, String>> byName = AlarmConfigDbHelper.findConfigPage("50%", null, 1, 10);
            assertEquals(1, byName.size());
            assertEquals("1", byName.get(0).get("id"));
            assertEquals(1, AlarmConfigDbHelper.getConfigTotal("50%", null));

            // Only alarm 2, updated on Jan 2 at 10:00, lies past the Jan 2 midnight bound, so both
            // the page and the total shrink to one.
            List<Map<String, String>> byTime = AlarmConfigDbHelper.findConfigPage(null, "2026-01-02 00:00:00", 1, 10);
            assertEquals(1, byTime.size());
            assertEquals("2", byTime.get(0).get("id"));
            assertEquals(1, AlarmConfigDbHelper.getConfigTotal(null, "2026-01-02 00:00:00"));

            // Saving again with the existing id 1 replaces that alarm instead of adding a third.
            // The old name then finds nothing, and getAlarmInfos still returns 2.
            AlarmInfo changed = alarm(1L, "disk 60% full", LocalDateTime.of(2026, 1, 3, 10, 0), 60);
            changed.setAndMetric(true);
            assertTrue(AlarmConfigDbHelper.saveAlarm(changed));
            AlarmInfo read = AlarmConfigDbHelper.getAlarmInfoByName("disk 60% full");
            assertEquals(1L, read.getId());
            assertTrue(read.isAndMetric());
            // Update time, the andMetric flag, threshold and level all round-trip through the
            // store.
            assertEquals(LocalDateTime.of(2026, 1, 3, 10, 0), read.getUpdateTime());
            assertEquals(60, read.getMetricInfoList().get(0).getThreshold(), 0);
            assertEquals(AlarmLevel.SERIOUS, read.getMetricInfoList().get(0).getLevel());
            assertNull(AlarmConfigDbHelper.getAlarmInfoByName("disk 50% full"));
            assertEquals(2, AlarmConfigDbHelper.getAlarmInfos().size());

            assertTrue(AlarmConfigDbHelper.delAlarmById(2L));
            assertNull(AlarmConfigDbHelper.getAlarmInfoById(2L));
            assertEquals(1, AlarmConfigDbHelper.getConfigTotal(null, null));
        } finally {
            // The return values are ignored here. Both ids are deleted so the null check at the
            // start of the next run holds.
            AlarmConfigDbHelper.delAlarmById(1L);
            AlarmConfigDbHelper.delAlarmById(2L);
        }
    }

    @Test
    public void saveKeyValueChangesOnlyAnExistingAlarmEntry() throws Exception {
        EyeTestSupport.start();
        String key = "alarm.test.switch";
        // No alarm-module entry exists for the key yet, so the save is refused: saveKeyValue only
        // changes an entry and never creates one.
        assertFalse(AlarmConfigDbHelper.saveKeyValue(key, "on"));
        // The entry is created through the generic config helper under the alarm module's number,
        // after which the same save succeeds and the stored value reads "on".
        ConfigDbHelper.saveConfig(ConfigModule.ALARM_CONFIG.getNumber(), key, "off");
        assertTrue(AlarmConfigDbHelper.saveKeyValue(key, "on"));
        assertEquals("on", ConfigDbHelper.getConfigsByKey(key, ConfigModule.ALARM_CONFIG.getNumber()).get(0).getValue());
        // the alarm module's saved entries reach the platform as system properties
        AlarmConfigManager.registerEyeConfigService();
        assertEquals("on", System.getProperty(key));
    }
}
