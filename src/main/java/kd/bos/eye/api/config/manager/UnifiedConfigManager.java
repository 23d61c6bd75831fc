package kd.bos.eye.api.config.manager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.oplog.OpLogTaskService;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Keeps the hooks per module and key. Its own service takes a saved entry as JSON (module, value)
 * and hands it to the hooks of that module and key. Every monitor.push.rule.interval ms it reads
 * this cluster's entries of the modules of the config services and hooks again, and hands each
 * changed one on, oldest first, so that what other monitors save reaches this one too.
 */
public class UnifiedConfigManager {
    private static final Log log = LogFactory.getLog(UnifiedConfigManager.class);
    private static final Map<String, List<UnifiedConfigHookService>> HOOKS = new ConcurrentHashMap<>();
    private static final Map<String, EyeConfigService> SERVICES = new ConcurrentHashMap<>();
    /**
     * The value last handed on, by module/key.
     */
    private static final Map<String, String> HANDED = Collections.synchronizedMap(new HashMap<>());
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
        OpLogTaskService.registScheduleWork(UnifiedConfigManager::pull, Grocery.RULE_PUSH_INTERVAL,
                Grocery.RULE_PUSH_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * Registers the hook and hands it the value saved so far for its module and key.
     */
    public static void registHookService(String moduleNumber, String key, UnifiedConfigHookService hook) {
        HOOKS.computeIfAbsent(moduleNumber + "/" + key, k -> new CopyOnWriteArrayList<>()).add(hook);
        if (DBHelper.dbIsConfigured()) {
            for (ConfigEntity entity : ConfigDbHelper.getConfigsByKey(key, moduleNumber)) {
                afterSave(moduleNumber, key, new ConfigParam(moduleNumber, entity.getValue()));
            }
        }
    }

    /**
     * Registers the hook for a key of the unified module.
     */
    public static void registerUnifiedHook(String key, UnifiedConfigHookService hook) {
        registHookService(ConfigModule.UNIFIED_CONFIG.getNumber(), key, hook);
    }

    /**
     * The entries stored when a config service opens count as handed on: the service applies them
     * itself (applySavedConfigs) or has loaded its state already.
     */
    static void watch(String moduleNumber, EyeConfigService service) {
        if (DBHelper.dbIsConfigured()) {
            for (ConfigEntity entity : ConfigDbHelper.getConfigsByModule(moduleNumber)) {
                HANDED.put(moduleNumber + "/" + entity.getKey(), entity.getValue());
            }
        }
        SERVICES.put(moduleNumber, service);
    }

    /**
     * Hands on each entry that changed since it was last handed on: through the config service of
     * its module, which tells the hooks, or else to the hooks alone.
     */
    static synchronized void pull() {
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        Set<String> modules = new HashSet<>(SERVICES.keySet());
        for (String hookKey : HOOKS.keySet()) {
            modules.add(hookKey.substring(0, hookKey.indexOf('/')));
        }
        for (String module : modules) {
            EyeConfigService service = SERVICES.get(module);
            List<ConfigEntity> entities = ConfigDbHelper.getConfigsByModule(module);
            entities.sort(Comparator.comparing(ConfigEntity::getUpdateTime, Comparator.nullsFirst(Comparator.naturalOrder())));
            for (ConfigEntity entity : entities) {
                if (Objects.equals(entity.getValue(), HANDED.get(module + "/" + entity.getKey()))) {
                    continue;
                }
                if (service != null) {
                    service.apply(entity.getKey(), entity.getValue());
                } else {
                    afterSave(module, entity.getKey(), new ConfigParam(module, entity.getValue()));
                }
            }
        }
    }

    static void afterSave(String moduleNumber, String key, ConfigParam param) {
        HANDED.put(moduleNumber + "/" + key, param.getValue());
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
