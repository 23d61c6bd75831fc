/*
 * Answers a trace list query over HTTP. It parses startDate and endDate from the request, asks the
 * configured storage backend for traces in that range, optionally counts hits per service, adds
 * the cluster name and writes the result as a JSON ApiResponse. When tracing is switched off in
 * governance config, it replies with code 0 and an enable flag of false instead of querying.
 */
package kd.bos.eye.api.trace;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

import org.elasticsearch.search.SearchHit;

public class TraceHandlerV2 extends AbstractHttpHandler {

	private static final OpLogger OPLOGGER = OpLogManager.getLogger();
	/**
	 * Storage backend chosen once at class load from a system property, falling back to
	 * Elasticsearch; changing the property later has no effect.
	 */
	private static final StorageType storageType = StorageType
			.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
	protected static final Storage storage = StorageFactory.getStorage(storageType);
	public TraceHandlerV2() {
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Created per request because SimpleDateFormat is not thread-safe; both dates must match
        // this pattern down to milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        final Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);

		ApiResponse<Object> apiResponse = new ApiResponse<>();
        String start = params.get("startDate");
        String end = params.get("endDate");

        if (!GovernConfigs.getTraceEnable()) { // 链路追踪未开启
            Map<String, Object> retMap = new HashMap<>(8);
            apiResponse.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.trace.enable");
            apiResponse.setData(retMap);
            writeJson(JSONUtils.toString(apiResponse), exchange);
            return;
        }
        try {
            // A missing or malformed startDate makes parse throw, which the catch turns into code
            // 1 with the stack trace as the message.
            Date from = dateFormat.parse(start);

            // With no endDate, the range runs up to the current time.
            Date to = (end != null) ? dateFormat.parse(end) : new Date();

            // The range is also passed to storage as epoch-millisecond strings inside the request
            // parameters.
            params.put("from", String.valueOf(from.getTime()));
            params.put("to", String.valueOf(to.getTime()));

            Map<String, Object> map = storage.traceList(from, to, params);

            // With the default of true this branch is skipped; only an explicit false enables the
            // per-service counts, which treat the list entry as an array of Elasticsearch hits.
            String optimize = System.getProperty("monitor.trace.query.optimize", "true"); // 默认禁止
            if (!Boolean.parseBoolean(optimize)) {
                if (!map.isEmpty()) {
                    SearchHit[] list = (SearchHit[]) map.get("list");
                    int size = (list == null) ? 0 : list.length;
                    Map<String, Integer> statMap = new HashMap<>(16);
                    for (int i = 0; i < size; i++) {
                        JSONObject traceTree = JSONObject.parseObject(list[i].getSourceAsString());
                        String serviceName = traceTree.getString("serviceName");
                        // Counts hits per serviceName, so three hits from one service and one from
                        // another give counts of 3 and 1.
                        if (statMap.containsKey(serviceName)) {
                            Integer count = statMap.get(serviceName);
                            statMap.put(serviceName, ++count);
                        } else {
                            statMap.put(serviceName, 1);
                        }
                    }

                    map.put("statMap", statMap);
                }
            }

            map.put("clusterName", (Instance.getClusterName() == null) ? " " : Instance.getClusterName());
            apiResponse.setData(map);
            apiResponse.setCode(0);
        } catch (Exception e) {
            apiResponse.setCode(1);
            apiResponse.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }
}
