// Stand-in for the hosting platform's flow rule manager: holds the flow rules its data source's property pushes.
package kd.bos.armor.core.slots.block.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.armor.transport.datasource.AbstractDataSource;

public class FlowRuleManager {

    private static volatile AbstractDataSource<?, List<FlowRule>> dataSource;
    private static volatile List<FlowRule> rules = new ArrayList<>();

    public static void registerDataSource(AbstractDataSource<?, List<FlowRule>> source) {
        dataSource = source;
        source.getProperty().addListener(value -> {
            // a source registered before this one no longer sets the rules
            if (dataSource == source) {
                rules = value == null ? new ArrayList<>() : value;
            }
        });
    }

    public static AbstractDataSource<?, List<FlowRule>> getDataSource() {
        return dataSource;
    }

    public static List<FlowRule> getRules() {
        return rules;
    }
}
