// Stand-in for the hosting platform's metric system: keeps the gauges registered by name and reads them on demand.
package kd.bos.metric;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class MetricSystem {

    private static final Map<String, Supplier<Number>> GAUGES = Collections.synchronizedMap(new TreeMap<>());

    public static void registerGauge(String name, Supplier<Number> gauge) {
        GAUGES.put(name, gauge);
    }

    public static Map<String, Supplier<Number>> getGauges() {
        synchronized (GAUGES) {
            return new TreeMap<>(GAUGES);
        }
    }
}
