/*
 * Builds the data source that feeds degrade rules into DegradeRuleManager, registers it there, and
 * loads an initial rule list into it. The data source parses JSON text into a list of DegradeRule.
 * For its database scenes it fetches raw JSON strings through the inherited getRule with the
 * degrade rule type. registerDegradeRuleDataSource must run before getArmorDataSource, because
 * until then the field is null.
 */
package kd.bos.eye.api.armor.config.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import kd.bos.armor.core.slots.block.Rule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.armor.config.ArmorDataSourceFactory;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EyeDegradeRuleManager  extends ArmorRuleManager {
    private static final Log log = LogFactory.getLog(EyeDegradeRuleManager.class);

    private static ArmorDataSource degradeRuleDataSource;
    public static void registerDegradeRuleDataSource() {
        degradeRuleDataSource = ArmorDataSourceFactory.getArmorDataSource("/runtime/monitor/config/armorRule/degradeRule",
                source -> JSON.parseObject(source, new TypeReference<List<DegradeRule>>() {
                }),
                scene -> {
                    // The initial load and the scheduled pull both run the same database query,
                    // and any other scene yields null.
                    if ("initDataFromDB".equals(scene)) {
                        return getDegradeRule();
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        return getDegradeRule();
                    }
                    return null;
                });
        DegradeRuleManager.registerDataSource(degradeRuleDataSource);
        try {
            List<Rule> rules = (List<Rule>) degradeRuleDataSource.loadConfig();
            degradeRuleDataSource.getProperty().updateValue(rules);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    public static ArmorDataSource getArmorDataSource() {
        return degradeRuleDataSource;
    }

    private static List<String> getDegradeRule() {
        return getRule(Grocery.DEGRADE_RULE_TYPE);
    }
}
