package kd.bos.eye.api.home;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;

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
            UnifiedConfigManager.registerUnifiedHook(KEY, new TopoAnalysisConfigHook());
        }

        @Override
        public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) {
            System.setProperty(key, configParam.getValue());
        }
    }
}
