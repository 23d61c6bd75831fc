// Stand-in for the hosting platform's indicator inspection: the configurable indicators of the host state's "healthIndicators", with their code defaults.
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;

public class IndicatorsInspect {
    /**
     * Fresh metadata on every call: { indicatorName: { itemName: meta } }.
     */
    public static Map<String, Map<String, ConfigItemMeta>> getConfigableIndicatorMeta() {
        Map<String, Map<String, ConfigItemMeta>> indicatorsMap = new TreeMap<>();
        JSONObject indicators = HostState.object("healthIndicators");
        synchronized (indicators) {
            for (Map.Entry<String, Object> indicator : indicators.entrySet()) {
                Map<String, ConfigItemMeta> items = new TreeMap<>();
                for (Map.Entry<String, Object> item : ((JSONObject) indicator.getValue()).entrySet()) {
                    JSONObject meta = (JSONObject) item.getValue();
                    items.put(item.getKey(), new ConfigItemMeta(meta.getString("description"))
                            .withDefaultValue(meta.get("defaultValue")));
                }
                indicatorsMap.put(indicator.getKey(), items);
            }
        }
        return indicatorsMap;
    }
}
