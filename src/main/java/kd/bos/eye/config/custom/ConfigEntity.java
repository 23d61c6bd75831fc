/*
 * Holds one t_monitor_config row for ConfigDbHelper; after construction only cluster name, key,
 * value and module can be changed, the other fields keep what the constructor gave them.
 */
package kd.bos.eye.config.custom;

import java.time.LocalDateTime;

/**
 * One saved config entry, a row of t_monitor_config.
 */
public class ConfigEntity {
    private String id;
    private String clusterName;
    private String key;
    private String value;
    private String module;
    private int enable;
    private int version;
    private String description;
    /**
     * Null when the stored fupdatetime is null; saveConfig fills it with the time of the call.
     */
    private LocalDateTime updateTime;

    /**
     * Leaves every field null or 0, and since id, enable, version, description and update time
     * have no setters they stay so.
     */
    public ConfigEntity() {
    }

    /**
     * The argument order follows the column order that ConfigDbHelper's select and insert use: id,
     * cluster, key, value, module, enable, version, description, update time.
     */
    public ConfigEntity(String id, String clusterName, String key, String value, String module, int enable,
                        int version, String description, LocalDateTime updateTime) {
        this.id = id;
        this.clusterName = clusterName;
        this.key = key;
        this.value = value;
        this.module = module;
        this.enable = enable;
        this.version = version;
        this.description = description;
        this.updateTime = updateTime;
    }

    public String getId() {
        return id;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public int getEnable() {
        return enable;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }
}
