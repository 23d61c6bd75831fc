/*
 * Creates the RPC module's config service with no applier, so saved timeouts only reach the hooks
 * registered for their module and key. getEyeConfigService returns null until registration has
 * run.
 */
package kd.bos.eye.api.config.manager;

import kd.bos.eye.config.custom.ConfigModule;

/**
 * RPC timeouts, published under appId.apiName.
 */
public class RpcConfigManager {
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = new EyeConfigService(ConfigModule.RPC_CONFIG, null);
        eyeConfigService.applySavedConfigs();
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }
}
