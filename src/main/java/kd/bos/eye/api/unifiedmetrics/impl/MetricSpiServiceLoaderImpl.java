package kd.bos.eye.api.unifiedmetrics.impl;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;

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
            UnifiedConfigManager.registerUnifiedHook(KEY, new MetricsStorageConfigHook());
        }

        @Override
        public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) {
            System.setProperty(key, configParam.getValue());
        }
    }
}
