/*
 * Checks that a unified config entry saved through the config service runs only the hook
 * registered for both its module and its key. One hook is set on the health indicator module under
 * cpuIdx, and a decoy on the alarm module under the same key. The entry is then saved under cpuIdx
 * and again under memIdx, and exactly one call is expected.
 */
package kd.bos.eye.api.config.manager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.util.JSONUtils;

public class UnifiedConfigManagerTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        EyeTestSupport.waitUntil(() -> UnifiedConfigManager.getEyeConfigService() != null);
    }

    @Test
    public void unifiedEntryReachesHookOfItsModuleAndKey() throws Exception {
        List<String> seen = new ArrayList<>();
        String module = ConfigModule.HEALTH_INDICATOR_CONFIG.getNumber();
        UnifiedConfigManager.registHookService(module, "cpuIdx", (key, param) -> seen.add(key + "=" + param.getValue()));
        UnifiedConfigManager.registHookService(ConfigModule.ALARM_CONFIG.getNumber(), "cpuIdx", (key, param) -> seen.add("wrong module"));
        ConfigEntity entity = new ConfigEntity();
        entity.setModule(module);
        entity.setKey("cpuIdx");
        entity.setValue("{\"max\":90}");
        // Saving the same entity under memIdx must call no hook, so the key passed to saveConfig
        // takes part in the match.
        UnifiedConfigManager.getEyeConfigService().saveConfig("cpuIdx", JSONUtils.toString(entity));
        UnifiedConfigManager.getEyeConfigService().saveConfig("memIdx", JSONUtils.toString(entity));
        assertEquals("[cpuIdx={\"max\":90}]", seen.toString());
    }
}
