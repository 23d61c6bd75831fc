/*
 * Returns the unhealthy-node detail records for one application over a posted time range, under
 * "exceptionData". When the posted parameters are null, the reply is success with an empty list.
 * Otherwise HealthQuery is asked with the application name, an empty string and the range's start
 * and end dates. Errors give code -1 with the exception message.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appha.entity.ExceptionQueryParam;
import kd.bos.eye.api.appha.helper.Utils;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.query.HealthQuery;
import kd.bos.mservice.monitor.query.NodehealthDetailInfo;
import kd.bos.util.JSONUtils;

public class ExceptionQueryHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        ExceptionQueryParam param
                = ExchangeVueUtils.parseJsonFromPost(exchange, ExceptionQueryParam.class);
        // Starts empty so a missing parameter object still returns code 0 with an empty list.
        List<NodehealthDetailInfo> detailInfos = new ArrayList<>();
        try {
            if (param != null) {
                Date[] dateTimeRange = Utils.getQueryDateTimeRange(param);
                // The second argument is passed as an empty string; dateTimeRange[0] is the start
                // and [1] the end.
                detailInfos =
                        HealthQuery.queryHistoryUnhealthDetail(param.getAppName(),
                                "",dateTimeRange[0], dateTimeRange[1]);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("exceptionData", detailInfos);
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
}
