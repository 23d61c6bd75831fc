package kd.bos.eye.api.metric;

/**
 * Anchor class of the metric pages: the UI resource handlers load their files through it.
 */
public class MetricApiHandler {
}
