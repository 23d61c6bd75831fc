package kd.bos.eye.spi;

/**
 * Chart data of one dashboard metric; implementations are registered under the metric names.
 */
public interface IMetricsData {

    BaseChartData query(BaseQueryParameter parameter);
}
