/*
 * Keeps health-indicator configuration items in a config table and applies them to the indicators'
 * metadata. At startup, initIndicatorConfigs registers a change hook for each indicator. It then
 * takes a cluster-wide lock and compares the stored JSON with the current item definitions,
 * writing default-value JSON for any indicator that has no row or whose item keys differ.
 * setIndicatorConfigs reads the stored JSON back as maps and overwrites matching ConfigItemMeta
 * defaults, and updateIndicatorConfigToDB writes one indicator's items and, if the row update
 * succeeds, also saves the entity to the unified config service. All rows are keyed by the
 * HEALTH_INDICATOR_CONFIG module number and the indicator name.
 */
package kd.bos.eye.api.appha.helper;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.util.StringUtils;

public class HealthIndicatorConfigHelper {
    private static final Log logger = LogFactory.getLog(HealthIndicatorConfigHelper.class);

    public static final String indicatorBasePath = "/runtime/monitor/config/indicator";
    /**
     * Jackson type token so that readValue yields a plain Map<String, Object> for one indicator's
     * JSON object; both parsing paths share it.
     */
    private final static TypeReference<Map<String, Object>> dataType = new TypeReference<Map<String, Object>>() {
    };

    /**
     * Hooks are registered before the lock attempt, so every caller gets them even when another
     * holder is doing the seeding. Failures are logged as warnings and never propagate to the
     * caller.
     */
    public static void initIndicatorConfigs() {
        // 获取所有可配置的指标
        Map<String, Map<String, ConfigItemMeta>> indicatorsMap = IndicatorsInspect.getConfigableIndicatorMeta();
        // 注册指标的公共配置修改钩子
        HealthIndicatorConfigHook.registerHook(indicatorsMap);

        // The lock name is a constant, so all callers compete for the same lock; a false tryLock
        // result skips the seeding entirely.
        DLock dLock = DLock.create("/dlock/monitor/initConfig/initHealthIndicatorConfig");
        try {
            if (!dLock.tryLock()) {
                return;
            }
            // 从数据库获取所有配置的数据
            Map<String, String> allIndicatorMap = getIndicatorConfigJsonsFromDB();
            // 需添加到数据库的数据
            Map<String, String> needAddMap = new HashMap<>(8);
            for (Map.Entry<String, Map<String, ConfigItemMeta>> indicatorEntry : indicatorsMap.entrySet()) {
                String indicatorName = indicatorEntry.getKey();
                Map<String, ConfigItemMeta> indicatorValue = indicatorEntry.getValue();
                String configJson = "";
                // With no stored rows, configJson keeps its empty initial value, so every
                // indicator takes the default-value branch below.
                if (allIndicatorMap != null && allIndicatorMap.size() > 0) {
                    configJson = allIndicatorMap.get(indicatorName);
                }
                Map<String, Object> configItems = new HashMap<>();
                // Builds a fresh object from each item's declared default and queues it for
                // insertion; for example, items a (default 5) and b (default true) give
                // {"a":5,"b":true}.
                if (StringUtils.isEmpty(configJson)) {
                    for (Map.Entry<String, ConfigItemMeta> configEntry : indicatorValue.entrySet()) {
                        configItems.put(configEntry.getKey(), configEntry.getValue().getDefaultValue());
                    }
                    needAddMap.put(indicatorName, JSON.toJSONString(configItems));
                } else {
                    Map<String, Object> dbConfigItems = new HashMap<>();
                    try {
                        // If parsing fails, dbConfigItems stays empty, so the size check below
                        // reports a change for any indicator that has items and its defaults are
                        // regenerated.
                        dbConfigItems = Utils.OBJECT_MAPPER.readValue(configJson, dataType);
                    } catch (IOException e) {
                        logger.error("JSON from MC to Map failed. ERROR INFO: ", e);
                    }
                    // 如果与当前指标代码有差异，表示指标配置项定义可能已被修改，需根据最新代码重新生成
                    if (originIndicatorHasChanged(dbConfigItems, indicatorValue)) {
                        // Stored values for this indicator are discarded, not merged: every item
                        // is reset to its code default, including items whose key did not change.
                        for (Map.Entry<String, ConfigItemMeta> configEntry : indicatorValue.entrySet()) {
                            configItems.put(configEntry.getKey(), configEntry.getValue().getDefaultValue());
                        }
                        needAddMap.put(indicatorName, JSON.toJSONString(configItems));
                    }
                }
            }

            // The database is only written when at least one indicator needed seeding or
            // regeneration.
            if (needAddMap.size() > 0) {
                saveIndicatorConfigsToDB(needAddMap);
                logger.info("HealthIndicatorConfigHelper init indicator config to db...");
            }
        } catch (Exception e) {
            logger.warn("HealthIndicatorConfigHelper initIndicatorConfigs error: ", e);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 获取db中的配置数据，并应用到指标上
     */
    public static void setIndicatorConfigs(Map<String, Map<String, ConfigItemMeta>> indicatorsMap) throws JsonProcessingException {
        // Stored values become the new defaults on the live metadata. Stored indicator names or
        // item keys with no matching meta are ignored, and indicators with no row keep their code
        // defaults.
        Map<String, Map<String, Object>> indicatorConfigs = getIndicatorConfigsFromDB();

        for (Map.Entry<String, Map<String, Object>> indicatorEntry : indicatorConfigs.entrySet()) {
            String indicatorName = indicatorEntry.getKey();
            Map<String, Object> indicatorItems = indicatorEntry.getValue();
            for (Map.Entry<String, Object> itemEntry: indicatorItems.entrySet()) {
                Map<String, ConfigItemMeta> configItemMetaMap = indicatorsMap.get(indicatorName);
                if (configItemMetaMap != null) {
                    ConfigItemMeta configItemMeta =  configItemMetaMap.get(itemEntry.getKey());
                    if (configItemMeta != null) {
                        // The value is passed exactly as Jackson parsed it (for example, a JSON
                        // number arrives as Integer or Double), with no conversion here.
                        configItemMeta.withDefaultValue(itemEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Compares key sets only, not values, so values edited in the table survive as long as the
     * item names match. Equal sizes plus every stored key present means the two key sets are
     * identical. Example: stored {a, b} against current {a, c} has equal sizes, but b is missing,
     * so the method returns true.
     */
    private static boolean originIndicatorHasChanged(Map<String, Object> mcConfigItems,
                                                              Map<String, ConfigItemMeta> originIndicator) {
        // 假如先前的长度和当前指标的长度一致则表示没有变化，不一致直接返回 true
        if (mcConfigItems.size() != originIndicator.size())
            return true;
        for (String config : mcConfigItems.keySet()) {
            // 假如存在key不同，表示指标变化了
            if (! originIndicator.containsKey(config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取数据库中配置json，并转成map格式
     *
     * @return 如: { "xxIdx": {"val1": val1, "val2": val2} }
     */
    private static Map<String, Map<String, Object>> getIndicatorConfigsFromDB() {
        Map<String, String> jsonMap = getIndicatorConfigJsonsFromDB();
        Map<String, Map<String, Object>> indicatorConfigs = new HashMap<>(4);
        // 由json转成map
        for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
            // A row whose JSON fails to parse is still put into the result, mapped to an empty
            // item map, so setIndicatorConfigs leaves that indicator unchanged.
            Map<String, Object> configItems = new HashMap<>();
            try {
                configItems = Utils.OBJECT_MAPPER.readValue(entry.getValue(), dataType);
            } catch (Exception e) {
                logger.warn("JSON from db to Map failed. ERROR INFO: ", e);
            }
            indicatorConfigs.put(entry.getKey(), configItems);
        }
        return indicatorConfigs;
    }

    /**
     * 从db中获取配置json
     *
     * @return 如：  {"xxIdx": {}}
     */
    private static Map<String, String> getIndicatorConfigJsonsFromDB() {
        // Returns an empty map rather than null when the module has no rows; if two rows share a
        // key, the later one in the list wins.
        Map<String, String> map = new HashMap<>(8);
        List<ConfigEntity> configEntityList = ConfigDbHelper.getConfigsByModule(ConfigModule.HEALTH_INDICATOR_CONFIG.getNumber());
        if (configEntityList != null && configEntityList.size() > 0) {
            for (ConfigEntity configEntity : configEntityList) {
                map.put(configEntity.getKey(), configEntity.getValue());
            }
        }
        return map;
    }

    /**
     * 将指标配置的默认值存入数据库
     */
    private static void saveIndicatorConfigsToDB(Map<String, String> configItems) {
        List<ConfigEntity> configEntityList = new ArrayList<>(configItems.size());
        for (Map.Entry<String, String> configItem : configItems.entrySet()) {
            // Each row gets a freshly generated long id, the current cluster name and the current
            // local time; the value is the default-items JSON built by the caller.
            ConfigEntity configEntity = new ConfigEntity(String.valueOf(ID.genLongId()),
                    Instance.getClusterName(),
                    configItem.getKey(),
                    configItem.getValue(),
                    ConfigModule.HEALTH_INDICATOR_CONFIG.getNumber(),
                    1,
                    1,
                    "",
                    LocalDateTime.now());
            configEntityList.add(configEntity);
        }
        ConfigDbHelper.addConfigsToDb(configEntityList);
    }

    /**
     * 更新指标配置信息到表
     */
    public static void updateIndicatorConfigToDB(String indicatorName, Map<String, Object> configItems) throws JsonProcessingException {
        // Only value, cluster, module and key are set on the entity; the update is matched by
        // module and key. The unified config service is only called when that update reports
        // success, and what it receives is the whole entity serialized, with the items JSON nested
        // inside it as a string.
        ConfigEntity configEntity = new ConfigEntity();
        configEntity.setValue(Utils.OBJECT_MAPPER.writeValueAsString(configItems));
        configEntity.setClusterName(Instance.getClusterName());
        configEntity.setModule(ConfigModule.HEALTH_INDICATOR_CONFIG.getNumber());
        configEntity.setKey(indicatorName);
        // 更新数据库配置信息
        if (ConfigDbHelper.updateConfigToDbByModuleAndKey(configEntity)) {
            // 同步到统一配置服务
            UnifiedConfigManager.getEyeConfigService().saveConfig(indicatorName, Utils.OBJECT_MAPPER.writeValueAsString(configEntity));
        }
    }


}
