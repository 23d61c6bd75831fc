/*
 * Creates and keeps the govern module's config service, applying the stored entries at once, and
 * reads those entries back as a key-to-value map. getEyeConfigService returns null until
 * registerEyeConfigService has run.
 */
package kd.bos.eye.api.config.manager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;

/**
 * Feature switches: each saved switch becomes the system property of its name.
 */
public class GovernConfigManager {
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        // System::setProperty is the applier, so a value saved here, or one that the pull brings
        // in from another monitor, takes effect in this JVM straight away.
        eyeConfigService = new EyeConfigService(ConfigModule.GOVERN_CONFIG, System::setProperty);
        eyeConfigService.applySavedConfigs();
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * The switches saved so far, by key.
     */
    public static Map<String, String> getAllGovConfigMap() {
        Map<String, String> map = new HashMap<>();
        for (ConfigEntity entity : ConfigDbHelper.getConfigsByModule(ConfigModule.GOVERN_CONFIG.getNumber())) {
            map.put(entity.getKey(), entity.getValue());
        }
        return map;
    }
}
