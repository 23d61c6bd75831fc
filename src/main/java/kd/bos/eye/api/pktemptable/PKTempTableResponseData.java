package kd.bos.eye.api.pktemptable;

import java.util.List;

/**
 * The data of a temp-table reply: the settings (browser requests only) and one metric per node.
 */
public class PKTempTableResponseData {

    private List<PKTempTableConfigVO> configs;
    private List<PKTempTableResponseMetricVO> metric;

    public List<PKTempTableConfigVO> getConfigs() {
        return configs;
    }

    public void setConfigs(List<PKTempTableConfigVO> configs) {
        this.configs = configs;
    }

    public List<PKTempTableResponseMetricVO> getMetric() {
        return metric;
    }

    public void setMetric(List<PKTempTableResponseMetricVO> metric) {
        this.metric = metric;
    }
}
