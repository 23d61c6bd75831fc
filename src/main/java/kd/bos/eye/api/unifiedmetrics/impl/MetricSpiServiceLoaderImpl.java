package kd.bos.eye.api.unifiedmetrics.impl;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;

/**
 * Loader of the unified metrics services; holds their storage setting.
 */
public class MetricSpiServiceLoaderImpl {

    /**
     * Config hook: the saved metrics storage type (unified key monitor.metrics.storage.type) becomes that system property.
     */
    public static class MetricsStorageConfigHook implements UnifiedConfigHookService {
        private static final String KEY = "monitor.metrics.storage.type";

        public static void registerHook() {
            UnifiedConfigManager.registHookService(ConfigModule.UNIFIED_CONFIG.getNumber(), KEY, new MetricsStorageConfigHook());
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
}
