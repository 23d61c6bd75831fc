package kd.bos.eye.api.log.ruleconfig;

import kd.bos.eye.api.config.manager.EyeConfigService;
import kd.bos.eye.config.custom.ConfigModule;

/**
 * Config service of the logger rules: each saved rule (logger name -> level) sets that logger's level for loggers made after it.
 */
public class LoggerRuleMgrService {
    public static void registerEyeConfigService() {
        new EyeConfigService(ConfigModule.LOGGER_RULE_CONFIG,
                (logger, level) -> System.setProperty("org.slf4j.simpleLogger.log." + logger, level)).applySavedConfigs();
    }
}
