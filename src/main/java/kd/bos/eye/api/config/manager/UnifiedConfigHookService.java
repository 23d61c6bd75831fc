package kd.bos.eye.api.config.manager;

/**
 * Told after a config entry of the module and key it was registered for is saved.
 */
public interface UnifiedConfigHookService {
    void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception;
}
