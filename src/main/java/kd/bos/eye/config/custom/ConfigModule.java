package kd.bos.eye.config.custom;

/**
 * Modules of the saved config entries (column fmodule of t_monitor_config).
 */
public enum ConfigModule {
    UNIFIED_CONFIG("unified"),
    RPC_CONFIG("rpc"),
    GOVERN_CONFIG("govern"),
    HEALTH_INDICATOR_CONFIG("healthindicator"),
    ALARM_CONFIG("alarm"),
    LIMITER_SCENE_CONFIG("limiterscene"),
    LOGGER_RULE_CONFIG("loggerrule");

    private final String number;

    ConfigModule(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
