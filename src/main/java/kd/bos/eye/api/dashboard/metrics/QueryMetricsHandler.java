/*
 * Answers a chart query for a single metric. The POST body is parsed into a BaseQueryParameter,
 * and its metrics name selects the IMetricsData extension that runs the query. The resulting chart
 * data is written back as JSON.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class QueryMetricsHandler extends AbstractHttpHandler {


    /**
     * Overwritten on every request with the extension looked up for that request's metric name.
     */
    private IMetricsData iMetricsData;

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        // Parsing happens outside the try block, so a malformed body does not get the fallback
        // response built below.
        BaseQueryParameter parameter = ExchangeVueUtils.parseJsonFromPost(httpExchange, BaseQueryParameter.class);
        ApiResponse<Object> ret = new ApiResponse<>();
        try {
            // 获取指标对应的数据查询实现
            iMetricsData = ExtensionFactory.getExtensionFacotry(IMetricsData.class)
                    .getExtension(parameter.getMetrics());
            BaseChartData chartData = iMetricsData.query(parameter);
            ret.setCode(0);
            ret.setMsg("success");
            ret.setData(chartData);
        }catch (Exception e){
            ret.setCode(0);
            ret.setData(new BaseChartData());
            ret.setMsg("query error:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(ret), httpExchange);
    }

}
