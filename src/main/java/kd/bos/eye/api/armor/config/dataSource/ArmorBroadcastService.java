package kd.bos.eye.api.armor.config.dataSource;

import java.util.List;

import kd.bos.armor.core.slots.block.Rule;
import kd.bos.eye.api.armor.config.ArmorDataSourceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Armor broadcast service.
 */
public class ArmorBroadcastService {

    private static final Log log = LogFactory.getLog(ArmorBroadcastService.class);

    /**
     * Notify the monitor sever config is updated.
     *
     * @param key code
     * @param path 规则关键字
     * @param value config value
     */
    public static void receiveConfigChange(String path,String key, String value) {
        try {
            // Only path picks the source. The whole rule set for that path is reloaded, and key
            // and value are not read.
            ArmorDataSource armorDataSource = ArmorDataSourceFactory.getArmorDataSource(path);
            // The raw cast relies on the source's parser producing a list of Rule.
            List<Rule> rules = (List) armorDataSource.loadConfig();
            armorDataSource.getProperty().updateValue(rules);
        } catch (Exception e) {
            // Failures are logged and swallowed, so the property keeps its previous rules.
            log.warn(e);
        }
    }

}
