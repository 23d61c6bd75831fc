/*
 * Reads every MetricSystem gauge into a name-sorted map and turns each entry into its own gauge
 * family holding one sample. It then writes all families in Prometheus text exposition format
 * 0.0.4. The three label values are the same on every sample, so each family has exactly one data
 * line for this node.
 */
package kd.bos.eye.api.prometheus;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.util.NetAddressUtils;

/**
 * Prometheus text of the gauges registered with MetricSystem on this node. A gauge name such as
 * kd.metrics.api.qps becomes kd_metrics_api_qps, labelled with this node's app, instance and ip.
 */
public class PrometheusMetricsUtils {

    private static final Log logger = LogFactory.getLog(PrometheusMetricsUtils.class);

    /**
     * Order must match labelValues built in getPrometheusMetricsText: app name, instance id, ip.
     */
    private static final List<String> LABELS = Arrays.asList("appName", "instanceId", "ip");

    public static String getPrometheusMetricsText() {
        List<String> labelValues = Arrays.asList(Instance.getAppName(), Instance.getInstanceId(), NetAddressUtils.getLocalIpAddress());
        List<Collector.MetricFamilySamples> families = new ArrayList<>();
        for (Map.Entry<String, Double> gauge : getGaugeValues().entrySet()) {
            // The sanitized name becomes the metric name and the raw registered name the help
            // text.
            GaugeMetricFamily family = new GaugeMetricFamily(Collector.sanitizeMetricName(gauge.getKey()), gauge.getKey(), LABELS);
            family.addMetric(labelValues, gauge.getValue());
            families.add(family);
        }
        StringWriter writer = new StringWriter();
        try {
            // Writing to a StringWriter performs no real I/O, so the checked exception is only
            // rethrown unchecked to fit the signature.
            TextFormat.write004(writer, Collections.enumeration(families));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    /**
     * Current value of each registered gauge by its registered name; a gauge that fails is left out.
     */
    public static Map<String, Double> getGaugeValues() {
        // TreeMap sorts by gauge name, so families are written in a stable order from one call to
        // the next.
        Map<String, Double> values = new TreeMap<>();
        for (Map.Entry<String, Supplier<Number>> gauge : MetricSystem.getGauges().entrySet()) {
            try {
                // A supplier that returns null makes doubleValue throw NullPointerException, which
                // is a RuntimeException and is caught and logged like any other failure.
                values.put(gauge.getKey(), gauge.getValue().get().doubleValue());
            } catch (RuntimeException e) {
                logger.warn("read gauge " + gauge.getKey() + " failed", e);
            }
        }
        return values;
    }
}
