package kd.bos.eye.api.config.manager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiConsumer;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.JSONUtils;

/**
 * Config service of one module: stores each saved entry, applies it and tells the hooks of its
 * module and key. Without a module (the unified service) the caller has stored the entry already.
 * The entries that other monitors of the cluster save reach it through UnifiedConfigManager's pull.
 */
public class EyeConfigService {
    private final ConfigModule module;
    private final BiConsumer<String, String> applier;

    public EyeConfigService(ConfigModule module, BiConsumer<String, String> applier) {
        this.module = module;
        this.applier = applier;
        if (module != null) {
            UnifiedConfigManager.watch(module.getNumber(), this);
        }
    }

    public void saveConfig(String key, Object value) {
        String text;
        try {
            text = value instanceof String ? (String) value : JSONUtils.toString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (UnifiedConfigManager.class) {
            if (module != null && DBHelper.dbIsConfigured()) {
                ConfigDbHelper.saveConfig(module.getNumber(), key, text);
            }
            apply(key, text);
        }
    }

    /**
     * Applies the entries saved for this module, e.g. at start.
     */
    public void applySavedConfigs() {
        if (module == null || !DBHelper.dbIsConfigured()) {
            return;
        }
        for (ConfigEntity entity : ConfigDbHelper.getConfigsByModule(module.getNumber())) {
            apply(entity.getKey(), entity.getValue());
        }
    }

    void apply(String key, String value) {
        if (applier != null) {
            applier.accept(key, value);
        }
        if (module != null) {
            UnifiedConfigManager.afterSave(module.getNumber(), key, new UnifiedConfigManager.ConfigParam(module.getNumber(), value));
        }
    }
}
