/*
 * Routes unified-config changes back to the live indicators. registerHook registers one shared
 * instance under the health-indicator module for each indicator name, and afterSave forwards the
 * changed key and its raw value to IndicatorChain. A null map registers nothing.
 */
package kd.bos.eye.api.appha.helper;

import java.util.Map;

import kd.bos.eye.api.config.manager.UnifiedConfigHookService;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorChain;

public class HealthIndicatorConfigHook implements UnifiedConfigHookService {
    /**
     * 注册钩子
     */
    public static void registerHook(Map<String, Map<String, ConfigItemMeta>> indicatorsMap) {
        HealthIndicatorConfigHook healthIndicatorConfigHook = new HealthIndicatorConfigHook();
        if (indicatorsMap != null) {
            for (Map.Entry<String, Map<String, ConfigItemMeta>> indicatorEntry : indicatorsMap.entrySet()) {
                UnifiedConfigManager.registHookService(ConfigModule.HEALTH_INDICATOR_CONFIG.getNumber(),
                        indicatorEntry.getKey(), healthIndicatorConfigHook);
            }
        }
    }

    /**
     * The key is the indicator name the hook was registered under, and the value is passed through
     * unparsed; any exception from IndicatorChain propagates to the caller.
     */
    @Override
    public void afterSave(String key, UnifiedConfigManager.ConfigParam configParam) throws Exception {
        // 修改关联指标
        IndicatorChain.getInstance().configIndicator(key, configParam.getValue());
    }
}
