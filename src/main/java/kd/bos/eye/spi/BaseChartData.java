package kd.bos.eye.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart: values[i] belongs to the step starting at times[i] (epoch milliseconds).
 */
public class BaseChartData {

    private final List<Long> times = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public List<Long> getTimes() {
        return times;
    }

    public List<Double> getValues() {
        return values;
    }
}
