package kd.bos.eye.api.threadpool;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;

/**
 * Config hook: the saved switch of thread pool info collection (unified key monitor.threadpool.info.enable) becomes that system property.
 */
public class ThreadPoolInfoHook implements UnifiedConfigHookService {
    private static final String KEY = "monitor.threadpool.info.enable";

    public static void registerHook() {
        UnifiedConfigManager.registHookService(ConfigModule.UNIFIED_CONFIG.getNumber(), KEY, new ThreadPoolInfoHook());
        if (DBHelper.dbIsConfigured()) {
            for (ConfigEntity entity : ConfigDbHelper.getConfigsByKey(KEY, ConfigModule.UNIFIED_CONFIG.getNumber())) {
                System.setProperty(KEY, entity.getValue());
            }
        }
    }

    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) {
        System.setProperty(key, configParam.getValue());
    }
}
