// Stand-in for the hosting platform's indicator config item metadata: an item's description and default value.
package kd.bos.mservice.monitor.healthmanage.config;

public class ConfigItemMeta {
    private final String description;
    private Object defaultValue;

    public ConfigItemMeta(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public ConfigItemMeta withDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }
}
