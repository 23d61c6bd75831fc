package kd.bos.eye.api.home;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;

/**
 * Home page topology of the cluster; holds its analysis setting.
 */
public class TopoHandler {

    /**
     * Config hook: the saved topology analysis switch (unified key monitor.topo.analysis.enable) becomes that system property.
     */
    public static class TopoAnalysisConfigHook implements UnifiedConfigHookService {
        private static final String KEY = "monitor.topo.analysis.enable";

        public static void registerHook() {
            UnifiedConfigManager.registHookService(ConfigModule.UNIFIED_CONFIG.getNumber(), KEY, new TopoAnalysisConfigHook());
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
