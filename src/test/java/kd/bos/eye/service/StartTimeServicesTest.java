/*
 * Checks services that run once the eye service is started: config hooks that copy saved settings
 * into system properties, the online sessions gauge, and the flame graph cleanup job. Class setup
 * waits until the gauge is registered, so every test can read it.
 */
package kd.bos.eye.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.flamegraphs.task.FlameGraphWork;
import kd.bos.eye.api.log.ruleconfig.LoggerRuleMgrService;
import kd.bos.eye.api.thread.ThreadDumpParamHook;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.metric.MetricSystem;

public class StartTimeServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        // The gauge may not exist yet when start returns, so setup polls for it rather than
        // reading it at once.
        EyeTestSupport.waitUntil(() -> MetricSystem.getGauges().containsKey("kd.metrics.online.sessions"));
    }

    @Test
    public void configHooksApplySavedAndNewSettings() throws Exception {
        String[] keys = {"monitor.threadpool.info.enable", "monitor.threaddump.maxdepth", "monitor.topo.analysis.enable", "monitor.metrics.storage.type"};
        for (String key : keys) {
            // Each saved JSON config carries the value v-<key>; the assertion that follows shows
            // saveConfig applies it to the same-named system property right away.
            UnifiedConfigManager.getEyeConfigService().saveConfig(key, "{\"module\":\"unified\",\"key\":\"" + key + "\",\"value\":\"v-" + key + "\"}");
            assertEquals("v-" + key, System.getProperty(key));
        }
        // A value written straight to the config table is only picked up when registerHook runs,
        // which then sets the property to 64.
        ConfigDbHelper.saveConfig("unified", "monitor.threaddump.maxdepth", "64");
        ThreadDumpParamHook.registerHook();
        assertEquals("64", System.getProperty("monitor.threaddump.maxdepth"));

        // A logger rule stored under module loggerrule becomes the property
        // org.slf4j.simpleLogger.log. followed by the logger name once the service is registered.
        ConfigDbHelper.saveConfig("loggerrule", "kd.test.RuleLogger", "debug");
        LoggerRuleMgrService.registerEyeConfigService();
        assertEquals("debug", System.getProperty("org.slf4j.simpleLogger.log.kd.test.RuleLogger"));
    }

    @Test
    public void gaugeCountsSessionsOfThisInstance() {
        // Expects two online sessions counted for this instance in the data that start sets up.
        assertEquals(2, MetricSystem.getGauges().get("kd.metrics.online.sessions").get().intValue());
    }

    @Test
    public void flameGraphWorkRemovesExpiredFiles() throws Exception {
        Path dir = Files.createTempDirectory("flamegraphs");
        File old = Files.write(dir.resolve("old.svg"), new byte[1]).toFile();
        File recent = Files.write(dir.resolve("new.svg"), new byte[1]).toFile();
        // Backdates old.svg by eight days (8 * 86400000 ms); new.svg keeps the current time, so
        // after one run only the old file should be gone.
        old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        // Points the job at the temp directory; cleared in finally so other tests use the default
        // path.
        System.setProperty("monitor.flamegraph.path", dir.toString());
        try {
            new FlameGraphWork().run();
        } finally {
            System.clearProperty("monitor.flamegraph.path");
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
