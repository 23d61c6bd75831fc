// Stand-in for the hosting platform's health indicator chain: a saved indicator config becomes the current "value" of its items in the host state's "healthIndicators".
package kd.bos.mservice.monitor.healthmanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;

public class IndicatorChain {
    private static final IndicatorChain INSTANCE = new IndicatorChain();

    public static IndicatorChain getInstance() {
        return INSTANCE;
    }

    public void configIndicator(String indicatorName, String configJson) {
        JSONObject indicators = HostState.object("healthIndicators");
        synchronized (indicators) {
            JSONObject indicator = indicators.getJSONObject(indicatorName);
            JSON.parseObject(configJson).forEach((item, value) -> {
                JSONObject meta = indicator.getJSONObject(item);
                if (meta != null) {
                    meta.put("value", value);
                }
            });
        }
    }
}
