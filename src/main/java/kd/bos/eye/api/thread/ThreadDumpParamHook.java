package kd.bos.eye.api.thread;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;

/**
 * Config hook: the saved thread dump stack depth (unified key monitor.threaddump.maxdepth) becomes that system property.
 */
public class ThreadDumpParamHook implements UnifiedConfigHookService {
    private static final String KEY = "monitor.threaddump.maxdepth";

    public static void registerHook() {
        UnifiedConfigManager.registerUnifiedHook(KEY, new ThreadDumpParamHook());
    }

    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) {
        System.setProperty(key, configParam.getValue());
    }
}
