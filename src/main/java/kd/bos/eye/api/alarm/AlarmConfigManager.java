package kd.bos.eye.api.alarm;

import kd.bos.eye.api.config.manager.EyeConfigService;
import kd.bos.eye.config.custom.ConfigModule;

/**
 * Alarm settings (e.g. gov.reporter.alarmmetric.enable): each saved entry of the alarm module
 * becomes the system property of its name.
 */
public class AlarmConfigManager {

    public static void registerEyeConfigService() {
        new EyeConfigService(ConfigModule.ALARM_CONFIG, System::setProperty).applySavedConfigs();
    }
}
