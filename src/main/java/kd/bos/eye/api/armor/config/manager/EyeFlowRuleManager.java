/*
 * Follows the same pattern as the degrade manager, but for flow rules. It creates a data source on
 * the flow-rule configuration path that parses JSON into FlowRule lists, registers it with
 * FlowRuleManager, then loads and publishes the current rules at once. Its database-backed scenes
 * read rows of the flow rule type for this cluster via getRule.
 */
package kd.bos.eye.api.armor.config.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import kd.bos.armor.core.slots.block.Rule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.api.armor.config.ArmorDataSourceFactory;
import kd.bos.eye.api.armor.config.dataSource.ArmorDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EyeFlowRuleManager extends ArmorRuleManager {
    private static final Log log = LogFactory.getLog(EyeFlowRuleManager.class);
    private static ArmorDataSource flowRuleDataSource;

    public static void registerFlowRuleDataSource() {
        flowRuleDataSource = ArmorDataSourceFactory.getArmorDataSource("/runtime/monitor/config/armorRule/flowRule",
                source -> JSON.parseObject(source, new TypeReference<List<FlowRule>>() {
                }),
                scene -> {
                    // initDataFromDB and schedulePullDataFromDB both query the database, and
                    // unknown scenes return null.
                    if ("initDataFromDB".equals(scene)) {
                        return getAllFlowRule();
                    } else if ("schedulePullDataFromDB".equals(scene)) {
                        return getAllFlowRule();
                    }
                    return null;
                });
        FlowRuleManager.registerDataSource(flowRuleDataSource);
        // The initially loaded rules are pushed into the property so FlowRuleManager holds them
        // right after registration. A failure is logged as a warning and does not undo the
        // registration.
        try {
            List<Rule> rules = (List<Rule>) flowRuleDataSource.loadConfig();
            flowRuleDataSource.getProperty().updateValue(rules);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    public static ArmorDataSource getArmorDataSource() {
        return flowRuleDataSource;
    }

    private static List<String> getAllFlowRule() {
        return getRule(Grocery.FLOW_RULE_TYPE);
    }


}
