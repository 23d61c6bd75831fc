package kd.bos.eye.api.config.manager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Keeps the hooks per module and key. Its own service takes a saved entry as JSON (module, value)
 * and hands it to the hooks of that module and key.
 */
public class UnifiedConfigManager {
    private static final Log log = LogFactory.getLog(UnifiedConfigManager.class);
    private static final Map<String, List<UnifiedConfigHookService>> HOOKS = new ConcurrentHashMap<>();
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = new EyeConfigService(null, (key, value) -> {
            try {
                ConfigParam param = JSONUtils.cast(value, ConfigParam.class);
                afterSave(param.getModule(), key, param);
            } catch (IOException e) {
                log.error("config entry of " + key + " unreadable", e);
            }
        });
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    public static void registHookService(String moduleNumber, String key, UnifiedConfigHookService hook) {
        HOOKS.computeIfAbsent(moduleNumber + "/" + key, k -> new CopyOnWriteArrayList<>()).add(hook);
    }

    /**
     * Registers the hook for a key of the unified module and hands it the value saved so far.
     */
    public static void registerUnifiedHook(String key, UnifiedConfigHookService hook) {
        String module = ConfigModule.UNIFIED_CONFIG.getNumber();
        registHookService(module, key, hook);
        if (DBHelper.dbIsConfigured()) {
            for (ConfigEntity entity : ConfigDbHelper.getConfigsByKey(key, module)) {
                afterSave(module, key, new ConfigParam(module, entity.getValue()));
            }
        }
    }

    static void afterSave(String moduleNumber, String key, ConfigParam param) {
        for (UnifiedConfigHookService hook : HOOKS.getOrDefault(moduleNumber + "/" + key, Collections.emptyList())) {
            try {
                hook.afterSave(key, param);
            } catch (Exception e) {
                log.error("config hook of " + moduleNumber + "/" + key + " failed", e);
            }
        }
    }

    public static class ConfigParam {
        private String module;
        private String value;

        public ConfigParam() {
        }

        public ConfigParam(String module, String value) {
            this.module = module;
            this.value = value;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
