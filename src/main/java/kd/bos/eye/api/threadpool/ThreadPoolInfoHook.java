package kd.bos.eye.api.threadpool;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;

/**
 * Config hook: the saved switch of thread pool info collection (unified key monitor.threadpool.info.enable) becomes that system property.
 */
public class ThreadPoolInfoHook implements UnifiedConfigHookService {
    private static final String KEY = "monitor.threadpool.info.enable";

    public static void registerHook() {
        UnifiedConfigManager.registerUnifiedHook(KEY, new ThreadPoolInfoHook());
    }

    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) {
        System.setProperty(key, configParam.getValue());
    }
}
