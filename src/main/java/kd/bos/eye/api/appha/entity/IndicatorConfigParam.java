/*
 * Request body for the health indicator config endpoint: requestType picks the operation,
 * indicatorName selects the indicator, and indicatorItems carries its settings.
 */
package kd.bos.eye.api.appha.entity;

import java.util.Map;

/**
 * 健康指标配置参数，requestType 为 edit 时保存 indicatorItems
 */
public class IndicatorConfigParam {
    private String requestType;
    private String indicatorName;
    /**
     * Values are untyped, so readers must cast them; the map is null unless the request supplied
     * it.
     */
    private Map<String, Object> indicatorItems;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public Map<String, Object> getIndicatorItems() {
        return indicatorItems;
    }

    public void setIndicatorItems(Map<String, Object> indicatorItems) {
        this.indicatorItems = indicatorItems;
    }
}
