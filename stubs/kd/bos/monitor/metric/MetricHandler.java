// Stand-in for the hosting platform's metric handler: the monitor loads its page resources through this class.
package kd.bos.monitor.metric;

public class MetricHandler {
}
