/*
 * Returns historical application health for a time range posted as JSON.
 * Utils.getQueryDateTimeRange turns the parsed parameters into a start and end date. HealthQuery
 * returns a map from application name to TotalAppHealthData. The response lists the map's keys as
 * "appNames" and its values as "appHealthData". Errors give code -1 with the exception message.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appha.entity.TimeRangeAndAppNameParam;
import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.query.HealthQuery;
import kd.bos.mservice.monitor.query.TotalAppHealthData;
import kd.bos.util.JSONUtils;

public class AppHealthQueryHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        // Parsed outside the try, so a failure here leaves handle0 as an exception instead of a
        // code -1 reply.
        TimeRangeAndAppNameParam param
                = ExchangeVueUtils.parseJsonFromPost(exchange, TimeRangeAndAppNameParam.class);
        try {
            // Index 0 is the start of the range and index 1 the end.
            Date[] dateTimeRange = Utils.getQueryDateTimeRange(param);
            Map<String, TotalAppHealthData> healthDataMap =
                    HealthQuery.queryHistoryApplicationHealth(dateTimeRange[0], dateTimeRange[1]);
            Map<String, Object> data = new HashMap<>();
            // The two lists come from two separate walks over the same map, so pairing names with
            // data by position relies on both walks using the same order.
            data.put("appNames", getAllAppNameList(healthDataMap));
            data.put("appHealthData", getAppHealthData(healthDataMap));
            response.put("code", 0);
            response.put("data", data);
            response.put("msg","success");
        }catch (Exception e){
            response.put("code", -1);
            response.put("data", null);
            response.put("msg",e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Collects the map's keys in iteration order.
     */
    private List<String> getAllAppNameList(Map<String, TotalAppHealthData> healthDataMap) {
        List<String> appNameList = new ArrayList<>(healthDataMap.size());
        for (Map.Entry<String, TotalAppHealthData> entry : healthDataMap.entrySet()) {
            appNameList.add(entry.getKey());
        }
        return appNameList;
    }

    /**
     * Collects the map's values in iteration order.
     */
    private List<TotalAppHealthData> getAppHealthData(Map<String, TotalAppHealthData> healthDataMap) {
        List<TotalAppHealthData> totalAppHealthDataList = new ArrayList<>(healthDataMap.size());
        for (Map.Entry<String, TotalAppHealthData> entry : healthDataMap.entrySet()) {
            totalAppHealthDataList.add(entry.getValue());
        }
        return totalAppHealthDataList;
    }
}
