// Stand-in for the hosting platform's degrade rule manager: holds the degrade rules its data source's property pushes.
package kd.bos.armor.core.slots.block.degrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.armor.transport.datasource.AbstractDataSource;

public class DegradeRuleManager {

    private static volatile AbstractDataSource<?, List<DegradeRule>> dataSource;
    private static volatile List<DegradeRule> rules = new ArrayList<>();

    public static void registerDataSource(AbstractDataSource<?, List<DegradeRule>> source) {
        dataSource = source;
        source.getProperty().addListener(value -> rules = value == null ? new ArrayList<>() : value);
    }

    public static AbstractDataSource<?, List<DegradeRule>> getDataSource() {
        return dataSource;
    }

    public static List<DegradeRule> getRules() {
        return rules;
    }
}
